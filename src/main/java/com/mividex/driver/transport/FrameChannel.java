/*
 * Runs request-response exchanges with a device across two threads that share a frame queue.
 * receive must be called repeatedly on a thread of its own. It feeds incoming bytes to parseBytes,
 * which checks each frame and stores its command and data in a 16-slot ring through pushFrame,
 * releasing dataAvailable. On the caller's thread, transact converts the request and calls
 * exchange. exchange empties the ring with popFrame while it polls, sends the request, pauses on
 * busy replies and fetches long responses piece by piece. The ring is guarded by mutex, and
 * resetHandshake and cancel take effect when transact next runs.
 */
package com.mividex.driver.transport;

import com.mividex.driver.util.Clock;
import com.mividex.driver.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Frame-level transport.
 *
 * Handles: framing (magic + length + complement + payload + CRC16), timeout/retransmit,
 * idle polling, handshake, device BUSY handling, and fragmented response reassembly.
 */
class FrameChannel {

    private static final String TAG = FrameChannel.class.getSimpleName();

    private final int rxBufferSize = 8192;

    private InputStream input = null;
    private OutputStream output = null;

    /**
     * recvBuffer takes raw reads of up to 8192 bytes, and sendBuffer holds one outgoing frame
     * narrowed to bytes.
     */
    private byte[] recvBuffer = new byte[rxBufferSize];
    private byte[] sendBuffer = new byte[rxBufferSize];

    private short[] recvShorts = new short[rxBufferSize];

    /**
     * pushFrame releases one permit per queued frame. exchange waits on it in 10 ms slices but
     * decides by pendingCount, so leftover permits only shorten a wait.
     */
    private final Semaphore dataAvailable = new Semaphore(0);
    /**
     * Guards readCount, writeCount and the slot arrays shared by the receive thread and the
     * exchanging thread.
     */
    private final Semaphore mutex = new Semaphore(1);

    private final int crcPoly = 0x8005;

    private final int historySize = 16;
    private final int frameBufferSize = 8192;

    /**
     * Running counters of the ring: writeCount - readCount is the number of queued frames, and a
     * frame's slot is its counter % historySize.
     */
    private int readCount = 0;
    private int writeCount = 0;

    /**
     * Per slot: arrival time, stored length (command plus data), and a frameBufferSize-sized area
     * whose first entry is the command.
     */
    private long timestamps[] = new long[historySize];
    private int lengths[] = new int[historySize];
    private short frameData[] = new short[frameBufferSize * historySize];

    /**
     * States used by exchange; any state at or above STATE_DONE ends it with success.
     */
    final int STATE_IDLE = 0;
    final int STATE_INIT = 1;
    final int STATE_SYNC = 2;
    final int STATE_HEADER = 3;
    final int STATE_BODY = 4;
    final int STATE_DONE = 5;
    final int STATE_ERROR = 6;
    final int STATE_RESERVED = 7;
    final int STATE_EXTRA = 8;
    final int STATE_LAST = 9;

    /**
     * Where parseBytes stands in the incoming byte stream, kept between receive calls. It uses its
     * own numbering, 0 to 8, which does not follow the STATE_ meanings.
     */
    int parseState = STATE_IDLE;
    /**
     * frameLength is the command-plus-data size, taken from the length field minus its two CRC
     * bytes. bodyReceived counts entries stored in header and starts at 4, after the length and
     * its complement.
     */
    long bodyReceived = 0;
    long frameLength = 0;
    final int headerSize = 9;

    final int maxFrameSize = this.frameBufferSize;
    /**
     * Holds one frame from the length field onward: four length bytes, then frameLength entries of
     * command and data, then two CRC bytes.
     */
    short header[] = new short[this.maxFrameSize];

    /**
     * Set from the first status frame an exchange accepts, and cleared by a failed transact or a
     * pending reset. While it is set, each exchange flips secureMode and sends its request
     * straight away instead of polling first.
     */
    private volatile boolean handshakeDone = false;
    private volatile boolean secureMode = false;

