/*
 * Decodes RPC requests that carry card commands, runs them through the shared transport callback
 * and encodes the outcome. dispatchRpc checks a two-zero-byte prefix, matches the zero-terminated
 * command name and reads little-endian fields guarded by marker bytes. It replies with a 4-byte
 * status, then an optional length, an optional elapsed time and optional data. Command bytes pass
 * through dispatchCommand or dispatchTimed to transmitByHeader, which picks a transport operation
 * from the command's first four bytes. The transport starts as NullCardTransport, so every
 * operation fails with -1 until another callback is assigned.
 */
package com.mividex.driver.rpc;

class RpcCommands {

    static int dispatchTimed(byte[] resp, int[] respLen, byte[] apdu, int apduLen, int[] elapsed) {
        // The start time is taken before the null check, but elapsed is written only after a
        // transmit, so a null apdu leaves elapsed[0] unchanged (0 for the fresh array dispatchRpc
        // passes).
        long begin = System.currentTimeMillis();
        if (respLen != null) {
            respLen[0] = 0;
        }
        if (apdu == null) {
            return -1;
        }
        int result = transmitByHeader(apdu, apduLen, resp, respLen);
        if (elapsed != null) {
            elapsed[0] = (int) (System.currentTimeMillis() - begin);
        }
        return result;
    }

    // Writes the status word 90 00.
    static int writeSuccessStatus(byte[] resp, int[] respLen) {
        if (respLen != null) {
            respLen[0] = 0;
        }
        // Fails when no output buffer or length slot was given; if respLen is present it still
        // comes back as 0.
        if (resp == null || resp.length < 2 || respLen == null) {
            return -1;
        }
        resp[0] = (byte) 0x90;
        resp[1] = 0;
        respLen[0] = 2;
        return 0;
    }

    public static int dispatchRpc(byte[] req, int reqOff, int reqLen, byte[] resp, int respOff, int[] respLen) {
        byte[] apdu = null;
        // requests start with two zero bytes followed by the zero-terminated command name
        if (reqLen < 2 || req[reqOff + 0] != 0 || req[reqOff + 1] != 0) {
            return -1;
        }
        reqOff += 2;
        byte[] outData = null;
        int[] foundLen2 = new int[1];
        int resultStatus2 = 0;
        // Layout after the name: a marker byte (-1 for no length slot, otherwise a 4-byte capacity
        // follows), then a marker byte for the output buffer.
        if (ByteUtils.matchesAscii(req, reqOff, "RpcResetCos", 11) == 0 && ByteUtils.readByte(req, reqOff + 11) == 0) {
            reqOff += 12;
            respLen[0] = 0;
            if (ByteUtils.readByte(req, reqOff) == -1) {
                foundLen2 = null;
                reqOff++;
            } else {
                reqOff++;
                foundLen2[0] = ByteUtils.readIntLe(req, reqOff);
                reqOff += 4;
            }
            int bufferLen2;
            if (foundLen2 == null) {
                bufferLen2 = 0;
            } else {
                bufferLen2 = foundLen2[0];
            }
            if (ByteUtils.readByte(req, reqOff) != -1 && bufferLen2 > 0) {
                outData = new byte[outputCapacity(resp, respOff + 8, bufferLen2)];
            }
            // Without an output buffer this returns -1, and the length word, if present, is 0.
            int status = writeSuccessStatus(outData, foundLen2);
            ByteUtils.writeIntLe(resp, respOff, status);
            respOff += 4;
            respLen[0] += 4;
            if (foundLen2 != null) {
                ByteUtils.writeIntLe(resp, respOff, foundLen2[0]);
                respOff += 4;
                respLen[0] += 4;
            }
            if (outData != null) {
                int i = foundLen2[0];
                ByteUtils.copyBytes(resp, respOff, outData, 0, i);
                respLen[0] += 1 * i;
            }
        } else if (ByteUtils.matchesAscii(req, reqOff, "RpcSendApdu", 11) == 0 && ByteUtils.readByte(req, reqOff + 11) == 0) {
            reqOff += 12;
            respLen[0] = 0;
            // Layout after the name: length marker with optional 4-byte capacity, 4-byte command
            // length, output-buffer marker, command marker, then the command bytes.
            if (ByteUtils.readByte(req, reqOff) == -1) {
                foundLen2 = null;
                reqOff++;
            } else {
                reqOff++;
                foundLen2[0] = ByteUtils.readIntLe(req, reqOff);
                reqOff += 4;
            }
            int apduLen = ByteUtils.readIntLe(req, reqOff);
            reqOff += 4;
            int bufferLen2;
            if (foundLen2 == null) {
                bufferLen2 = 0;
            } else {
                bufferLen2 = foundLen2[0];
            }
            if (ByteUtils.readByte(req, reqOff) != -1 && bufferLen2 > 0) {
                outData = new byte[outputCapacity(resp, respOff + 8, bufferLen2)];
            }
            reqOff++;
            // A -1 marker means no command bytes follow; apdu then stays null and dispatchCommand
            // returns -1.
            if (ByteUtils.readByte(req, reqOff) != -1) {
                reqOff++;
                // Rejects a command length longer than the bytes remaining in req.
                if (apduLen > req.length - reqOff) {
                    return -1;
                }
                if (apduLen > 0) {
                    apdu = new byte[apduLen];
                }
                ByteUtils.copyBytes(apdu, 0, req, reqOff, apduLen);
            }
            // The transport writes into outData and sets foundLen2[0] to the bytes it produced;
            // that count is echoed in the response and used for the copy.
            int status2 = dispatchCommand(outData, foundLen2, apdu, apduLen);
            ByteUtils.writeIntLe(resp, respOff, status2);
            respOff += 4;
            respLen[0] += 4;
            if (foundLen2 != null) {
                ByteUtils.writeIntLe(resp, respOff, foundLen2[0]);
                respOff += 4;
                respLen[0] += 4;
            }
            if (outData != null) {
                int length = foundLen2[0];
                ByteUtils.copyBytes(resp, respOff, outData, 0, length);
                respLen[0] += length * 1;
            }
        } else if (ByteUtils.matchesAscii(req, reqOff, "RpcSendApduTime", 15) == 0 && ByteUtils.readByte(req, reqOff + 15) == 0) {
            reqOff += 16;
            int[] elapsed = new int[1];
            respLen[0] = 0;
            if (ByteUtils.readByte(req, reqOff) == -1) {
                foundLen2 = null;
                reqOff++;
            } else {
                reqOff++;
                foundLen2[0] = ByteUtils.readIntLe(req, reqOff);
                reqOff += 4;
            }
            int apduLen = ByteUtils.readIntLe(req, reqOff);
            reqOff += 4;
            // This extra marker decides whether an elapsed time is measured and returned; -1 means
            // it is not.
            if (ByteUtils.readByte(req, reqOff) == -1) {
                elapsed = null;
                reqOff++;
            } else {
                reqOff++;
            }
            int bufferLen2 = foundLen2 == null ? 0 : foundLen2[0];
            if (ByteUtils.readByte(req, reqOff) != -1 && bufferLen2 > 0) {
                // Reserves 4 more header bytes when the elapsed word will be written, so the data
                // still fits in resp.
                outData = new byte[outputCapacity(resp, respOff + 8 + (elapsed != null ? 4 : 0), bufferLen2)];
            }
            reqOff++;
            if (ByteUtils.readByte(req, reqOff) != -1) {
                reqOff++;
                if (apduLen > req.length - reqOff) {
                    return -1;
                }
                if (apduLen > 0) {
                    apdu = new byte[apduLen];
                }
                ByteUtils.copyBytes(apdu, 0, req, reqOff, apduLen);
            }
            int status3 = dispatchTimed(outData, foundLen2, apdu, apduLen, elapsed);
            ByteUtils.writeIntLe(resp, respOff, status3);
            respOff += 4;
            respLen[0] += 4;
            if (foundLen2 != null) {
                ByteUtils.writeIntLe(resp, respOff, foundLen2[0]);
                respOff += 4;
                respLen[0] += 4;
            }
            // Elapsed milliseconds go between the length word and the data.
            if (elapsed != null) {
                ByteUtils.writeIntLe(resp, respOff, elapsed[0]);
                respOff += 4;
                respLen[0] += 4;
            }
            if (outData != null) {
                int length = foundLen2[0];
                ByteUtils.copyBytes(resp, respOff, outData, 0, length);
                respLen[0] += length * 1;
            }
        } else {
            resultStatus2 = -1;
        }
        return resultStatus2;
    }

