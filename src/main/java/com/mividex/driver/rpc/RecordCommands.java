/*
 * Decodes record-related RPC requests from a byte buffer, runs the matching audio store operation
 * or forwards a nested request, and writes a little-endian response. handleRecordCommand picks its
 * branch by the zero-terminated ASCII name at reqOff and then reads the little-endian fields that
 * follow. It always writes a 4-byte status first, then an optional 4-byte length and optional data
 * bytes, adding each to respLen[0]. The RPCSendData branch hands its payload to
 * RpcCommands.dispatchRpc, so that payload must itself be a complete RPC request. An unknown name
 * returns -1 and writes nothing.
 */
package com.mividex.driver.rpc;

import com.mividex.driver.audio.AudioStore;

public class RecordCommands {

    static int startCodingRecord(int param) {
        return AudioStore.setMode(param);
    }

    static int deleteRecordFiles() {
        return AudioStore.clearFiles();
    }

    static int readRecordFile(int index, int offset, byte[] outData, int[] outLen) {
        // A null outLen passes a capacity of 0 and a fresh one-element array, so the store always
        // receives a writable length slot.
        return AudioStore.readChunk(index, offset, outData, outLen == null ? 0 : outLen[0], outLen == null ? new int[1] : outLen);
    }

    static int queryRecordFile(int index, int[] outLen) {
        return AudioStore.fileSize(index, outLen);
    }