    /**
     * commandBuf holds the four-byte offset and length of a fetch. txFrame limits an outgoing
     * frame to 4096 entries, and rxFrame limits one received payload to the same.
     */
    private short[] commandBuf = new short[13 + 3 + 48];
    private short[] txFrame = new short[4096];
    private short[] rxFrame = new short[4096];
    private short[] rxCmd = new short[1];
    private long[] rxTimestamp = new long[1];
    private int[] rxLength = new int[1];
    private short[] txBuffer = new short[8192];
    private short[] rxBuffer = new short[8192];
    private byte[] defaultOutBuffer = new byte[8192];
    private int[] defaultOutLen = new int[1];

    /**
     * cancel sets this to end exchange's loop, and transact clears it before each exchange.
     */
    private int stopRequested = 0;
    private volatile boolean resetPending = false;

    public FrameChannel(InputStream input, OutputStream output) {
        this.input = input;
        this.output = output;
    }

    // --- Frame Building ---

    private static int buildFrame(short cmd, short[] data, int len, short[] frameBuffer, int maxLen) {
        int frameLen = 0;
        if (maxLen >= 9 + len) {
            int nextLen = 3 + len;
            frameBuffer[0] = 0xFF;
            frameBuffer[1] = 0xAA;
            frameBuffer[2] = (short) (nextLen >> 8);
            frameBuffer[3] = (short) (nextLen & 0xFF);
            frameBuffer[4] = (short) ((~nextLen >> 8) & 0xFF);
            frameBuffer[5] = (short) (~nextLen & 0xFF);
            frameBuffer[6] = cmd;

            if (len > 0) {
                System.arraycopy(data, 0, frameBuffer, 7, len);
            }

            // The CRC covers everything after the two magic bytes up to the last data byte, and is
            // stored high byte first.
            int crcLen = 7 + len;
            int crc = crc16(frameBuffer, 2, crcLen - 2);
            frameBuffer[crcLen + 0] = (short) (crc >> 8);
            frameBuffer[crcLen + 1 + 0] = (short) (crc & 0xFF);

            frameLen = len + 9;
        }

        return frameLen;
    }

    // --- Low-Level I/O ---

    private int writeBytes(short[] src, int len) {
        int ret = 0;
        for (int idx = 0; idx < len; idx++) {
            sendBuffer[idx] = (byte) src[idx];
        }
        try {
            output.write(sendBuffer, 0, len);
        } catch (IOException e) {
            e.printStackTrace();
            ret = -1;
        }
        return ret;
    }

    /**
     * MSB-first CRC-16 with polynomial 0x8005 (32773), zero start and no final XOR. XORing the
     * polynomial once for the top bit and again for the data bit equals the usual single XOR when
     * exactly one of them is set. Bits above 16 are masked only at the end, which leaves the low
     * 16 bits unchanged. Run over data followed by its own CRC, high byte first, it yields 0, and
     * parseBytes relies on this.
     */
    private static int crc16(short[] data, int offset, int length) {
        int crc = 0;
        while (length-- > 0) {
            for (short bitMask = 128; bitMask != 0; bitMask >>= ((short) 1)) {
                if ((crc & 0x8000) != 0) {
                    crc = (crc << 1) ^ 32773;
                } else {
                    crc <<= 1;
                }
                if ((data[offset] & bitMask) != 0) {
                    crc ^= 32773;
                }
            }
            offset++;
        }
        return crc & 0xFFFF;
    }

    // --- Core Command-Response Cycle ---