    private static int outputCapacity(byte[] resp, int respOff, int requested) {
        return Math.max(0, Math.min(requested, resp.length - respOff));
    }

    static int dispatchCommand(byte[] resp, int[] respLen, byte[] apdu, int apduLen) {
        if (respLen != null) {
            respLen[0] = 0;
        }
        if (apdu == null) {
            return -1;
        }
        int status = transmitByHeader(apdu, apdu.length, resp, respLen);
        return status;
    }

    // The first four bytes select the transport operation.
    static int transmitByHeader(byte[] req, int reqLen, byte[] resp, int[] respLen) {
        int firstOpt = req[0];
        // Big-endian header: bytes 00 01 00 02 give 65538 and select decrypt. The first byte keeps
        // its sign, so a leading byte of 0x80 or above gives a negative value that matches no
        // branch.
        int status = (firstOpt << 24) + ((req[1] & 0xFF) << 16) + ((req[2] & 0xFF) << 8) + (req[3] & 0xFF);
        if (status == 0) {
            // The header is stripped here; reqLen below 4 makes the array size negative and the
            // allocation throws.
            byte[] inData = new byte[reqLen - 4];
            System.arraycopy(req, 4, inData, 0, reqLen - 4);
            final int result = transport.encrypt(inData, inData.length, resp, respLen);
            return result;
        } else if (status == 65538) {
            byte[] inData = new byte[reqLen - 4];
            System.arraycopy(req, 4, inData, 0, reqLen - 4);
            final int result = transport.decrypt(inData, inData.length, resp, respLen);
            return result;
        } else if (status == 65540) {
            byte[] tmp = new byte[reqLen - 4];
            System.arraycopy(req, 4, tmp, 0, reqLen - 4);
            final int result = transport.getLength(resp, respLen);
            return result;
        } else if (status == 65539) {
            byte[] inData = new byte[reqLen - 4];
            System.arraycopy(req, 4, inData, 0, reqLen - 4);
            final int result = transport.sign(inData, inData.length, resp, respLen);
            return result;
        }
        // An unmatched header on a bare four-byte array is passed to open as its uid; any longer
        // array is encrypted whole, header included.
        if (req.length == 4) {
            return transport.open(status, resp, respLen);
        }
        int inLen = req.length;
        return transport.encrypt(req, inLen, resp, respLen);
    }

    /**
     * Shared by all dispatch calls; replacing it redirects every later transmit.
     */
    public static CommandServer.CipherCallback transport = new NullCardTransport();
    static final int SUCCESS = 0;
}