    static int handleRecordCommand(byte[] req, int reqOff, int reqLen, byte[] resp, int respOff, int[] respLen) {
        int resultStatus = 0;
        // Layout after the name: a 4-byte payload length, a 4-byte output capacity, then the
        // payload bytes.
        if (ByteUtils.matchesAscii(req, reqOff, "RPCSendData", 11) == 0 && ByteUtils.readByte(req, reqOff + 11) == 0) {
            reqOff += 12;
            byte[] inData = null;
            int[] foundLen = new int[1];
            respLen[0] = 0;
            int cipherId = ByteUtils.readIntLe(req, reqOff);
            reqOff += 4;
            foundLen[0] = ByteUtils.readIntLe(req, reqOff);
            reqOff += 4;
            // Rejects a payload length larger than the bytes left in req, before anything is
            // allocated or copied.
            if (cipherId > req.length - reqOff) {
                return -1;
            }
            if (cipherId > 0) {
                inData = new byte[cipherId];
            }
            byte[] outData2 = null;
            int dataLen = foundLen[0];
            if (dataLen > 0) {
                // Reserves 8 bytes for the status and length words: a capacity of 100 with only 40
                // bytes left after respOff + 8 yields a 40-byte buffer.
                outData2 = new byte[outputCapacity(resp, respOff + 8, dataLen)];
            }
            ByteUtils.copyBytes(inData, 0, req, reqOff, cipherId);
            // The nested dispatcher writes its own response into outData2 and sets foundLen[0] to
            // the bytes it wrote. That count becomes both the length word and the number of data
            // bytes copied below.
            ByteUtils.writeIntLe(resp, respOff, dispatchRecord(inData, 0, cipherId, outData2, 0, foundLen));
            respOff += 4;
            respLen[0] += 4;
            ByteUtils.writeIntLe(resp, respOff, foundLen[0]);
            respOff += 4;
            respLen[0] += 4;
            if (outData2 != null) {
                int length = foundLen[0];
                ByteUtils.copyBytes(resp, respOff, outData2, 0, length);
                respLen[0] += 1 * length;
            }
        } else if (ByteUtils.matchesAscii(req, reqOff, "StartCodingRecord", 17) == 0 && ByteUtils.readByte(req, reqOff + 17) == 0) {
            respLen[0] = 0;
            // The parameter sits right after the name's terminator; reqOff is not advanced because
            // nothing else follows it.
            int param = ByteUtils.readIntLe(req, reqOff + 18);
            int status = startCodingRecord(param);
            ByteUtils.writeIntLe(resp, respOff, status);
            respLen[0] += 4;
        } else if (ByteUtils.matchesAscii(req, reqOff, "QueryRecordFile", 15) == 0 && ByteUtils.readByte(req, reqOff + 15) == 0) {
            reqOff += 16;
            int[] outLen = null;
            int[] foundLen = new int[1];
            respLen[0] = 0;
            int cipherId = ByteUtils.readIntLe(req, reqOff);
            // a marker byte of -1 means the caller wants no length back
            if (ByteUtils.readByte(req, reqOff + 4) != -1) {
                outLen = foundLen;
            }
            // A null outLen tells the store no length is wanted, and the response then carries
            // only the status.
            int status = queryRecordFile(cipherId, outLen);
            ByteUtils.writeIntLe(resp, respOff, status);
            respOff += 4;
            respLen[0] += 4;
            if (outLen != null) {
                ByteUtils.writeIntLe(resp, respOff, outLen[0]);
                respLen[0] += 4;
            }
        } else if (ByteUtils.matchesAscii(req, reqOff, "DeleteRecordFiles", 17) == 0 && ByteUtils.readByte(req, reqOff + 17) == 0) {
            respLen[0] = 0;
            ByteUtils.writeIntLe(resp, respOff, deleteRecordFiles());
            respLen[0] += 4;
        } else if (ByteUtils.matchesAscii(req, reqOff, "ReadRecordFile", 14) == 0 && ByteUtils.readByte(req, reqOff + 14) == 0) {
            reqOff += 15;
            byte[] inData = null;
            int[] foundLen = new int[1];
            respLen[0] = 0;
            // Layout after the name: 4-byte file index, 4-byte offset, a marker byte (-1 means no
            // length slot, otherwise a 4-byte capacity follows), then a marker byte for the output
            // buffer.
            int cipherId = ByteUtils.readIntLe(req, reqOff);
            reqOff += 4;
            int dataLen = ByteUtils.readIntLe(req, reqOff);
            reqOff += 4;
            if (ByteUtils.readByte(req, reqOff) == -1) {
                foundLen = null;
                reqOff++;
            } else {
                reqOff++;
                foundLen[0] = ByteUtils.readIntLe(req, reqOff);
                reqOff += 4;
            }
            int bufferLen;
            if (foundLen == null) {
                bufferLen = 0;
            } else {
                bufferLen = foundLen[0];
            }
            // A buffer is allocated only when the caller asked for one with a positive capacity.
            // The capacity is clamped to the response room left after the 8-byte header and
            // written back, so the store sees the real buffer size.
            if (ByteUtils.readByte(req, reqOff) != -1 && bufferLen > 0) {
                bufferLen = outputCapacity(resp, respOff + 8, bufferLen);
                foundLen[0] = bufferLen;
                inData = new byte[bufferLen];
            }
            int status = readRecordFile(cipherId, dataLen, inData, foundLen);
            ByteUtils.writeIntLe(resp, respOff, status);
            respOff += 4;
            respLen[0] += 4;
            if (foundLen != null) {
                ByteUtils.writeIntLe(resp, respOff, foundLen[0]);
                respOff += 4;
                respLen[0] += 4;
            }
            // Copies only the byte count the store reported in foundLen[0], placed after the
            // length word.
            if (inData != null) {
                int signLen = foundLen[0];
                ByteUtils.copyBytes(resp, respOff, inData, 0, signLen);
                respLen[0] += signLen * 1;
            }
        } else {
            resultStatus = -1;
        }
        return resultStatus;
    }

    private static int outputCapacity(byte[] resp, int respOff, int requested) {
        // Clamps requested to the bytes left in resp from respOff, never going below 0.
        return Math.max(0, Math.min(requested, resp.length - respOff));
    }

    public static int dispatchRecord(byte[] req, int reqOff, int reqLen, byte[] resp, int respOff, int[] respLen) {
        return RpcCommands.dispatchRpc(req, reqOff, reqLen, resp, respOff, respLen);
    }
}