    private int exchange(short[] requestData, int requestLen, short[] responseData, int[] responseLen) {
        int retryCount = 0;
        int bytesOrCmd = 0; // set once the request frame has been sent
        // Arrival time of the last busy indication. While useTimeout1 is set, timed sends wait
        // until 1500 ms past it.
        long idleElapsed = 0L;
        boolean useTimeout1 = false;
        // time of the last received frame; starts at the call time
        long rxTimeVal = Clock.elapsedRealtime();
        long timeMark;
        int respDataLen = 0;
        // respDataLen is the response size the device announced, and totalRxLen is how much of it
        // has arrived while in STATE_BODY.
        int state;
        int totalRxLen = 0;
        short rxCmdVal;
        int rxDataLen;

        // Drops frames left over from earlier exchanges so none of them is taken as this response.
        discardPending();
        // Backdating timeMark by 30000 ms makes the first poll or request go out on the first
        // pass.
        if (handshakeDone) {
            // Flipping secureMode once per exchange makes consecutive requests alternate between
            // command 8 and command 0.
            secureMode = !secureMode;
            timeMark = rxTimeVal - 30000;
            state = STATE_SYNC;
        } else {
            discardPending();
            timeMark = rxTimeVal - 30000;
            state = STATE_IDLE;
        }

        while ((this.stopRequested == 0)) {
            long now = Clock.elapsedRealtime();
            // Each received frame moves rxTimeVal forward, so this limit measures silence, not the
            // total duration of the exchange.
            if (now - rxTimeVal >= 9000) {
                return -530573567;
            }

            // Until any frame arrives, a poll goes out every 1000 ms. These polls don't count as
            // retries.
            if ((state == STATE_IDLE) && (now - timeMark >= 1000)) {
                int polledLen = buildFrame((short) 1, null, 0, txFrame, txFrame.length);
                if (writeBytes(txFrame, polledLen) != 0) {
                    return -530573567;
                }
                timeMark = Clock.elapsedRealtime();
            } else if (!useTimeout1 || (now - idleElapsed > 1500)) {
                if (useTimeout1 && (now - idleElapsed > 1500)) {
                    useTimeout1 = false;
                } else if (now - timeMark >= 3000) {
                    // At most 11 timed sends are allowed; the check before a 12th one fails the
                    // exchange.
                    if (retryCount > 10) {
                        return -530573567;
                    }
                    retryCount++;
                    switch (state) {
                        case STATE_INIT:
                            int polledLen = buildFrame((short) 1, null, 0, txFrame, txFrame.length);
                            if (writeBytes(txFrame, polledLen) != 0) {
                                return -530573567;
                            }
                            timeMark = Clock.elapsedRealtime();
                            break;
                        case STATE_SYNC:
                            int polledLen2;
                            // Once the request has gone out, later timeouts in STATE_SYNC send
                            // polls instead of repeating it. Handlers clear bytesOrCmd when the
                            // request itself must be sent again.
                            if (bytesOrCmd != 0) {
                                polledLen2 = buildFrame((short) 1, null, 0, txFrame, txFrame.length);
                            } else {
                                polledLen2 = buildFrame(secureMode ? (short) 8 : (short) 0, requestData, requestLen, txFrame, txFrame.length);
                            }
                            if (writeBytes(txFrame, polledLen2) != 0) {
                                return -530573567;
                            }
                            bytesOrCmd = 1;
                            timeMark = Clock.elapsedRealtime();
                            break;
                        case STATE_BODY:
                            // A fetch request gives its count back, so only timed resends count.
                            retryCount--;
                            // Each fetch asks for at most 0x1EE (494) bytes at offset totalRxLen,
                            // both sent as big-endian 16-bit values. A 1200-byte response is
                            // fetched as 494 bytes at 0, 494 at 494, then 212 at 988.
                            int frameLen = respDataLen - totalRxLen;
                            if (frameLen > 0x1EE) {
                                frameLen = 0x1EE;
                            }
                            commandBuf[0] = (short) (totalRxLen >> 8);
                            commandBuf[1] = (short) (totalRxLen & 255);
                            commandBuf[2] = (short) (frameLen >> 8);
                            commandBuf[3] = (short) (frameLen & 255);
                            int nextLen = buildFrame((short) 2, commandBuf, (2 * 2), txFrame, txFrame.length);
                            if (writeBytes(txFrame, nextLen) != 0) {
                                return -530573567;
                            }
                            timeMark = Clock.elapsedRealtime();
                            break;
                        default:
                            // In the other states nothing is sent; the loop waits up to 50 slices
                            // of 10 ms for a frame. timeMark is left unchanged, so every later
                            // pass in such a state counts as another retry.
                            int shortPacket = 0;
                            while (shortPacket < 50) {
                                tryAcquireWithTimeout(dataAvailable);
                                int pendCount3 = pendingCount();
                                if (pendCount3 > 0) {
                                    break;
                                }
                                shortPacket++;
                            }
                            break;
                    }
                }
            }

            // Waits at most 10 ms for the receive thread before handling whatever is queued.
            if (pendingCount() <= 0) {
                tryAcquireWithTimeout(dataAvailable);
            }

            while (pendingCount() > 0) {
                popFrame(rxCmd, rxTimestamp, rxLength, rxFrame);
                rxCmdVal = rxCmd[0];
                rxTimeVal = rxTimestamp[0];
                rxDataLen = rxLength[0];

                // Each frame ends a busy pause, unless its own handler starts a new one.
                useTimeout1 = false;

                // Any frame at all shows the device is answering, so the 1000 ms idle polling
                // stops.
                if (state == STATE_IDLE) {
                    state = STATE_INIT;
                }

                switch (rxCmdVal) {
                    // 128 moves a sent request on to STATE_HEADER, where the loop only waits for
                    // the response.
                    case 128:
                        if (state == STATE_SYNC) {
                            state = STATE_HEADER;
                        }
                        break;

                    // 129 brings the next timed send forward to the next pass.
                    case 129:
                        timeMark = (Clock.elapsedRealtime()) - 3000;
                        break;

                    // 130 pauses timed sends for 1500 ms from its arrival. In STATE_INIT it is
                    // also answered with an empty command 4 frame.
                    case 130:
                        useTimeout1 = true;
                        if (STATE_INIT == state) {
                            int rpLen6 = buildFrame((short) 4, null, 0, txFrame, txFrame.length);
                            if (writeBytes(txFrame, rpLen6) != 0) {
                                return -530573566;
                            }
                            state = STATE_INIT;
                            timeMark = Clock.elapsedRealtime();
                        }
                        idleElapsed = rxTimeVal;
                        break;

                    // 131 is a 4-byte status frame. Byte 0 is a non-zero status; when byte 0 is 3,
                    // bytes 1 and 2 hold a big-endian response size; byte 3 is compared with
                    // secureMode.
                    case 131:
                        if (rxDataLen != 4) {
                            return -530573566;
                        }
                        if (rxFrame[0] == 0) {
                            return -530573566;
                        }
                        // The first accepted status settles the handshake: a byte 3 of 0 or 0xFF
                        // sets secureMode, 8 clears it, and any other value fails the exchange.
                        if (!handshakeDone) {
                            if ((rxFrame[3] == 0) || (rxFrame[3] == 0xFF)) {
                                handshakeDone = true;
                                secureMode = true;
                            } else if (rxFrame[3] == 8) {
                                handshakeDone = true;
                                secureMode = false;
                            } else {
                                return -530573566;
                            }
                        } else {
                            // Afterwards, byte 3 must be 8 exactly when secureMode is set. On a
                            // mismatch the request is queued again and goes out about 100 ms
                            // later, because timeMark is set back only 2900 ms.
                            if (secureMode != (rxFrame[3] == 8)) {
                                state = STATE_SYNC;
                                bytesOrCmd = 0; // reset before retry
                                timeMark = (Clock.elapsedRealtime()) - 3000 + 100;
                                break;
                            }
                        }
                        // In STATE_INIT, status 2 is handled like frame 130, while status 1 or 3
                        // moves to sending the request at once.
                        if (STATE_INIT == state) {
                            if (rxFrame[0] == 2) {
                                useTimeout1 = true;
                                int nextLen2 = buildFrame((short) 4, null, 0, txFrame, txFrame.length);
                                if (writeBytes(txFrame, nextLen2) != 0) {
                                    return -530573566;
                                }
                                state = STATE_INIT;
                                timeMark = Clock.elapsedRealtime();
                                idleElapsed = rxTimeVal;
                            } else if (rxFrame[0] == 1) {
                                state = STATE_SYNC;
                                timeMark = (Clock.elapsedRealtime()) - 3000;
                            } else if (rxFrame[0] == 3) {
                                state = STATE_SYNC;
                                timeMark = (Clock.elapsedRealtime()) - 3000;
                            }
                        } else if (STATE_SYNC == state) {
                            if (rxFrame[0] == 2) {
                                useTimeout1 = true;
                                state = STATE_SYNC;
                                idleElapsed = rxTimeVal;
                            } else if (rxFrame[0] == 1) {
                                // Here byte 3 must equal the command last chosen, 8 or 0;
                                // otherwise the request is sent again on the next pass.
                                if (rxFrame[3] != (secureMode ? 8 : 0)) {
                                    state = STATE_SYNC;
                                    bytesOrCmd = 0;
                                    timeMark = (Clock.elapsedRealtime()) - 3000;
                                }
                            } else if (rxFrame[0] == 3) {
                                state = STATE_BODY;
                                // The response size is rxFrame[1] * 256 + rxFrame[2]. Sizes above
                                // rxFrame.length (4096) fail the exchange; otherwise fetching
                                // starts from offset 0 on the next pass.
                                respDataLen = ((((int) rxFrame[1]) * 256) + ((int) rxFrame[2]));
                                if (respDataLen > rxFrame.length) {
                                    return -530573566;
                                }
                                totalRxLen = 0;
                                timeMark = (Clock.elapsedRealtime()) - 3000;
                            }
                        } else if (STATE_HEADER == state) {
                            if (rxFrame[0] == 2) {
                                useTimeout1 = true;
                                state = STATE_HEADER;
                                idleElapsed = rxTimeVal;
                            } else if (rxFrame[0] == 3) {
                                state = STATE_BODY;
                                respDataLen = ((((int) rxFrame[1]) * 256) + ((int) rxFrame[2]));
                                if (respDataLen > rxFrame.length) {
                                    return -530573566;
                                }
                                totalRxLen = 0;
                                timeMark = (Clock.elapsedRealtime()) - 3000;
                            }
                        }
                        break;

                    // 132 carries a whole response in one frame. It is accepted only after the
                    // request was acknowledged or while fetching.
                    case 132:
                        if (rxDataLen < 2) {
                            return -530573566;
                        }

                        if ((((STATE_HEADER == state) || (STATE_BODY == state)))) {
                            System.arraycopy(rxFrame, 0, responseData, 0, rxDataLen);
                            responseLen[0] = rxDataLen;
                            state = STATE_DONE;
                        }
                        break;
                    case 133:
                        if (rxDataLen <= 0) {
                            return -530573566;
                        }

                        // Pieces are appended in arrival order at totalRxLen. A piece longer than
                        // what remains fails the exchange, and any shortfall triggers the next
                        // fetch at once.
                        if (STATE_BODY == state) {
                            if (rxDataLen > respDataLen - totalRxLen) {
                                return -530573566;
                            }
                            System.arraycopy(rxFrame, 0, responseData, totalRxLen, rxDataLen);
                            totalRxLen += rxDataLen;

                            if (totalRxLen == respDataLen) {
                                responseLen[0] = respDataLen;
                                state = STATE_DONE;
                            } else {
                                timeMark = (Clock.elapsedRealtime()) - 3000;
                            }
                        }
                        break;
                    case 134:
                        // 134 restarts the status stage, but only while the exchange is still idle
                        // or initialising.
                        if (((state != 0) && (state != 1))) {
                            break;
                        }

                        state = STATE_INIT;
                        timeMark = (Clock.elapsedRealtime()) - 3000;
                        break;
                }
                // Once the exchange is done, frames still queued are left for the next
                // discardPending.
                if (state >= STATE_DONE) {
                    break;
                }
            }

            if (state >= STATE_DONE) {
                return 0;
            }
        }

        return -530573567;
    }

    // --- Semaphore Ring Buffer Frame Reader ---

    private int popFrame(short[] cmd, long[] ts, int[] frame_len, short[] buff) {
        int ret = 0;
        int index;
        frame_len[0] = 0;
        cmd[0] = 0xFF;

        acquireSemaphore(mutex);
        index = readCount;
        index %= historySize;

        if (writeCount > readCount) {
            ts[0] = timestamps[index];
            ret = lengths[index];
            frame_len[0] = ret - 1;
            if (ret > 0) {
                cmd[0] = frameData[index * frameBufferSize];
            }
            if (ret > 1) {
                System.arraycopy(frameData, index * frameBufferSize + 1, buff, 0, ret - 1);
            }
            readCount++;
            mutex.release();
        } else {
            mutex.release();
        }
        return ret;
    }

    /**
     * Waits at most 10 ms and returns false on timeout or interruption.
     */
    private static boolean tryAcquireWithTimeout(Semaphore sem) {
        try {
            return sem.tryAcquire(10, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    // --- Frame Parser (receive thread path) ---

    private int pushFrame(short[] data, int len) {
        int index = writeCount;
        index %= historySize;

        acquireSemaphore(mutex);
        long ts = Clock.elapsedRealtime();
        timestamps[index] = ts;
        lengths[index] = len;
        System.arraycopy(data, 4, frameData, index * frameBufferSize, len);
        writeCount++;

        if (writeCount - readCount >= historySize) {
            readCount++;
        }
        mutex.release();
        dataAvailable.release();

        return len;
    }

    /**
     * Logs the length, the time and every byte as two hex digits.
     */
    private static void logHex(String prefix, byte[] buf, int len) {
        String line = String.format("%dB@%d:", len, Clock.elapsedRealtime());
        for (int i = 0; i < len; i++) {
            line += String.format("%02X", buf[i]);
        }
        Logger.debug(TAG, prefix + line);
    }

    private static void acquireSemaphore(Semaphore sem) {
        try {
            sem.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Byte-at-a-time state machine. State 0 hunts for 0xFF. State 1 expects 0xAA, and another 0xFF
     * keeps it waiting. States 2 to 5 collect the length and its complement, state 6 copies the
     * body, and states 7 and 8 take the CRC. A failed check drops back to 0 and carries on with
     * the next byte, without rescanning bytes already consumed.
     */
    private void parseBytes(short[] data, int len) {
        int pos = 0;

        while (pos < len) {
            switch (parseState) {
                case 0:
                    while (pos < len && data[pos] != 255) {
                        ++pos;
                    }

                    if (pos < len) {
                        ++pos;
                        this.parseState = 1;
                    }
                    break;
                case 1:
                    if (data[pos] == 170) {
                        this.parseState = 2;
                    } else if (data[pos] == 255) {
                        this.parseState = 1;
                    } else {
                        this.parseState = 0;
                    }

                    ++pos;
                    break;
                case 2:
                    this.header[0] = data[pos];
                    this.parseState = 3;
                    ++pos;
                    break;
                case 3:
                    this.header[1] = data[pos];
                    this.parseState = 4;
                    ++pos;
                    break;
                case 4:
                    this.header[2] = data[pos];
                    this.parseState = 5;
                    ++pos;
                    break;
                case 5:
                    this.header[3] = data[pos++];
                    // The length bytes must be the bitwise complement of the two that follow.
                    // Dropping the two CRC bytes turns a poll's 00 03 into a frameLength of 1.
                    // Sizes under 1 or over 8183 (frameBufferSize minus the 9 framing bytes) are
                    // refused.
                    if (this.header[0] == (~this.header[2] & 0xff) && (this.header[1]) == (~this.header[3] & 0xff)) {
                        this.frameLength = this.header[0] * 256 + this.header[1] - 2;
                        if (this.frameLength < 1) {
                            this.parseState = 0;
                        } else if (this.frameLength > this.frameBufferSize - this.headerSize) {
                            this.parseState = 0;
                        } else {
                            this.bodyReceived = 4;
                            this.parseState = 6;
                        }
                    } else {
                        this.parseState = 0;
                    }
                    break;
                case 6:
                    // Copies as much of the body as this read holds, so a frame split over several
                    // receive calls resumes here.
                    int toCopy = len - pos;
                    long remaining = this.frameLength + 4 - this.bodyReceived;
                    if (toCopy > remaining) {
                        toCopy = (int) remaining;
                    }

                    System.arraycopy(data, pos, this.header, (int) this.bodyReceived, toCopy);
                    pos += toCopy;
                    this.bodyReceived += toCopy;
                    if (this.bodyReceived == this.frameLength + 4) {
                        this.parseState = 7;
                    }
                    break;
                case 7:
                    this.header[(int) (this.frameLength + 4)] = data[pos];
                    this.parseState = 8;
                    ++pos;
                    break;
                case 8:
                    this.header[(int) (this.frameLength + 4 + 1)] = data[pos++];
                    // The CRC over length, complement, body and both CRC bytes is 0 only for an
                    // intact frame. Any other frame is dropped without a trace.
                    int CRC16_c0 = crc16(this.header, 0, (int) (this.frameLength + 2 + 4));
                    if (CRC16_c0 == 0) {
                        pushFrame(this.header, (int) this.frameLength);
                    }
                    this.parseState = 0;
                    break;
                default:
                    ++pos;
                    this.parseState = 0;
            }
        }
    }

    /**
     * Marks every queued frame as read and drains the permits, so the next wait blocks until a new
     * frame is pushed.
     */
    private void discardPending() {
        acquireSemaphore(mutex);
        readCount = writeCount;
        while (dataAvailable.tryAcquire()) {
        }
        mutex.release();
    }

    private int pendingCount() {
        acquireSemaphore(mutex);
        int curCount = writeCount - readCount;
        mutex.release();
        return curCount;
    }

    /**
     * Transact: write data to reader, wait for response.
     * If no responseBuf is provided, an internal default buffer is used.
     * Handles timeout, retransmit, and handshake.
     *
     * @param data        data to send
     * @param dataLen     number of bytes of data to send
     * @param responseBuf output buffer (null to use internal buffer)
     * @param length      output parameter for response length
     * @return 0 on success, error code otherwise
     */
    public final int transact(byte[] data, int dataLen, byte[] responseBuf, int[] length) {
        // Without a caller buffer, the response and its length go to defaultOutBuffer and
        // defaultOutLen.
        if (responseBuf == null) {
            responseBuf = defaultOutBuffer;
            length = defaultOutLen;
            length[0] = responseBuf.length;
        }
        // A reset requested by resetHandshake or cancel takes effect here, so exchange starts by
        // polling.
        if (resetPending) {
            handshakeDone = false;
            resetPending = false;
        }
        // Because this is cleared here, a cancel that lands before this point does not stop the
        // new exchange.
        stopRequested = 0;
        int ret;
        if (dataLen != 0) {
            // Bytes are widened without sign, so 0x80 becomes 128 in txBuffer.
            for (int idx = 0; idx < dataLen; ++idx) {
                txBuffer[idx] = (short) (data[idx] & 0xff);
            }

            ret = exchange(txBuffer, dataLen, rxBuffer, length);
        } else {
            // An empty request is sent as the single byte 0xA4.
            txBuffer[0] = 0xA4;
            ret = exchange(txBuffer, 1, rxBuffer, length);
        }

        // Any failure clears handshakeDone, so the next transact polls and negotiates again.
        if (ret != 0) {
            handshakeDone = false;
        } else {
            // exchange set length[0] to the response size, and each short is narrowed back to a
            // byte.
            for (int idx = 0; idx < length[0]; ++idx) {
                responseBuf[idx] = (byte) (rxBuffer[idx] & 0xff);
            }
        }

        return ret;
    }

    /** Next transact will re-negotiate the handshake */
    public final void resetHandshake() {
        resetPending = true; // deferred to next transact
    }

    /** Interrupts any pending exchange */
    public final void cancel() {
        // exchange checks this at the start of its next loop pass and then returns -530573567.
        stopRequested = 1;
        resetPending = true; // deferred to next transact
    }

    /**
     * Blocking receive from the input stream; feeds the frame parser.
     */
    public final void receive() throws IOException {
        // Reads whatever is available, up to 8192 bytes, and hands it to parseBytes. This must
        // keep running on a thread other than transact's, because exchange only sees frames that
        // arrive through this path. A read of 0 bytes is logged and ignored, and end of stream
        // raises IOException.
        int len = input.read(recvBuffer);
        if (len >= 0 && len <= recvBuffer.length) {
            logHex("recv: ", recvBuffer, len);
            for (int idx = 0; idx < len; ++idx) {
                recvShorts[idx] = (short) (recvBuffer[idx] & 0xff);
            }
            parseBytes(recvShorts, len);
        } else {
            Logger.error(TAG, "recvbuf: " + recvBuffer.length + " recvlen: " + len);
            if (len < 0) {
                throw new IOException("end of stream");
            }
        }
    }
}
