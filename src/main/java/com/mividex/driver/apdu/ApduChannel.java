/*
 * Runs one framed request/response exchange of APDU bytes over a byte link: transceive converts
 * the request and calls runProtocol, which sends frames through transmitter and waits for replies.
 * Incoming bytes arrive separately through receive, which rebuilds CRC-checked frames and queues
 * them with storeResponse into a 16-slot ring guarded by lock. Each queued frame releases one
 * eventSignal permit, which runProtocol polls in 10 ms steps. runProtocol is a state machine: it
 * syncs a toggle bit with the peer, sends the data frame, then takes the reply either whole or in
 * fetched blocks. transceive is synchronized, so one exchange runs at a time; receive, cancel and
 * abort are not, and reach the loop only through the shared static fields.
 */
package com.mividex.driver.apdu;

import android.os.SystemClock;

import com.mividex.driver.util.ByteUtils;
import com.mividex.driver.util.Logger;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class ApduChannel
{
    private static final String TAG = ApduChannel.class.getSimpleName();

    /**
     * Link that transmit hands encoded frames to; while it is null every send returns -2 and the
     * exchange fails.
     */
    public static Transmitter transmitter = null;
    /**
     * Set when a stored frame's type byte is 144; cleared by cancel and abort.
     */
    static boolean responded = false;
    /**
     * Gets one permit per frame stored by storeResponse; runProtocol waits on it for at most 10 ms
     * at a time, and clearEvents drains it.
     */
    static final Semaphore eventSignal = new Semaphore(0);
    /**
     * Binary semaphore guarding the ring counters and slots shared by storeResponse, pollEvent,
     * clearEvents and pendingEvents.
     */
    static final Semaphore lock = new Semaphore(1);
    /**
     * Ever-increasing counters: a slot is counter % 16, and ringWrite - ringRead is the queue
     * length, kept at 16 or less by dropping the oldest frame.
     */
    static int ringRead = 0;
    static int ringWrite = 0;
    /**
     * Per-slot receive time and length; slot i's frame (type byte, then payload) starts at
     * eventData[i * 8192].
     */
    static long[] eventTimes = new long[16];
    static int[] eventLengths = new int[16];
    static short[] eventData = new short[16 * 8 * 1024];
    /**
     * Frame parser state for receive, kept across calls so a frame may arrive in pieces; 0 means
     * hunting for the 255 start byte.
     */
    static int recvState = 0;
    /**
     * Values of frameBuf filled so far (the four length bytes included), and the type-plus-payload
     * length of the frame being parsed.
     */
    static long fillCount = 0L;
    static long frameLength = 0L;
    /**
     * Length bytes, type, payload and CRC of the frame being rebuilt, starting at the length
     * field.
     */
    static short[] frameBuf = new short[8 * 1024];
    static short[] recvBuf = new short[8 * 1024];
    static byte[] sendBuf = new byte[8 * 1024];
    /**
     * toggleSynced records whether toggleBit has been matched to the peer; toggleBit picks the
     * data frame type (8 when true, 0 when false) and is flipped at the start of each synced
     * exchange.
     */
    static volatile boolean toggleSynced = false;
    static volatile boolean toggleBit = false;

    /**
     * Scratch for runProtocol: the 4-value block request, the encoded outgoing frame, and the
     * payload and single-element outputs filled by pollEvent.
     */
    static short[] requestBuf = new short[64];
    static short[] cmdBuf = new short[8 * 1024];
    static short[] rxFrame = new short[8 * 1024];
    static short[] eventType = new short[1];
    static long[] eventTime = new long[1];
    static int[] eventLen = new int[1];

    /**
     * Request as unsigned values, and the reply before it is converted back to bytes.
     */
    static short[] apduBuf = new short[8 * 1024];
    static short[] respBuf = new short[8 * 1024];
    /**
     * abortFlag stops a running runProtocol loop; abortRequested makes the next transceive drop
     * toggle sync.
     */
    private static int abortFlag = 0;
    static volatile boolean abortRequested = false;

    private static int min(int a, int b) {
        return a > b ? b : a;
    }

    // Frame layout: FF AA, length, inverted length, type, payload, CRC-16 over everything after FF AA
    private static int buildFrame(short type, short[] data, int dataLen, short[] output, int outputSize) {
        // protoLen counts type, payload and the two CRC bytes; the frame adds FF AA and four
        // length bytes. For dataLen 4: protoLen is 7, frameSize is 13, the CRC covers indices 2 to
        // 10 and is stored at 11 and 12. Returns 0 when output is too small.
        int protoLen = 3 + dataLen;
        int frameSize = 9 + dataLen;
        if (outputSize < frameSize) return 0;
        output[0] = 255;
        output[1] = 170;
        output[2] = (short)(protoLen >> 8);
        output[3] = (short)(protoLen & 255);
        output[4] = (short)(~(protoLen >> 8) & 255);
        output[5] = (short)(~protoLen & 255);
        output[6] = type;
        if (dataLen > 0) System.arraycopy(data, 0, output, 7, dataLen);
        int headerCrcSize = dataLen + 7;
        int crc = crc16(output, 2, headerCrcSize - 2);
        output[0 + headerCrcSize] = (short)(crc >> 8);
        output[1 + headerCrcSize + 0] = (short)(crc & 255);
        return frameSize;
    }

    /**
     * Sends one request and fills response and respLenRef[0] with the reply; returns 0 or the
     * nonzero status from runProtocol. response must hold as many bytes as the reply.
     */
    public static synchronized int transceive(byte[] request, int reqLen, byte[] response, int[] respLenRef) {
        Logger.info(TAG, "SendApdu: " + ByteUtils.toHex(request, 0, reqLen));
        FileLogger.logHex("APDU ", request, reqLen);
        // A cancel or abort since the last call forces a fresh toggle sync, so the exchange starts
        // in state 0.
        if (abortRequested) {
            toggleSynced = false;
            abortRequested = false;
        }
        // Clears an abort raised before this call, so only an abort during runProtocol stops it.
        abortFlag = 0;
        if (reqLen != 0) {
            for (int i = 0; i < reqLen; i++) {
                apduBuf[i] = (short)(request[i] & 255);
            }
        } else {
            // An empty request is sent as a single byte of value 164.
            apduBuf[0] = 164;
            reqLen = 1;
        }
        int status = runProtocol(apduBuf, reqLen, respBuf, respLenRef);
        if (status == 0) {
            for (int i = 0; i < respLenRef[0]; i++)
                response[i] = (byte)(respBuf[i] & 255);
        } else {
            // After any failure the toggle is no longer trusted, so the next exchange resyncs.
            toggleSynced = false;
        }
        if (status != 0) FileLogger.log(String.format("Respond error %X", status));
        else FileLogger.logHex("Respond ", response, respLenRef[0]);
        FileLogger.flushIfFull();
        return status;
    }

    private static int storeResponse(short[] buffer, int length) {
        // Queues one parsed frame: buffer[4] is its type byte and length covers type and payload.
        // With 16 frames already queued, ringRead moves past the oldest so the newest fits; the
        // permit is released after the lock so a waiting runProtocol finds the frame.
        int writeIndex = ringWrite % 16;
        acquireSafely(lock);
        short sw = buffer[4];
        if (length > 0 && sw == 144) responded = true;
        long now = SystemClock.elapsedRealtime();
        eventTimes[writeIndex] = now;
        eventLengths[writeIndex] = length;
        System.arraycopy(buffer, 4, eventData, writeIndex * 8192, length);
        if (++ringWrite - ringRead >= 16) ringRead++;
        lock.release();
        eventSignal.release();
        return length;
    }

    private static int crc16(short[] data, int offset, int length) {
        // Bitwise CRC over the low 8 bits of each value, most significant bit first. The constant
        // 32773 is XORed in when the top bit shifts out and again for each set data bit; the
        // result is 16 bits. receive accepts a frame only when this gives 0 over the length bytes
        // through the trailing CRC.
        int crc = 0;
        while (length-- > 0) {
            for (short mask = 128; mask != 0; mask = (short)(mask >> 1)) {
                if ((32768 & crc) != 0) crc = (crc << 1) ^ 32773;
                else crc <<= 1;
                if ((data[offset] & mask) != 0) crc ^= 32773;
            }
            offset++;
        }
        return crc & 65535;
    }

    /**
     * Drives one exchange and returns 0 with the reply in outputData, or a negative code on
     * silence, too many retries, send failure, abort or a bad frame. States: 0 before any event, 1
     * link seen, 2 sending data, 3 awaiting the reply, 4 fetching the reply in blocks, 5 done.
     * Each pass sends at most one frame, waits up to 10 ms, then handles every queued event.
     */
    private static int runProtocol(short[] inputData, int inputLen, short[] outputData, int[] outputLenRef) {
        int state, expectedLen, receivedLen, retryCount, sendFlag, respondFlag;
        int dataSent = 0;
        int sendAttempts = 0;
        int copyLen = 0;
        // Updated to the time of every received event; the exchange times out 15 s after the last one
        long lastEventTime = SystemClock.elapsedRealtime();
        long lastTxTime;
        long lastRespondTime = 0L;
        // Frames left over from an earlier exchange are dropped before starting.
        clearEvents();
        // A synced link goes straight to sending data with the toggle flipped; otherwise state 0
        // sends type 1 frames until the peer answers.
        if (toggleSynced) {
            state = 2;
            toggleBit = !toggleBit;
            expectedLen = 0;
            receivedLen = 0;
            retryCount = 0;
            sendFlag = 0;
            respondFlag = 1;
            // Backdating by 50 s lets the first pass send at once.
            lastTxTime = lastEventTime - 50000L;
        } else {
            state = 0;
            clearEvents();
            expectedLen = 0;
            receivedLen = 0;
            retryCount = 0;
            sendFlag = 0;
            respondFlag = 1;
            lastTxTime = lastEventTime - 50000L;
        }
        while (abortFlag == 0) {
            long now = SystemClock.elapsedRealtime();
            if (now - lastEventTime >= 15000L) {
                return -530573567;
            }
            // In state 0 a type 1 frame is repeated every second until any event arrives.
            if (state == 0 && now - lastTxTime >= 1000L) {
                int frameLen = buildFrame((short)1, null, 0, cmdBuf, cmdBuf.length);
                if (transmit(cmdBuf, frameLen) != 0) return -530573567;
                lastTxTime = SystemClock.elapsedRealtime();
            } else if (sendFlag == 0 || now - lastRespondTime > 1500L) {
                if (sendFlag != 0 && now - lastRespondTime > 1500L) {
                    sendFlag = 0;
                } else if (now - lastTxTime >= 5000L) {
                    if (retryCount > 5) {
                        FileLogger.log(String.format("Send time exceed %d@%d", 5, SystemClock.elapsedRealtime()));
                        return -530573567;
                    }
                    retryCount++;
                    int frameLen;
                    int k;
                    switch (state) {
                        case 1:
                            frameLen = buildFrame((short)1, null, 0, cmdBuf, cmdBuf.length);
                            if (transmit(cmdBuf, frameLen) != 0) return -530573567;
                            lastTxTime = SystemClock.elapsedRealtime();
                            break;
                        case 2:
                            // Once the data frame is out, later sends in state 2 are type 1
                            // frames, not repeats; dataSent is cleared only when a reply shows the
                            // peer needs the data again. Resetting recvState drops any half-parsed
                            // frame.
                            if (dataSent != 0) {
                                recvState = 0;
                                frameLen = buildFrame((short)1, null, 0, cmdBuf, cmdBuf.length);
                            } else {
                                short cmdType = (short)(toggleBit ? 8 : 0);
                                frameLen = buildFrame(cmdType, inputData, inputLen, cmdBuf, cmdBuf.length);
                                if (sendAttempts > 0) {
                                    FileLogger.log(String.format("Send retry %d", sendAttempts + 1));
                                }
                                sendAttempts++;
                            }
                            if (transmit(cmdBuf, frameLen) != 0) return -530573567;
                        dataSent = 1;
                        lastTxTime = SystemClock.elapsedRealtime();
                        break;
                        case 4:
                            // respondFlag is cleared every pass and set only by events, so 0 here
                            // means no event came since the last fetch request; fetching falls
                            // back to state 3.
                            if (respondFlag == 0) {
                                FileLogger.log(String.format("fetch respond time out@%d", SystemClock.elapsedRealtime()));
                                state = 3;
                                recvState = 0;
                                frameLen = buildFrame((short)1, null, 0, cmdBuf, cmdBuf.length);
                                if (transmit(cmdBuf, frameLen) != 0) return -530573567;
                                lastTxTime = SystemClock.elapsedRealtime();
                            } else {
                                // Blocks already fetched shrink by one each: 258, 257, ...
                                k = 0;
                                for (int i = 0; i < receivedLen; k++) i += 258 - k;
                                // Fetch requests do not count toward the retry limit.
                                retryCount--;
                                // For receivedLen 515 (258 + 257), k is 2 and the block asks for
                                // at most 256 values; requestBuf holds offset then count, high
                                // byte first.
                                copyLen = min(expectedLen - receivedLen, 258 - k);
                                requestBuf[0] = (short)(receivedLen >> 8);
                                requestBuf[1] = (short)(receivedLen & 255);
                                requestBuf[2] = (short)(copyLen >> 8);
                                requestBuf[3] = (short)(copyLen & 255);
                                frameLen = buildFrame((short)2, requestBuf, 4, cmdBuf, cmdBuf.length);
                                if (transmit(cmdBuf, frameLen) != 0) return -530573567;
                            lastTxTime = SystemClock.elapsedRealtime();
                            }
                            break;
                        default:
                            // Covers state 3: sends a type 1 frame, then waits up to 500 × 10 ms
                            // for an event, stopping early on abort.
                            FileLogger.log(String.format("nop,request status@%d\r\n", SystemClock.elapsedRealtime()));
                            recvState = 0;
                            frameLen = buildFrame((short)1, null, 0, cmdBuf, cmdBuf.length);
                            if (transmit(cmdBuf, frameLen) != 0) return -530573567;
                            lastTxTime = SystemClock.elapsedRealtime();
                            k = 0;
                            while (k < 500) {
                                tryAcquireWithTimeout(eventSignal);
                                if (pendingEvents() > 0) break;
                                if (abortFlag != 0) return -530573567;
                                k++;
                            }
                            break;
                    }
                }
            }
            // Cleared here so the next pass can tell whether any event arrived in between.
            respondFlag = 0;
            // Waits at most 10 ms, then handles every queued event in order.
            if (pendingEvents() <= 0) tryAcquireWithTimeout(eventSignal);
            while (pendingEvents() > 0) {
                pollEvent(eventType, eventTime, eventLen, rxFrame);
                short evtType = eventType[0];
                lastEventTime = eventTime[0];
                int evtLen = eventLen[0];
                // Any event lifts the sending hold, and the first one moves state 0 to 1.
                sendFlag = 0;
                FileLogger.log(String.format("Recv event %X, %dB, %d @%d\r\n", evtType, evtLen, lastEventTime, SystemClock.elapsedRealtime()));
                if (state == 0) state = 1;
                int frameLen;
                switch (evtType) {
                    // Type 128 moves state 2 to 3.
                    case 128:
                        if (state == 2) state = 3;
                        break;
                    // Type 129 asks for a send on the next pass in the current state.
                    case 129:
                        respondFlag = 1;
                        lastTxTime = SystemClock.elapsedRealtime() - 5000L;
                        break;
                    // Type 130 holds sending for 1500 ms; in state 1 it is answered with a type 4
                    // frame.
                    case 130:
                        sendFlag = 1;
                        if (1 == state) {
                            frameLen = buildFrame((short)4, null, 0, cmdBuf, cmdBuf.length);
                            if (transmit(cmdBuf, frameLen) != 0) return -530573566;
                            lastTxTime = SystemClock.elapsedRealtime();
                        }
                        lastRespondTime = lastEventTime;
                        break;
                    // A 4-value status: rxFrame[0] is a code from 1 to 4, rxFrame[1..2] a reply
                    // length, rxFrame[3] the peer's toggle (8, or 0 or 255). A code of 0 or any
                    // other length fails the exchange.
                    case 131:
                        if (evtLen != 4) return -530573566;
                        if (rxFrame[0] == 0) return -530573566;
                        // The first status after a resync takes the opposite of the peer's toggle:
                        // 8 gives false, so the next data frame is type 0; 0 or 255 gives true and
                        // type 8.
                        if (!toggleSynced) {
                            if (rxFrame[3] == 0 || rxFrame[3] == 255) {
                                toggleSynced = true;
                                toggleBit = true;
                            } else {
                                if (rxFrame[3] != 8) return -530573566;
                                toggleSynced = true;
                                toggleBit = false;
                            }
                        } else {
                            // When synced, a status whose toggle disagrees with toggleBit resends
                            // the data after 100 ms.
                            if (toggleBit != (rxFrame[3] == 8)) {
                                state = 2;
                                lastTxTime = SystemClock.elapsedRealtime() - 5000L + 100L;
                                respondFlag = 1;
                                dataSent = 0;
                                break;
                            }
                        }
                        // In state 1, code 2 is answered with a type 4 frame and holds sending;
                        // codes 1, 3 and 4 move to state 2 and send the data at once.
                        if (1 == state) {
                            if (rxFrame[0] == 2) {
                                state = 1;
                                sendFlag = 1;
                                frameLen = buildFrame((short)4, null, 0, cmdBuf, cmdBuf.length);
                                if (transmit(cmdBuf, frameLen) != 0) return -530573566;
                        lastTxTime = SystemClock.elapsedRealtime();
                                lastRespondTime = lastEventTime;
                            } else if (rxFrame[0] == 1) {
                                state = 2;
                                respondFlag = 1;
                                lastTxTime = SystemClock.elapsedRealtime() - 5000L;
                            } else if (rxFrame[0] == 3) {
                                state = 2;
                                respondFlag = 1;
                                lastTxTime = SystemClock.elapsedRealtime() - 5000L;
                            } else if (rxFrame[0] == 4) {
                                state = 2;
                                respondFlag = 1;
                                lastTxTime = SystemClock.elapsedRealtime() - 5000L;
                            }
                        } else if (2 == state) {
                            // In state 2, code 2 holds; code 1 with a toggle unlike the one just
                            // sent resends the data; code 3 starts block fetching; code 4 fails.
                            if (rxFrame[0] == 2) {
                                sendFlag = 1;
                                lastRespondTime = lastEventTime;
                        } else if (rxFrame[0] == 1) {
                            if (rxFrame[3] != (toggleBit ? 8 : 0)) {
                                state = 2;
                                dataSent = 0;
                                lastTxTime = SystemClock.elapsedRealtime() - 5000L;
                                respondFlag = 1;
                            }
                        } else if (rxFrame[0] == 3) {
                            state = 4;
                            // High byte first: values 1 and 4 give 260 values to fetch.
                            expectedLen = rxFrame[1] * 256 + rxFrame[2];
                            if (expectedLen > rxFrame.length) return -530573566;
                        receivedLen = 0;
                        lastTxTime = SystemClock.elapsedRealtime() - 5000L;
                            respondFlag = 1;
                        } else if (rxFrame[0] == 4) {
                            return -530573567;
                        }
                    } else if (3 == state) {
                        // State 3 handles codes 2, 3 and 4 as state 2 does; in state 4 only code 4
                        // has an effect.
                        if (rxFrame[0] == 2) {
                            sendFlag = 1;
                            lastRespondTime = lastEventTime;
                            break;
                        }
                        if (rxFrame[0] == 3) {
                            state = 4;
                            expectedLen = rxFrame[1] * 256 + rxFrame[2];
                            if (expectedLen > rxFrame.length) return -530573566;
                        receivedLen = 0;
                        lastTxTime = SystemClock.elapsedRealtime() - 5000L;
                            respondFlag = 1;
                        } else if (rxFrame[0] == 4) {
                            return -530573567;
                        }
                    } else if (4 == state) {
                        if (rxFrame[0] == 4) {
                            return -530573567;
                        }
                    }
                    break;
                    // Type 132 is a whole reply in one frame, kept only once the data has gone
                    // (states 3 and 4).
                    case 132:
                        if (evtLen < 2) return -530573566;
                        if (3 == state || 4 == state) {
                            System.arraycopy(rxFrame, 0, outputData, 0, evtLen);
                            outputLenRef[0] = evtLen;
                            state = 5;
                        }
                        break;
                    // Type 133 is a fetched block, kept only in state 4 and only at exactly the
                    // size requested; a block of another size is ignored, so the fetch later times
                    // out. Running past expectedLen fails.
                    case 133:
                        if (evtLen <= 0) return -530573566;
                        if (4 == state && copyLen == evtLen) {
                            System.arraycopy(rxFrame, 0, outputData, receivedLen, evtLen);
                        receivedLen += evtLen;
                            if (receivedLen <= expectedLen) {
                                if (receivedLen == expectedLen) {
                                    outputLenRef[0] = expectedLen;
                                    state = 5;
                                } else {
                                    respondFlag = 1;
                                    lastTxTime = SystemClock.elapsedRealtime() - 5000L;
                                }
                            } else return -530573566;
                        }
                        break;
                    // Type 134, before any data is sent, marks the link up and sends on the next
                    // pass.
                    case 134:
                        if (state == 0 || state == 1) {
                            state = 1;
                            respondFlag = 1;
                            lastTxTime = SystemClock.elapsedRealtime() - 5000L;
                        }
                        break;
                    default:
                        break;
                }
                if (state >= 5) break;
            }
            // Succeeds as soon as a reply is complete; events still queued are dropped by the next
            // clearEvents.
            if (state >= 5) return state >= 5 ? 0 : -530573567;
        }
        // Reached only when abortFlag stops the loop.
        return -530573567;
    }

    /**
     * Takes the oldest queued frame: typeOut gets its type byte, data its payload and lengthOut
     * the payload length. With nothing queued it leaves type 255 and length 0. Returns the stored
     * length, type byte included.
     */
    private static int pollEvent(short[] typeOut, long[] timeOut, int[] lengthOut, short[] data) {
        int length = 0;
        lengthOut[0] = 0;
        typeOut[0] = 255;
        acquireSafely(lock);
        int readIndex = ringRead % 16;
        if (ringWrite <= ringRead) {
            lock.release();
        } else {
            timeOut[0] = eventTimes[readIndex];
            length = eventLengths[readIndex];
            lengthOut[0] = length - 1;
            if (length > 0) typeOut[0] = eventData[readIndex * 8192];
            if (length > 1) System.arraycopy(eventData, readIndex * 8192 + 1, data, 0, length - 1);
            ringRead++;
            lock.release();
        }
        return length;
    }

    /**
     * Milliseconds since boot, the clock behind every timestamp and timeout here.
     */
    public static long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    // Reassembles frames from incoming bytes; frames with a valid CRC are queued as events
    public static void receive(byte[] data, int length) {
        // Bytes become unsigned values so they compare equal to 255 and 170.
        for (int i = 0; i < length; i++)
            recvBuf[i] = (short)(data[i + 0] & 255);
        FileLogger.logHex("Recv ", data, length);
        short[] buf = recvBuf;
        int index = 0;
        while (index < length) {
            switch (recvState) {
                case 0:
                    while (index < length) {
                        short b = buf[index++];
                        if (b == 255) {
                            recvState = 1;
                            break;
                        }
                    }
                    break;
                // After 255, only 170 starts a frame; a repeated 255 keeps waiting for it.
                case 1:
                    if (buf[index] == 170) recvState = 2;
                    else if (buf[index] == 255) recvState = 1;
                    else recvState = 0;
                    ++index;
                    break;
                case 2:
                    frameBuf[0] = buf[index];
                    recvState = 3;
                    ++index;
                    break;
                case 3:
                    frameBuf[1] = buf[index];
                    recvState = 4;
                    ++index;
                    break;
                case 4:
                    frameBuf[2] = buf[index];
                    recvState = 5;
                    ++index;
                    break;
                case 5:
                    frameBuf[3] = buf[index++];
                    // The two length bytes must match their inverted copies, as buildFrame writes
                    // them.
                    if ((frameBuf[0] != (~frameBuf[2] & 255)) || (frameBuf[1] != (~frameBuf[3] & 255))) {
                        recvState = 0;
                        break;
                    }
                    // The declared length covers type, payload and CRC; minus 2 it is the
                    // type-plus-payload length, capped at 8183 so length bytes, body and CRC fit
                    // in 8192 values. Bytes 00 07 FF F8 give frameLength 5.
                    frameLength = frameBuf[0] * 256 + frameBuf[1];
                    if (frameLength < 3L) {
                        recvState = 0;
                        break;
                    }
                    frameLength -= 2L;
                    if (frameLength > 8183L) {
                        recvState = 0;
                        break;
                    }
                    fillCount = 4L;
                    recvState = 6;
                    break;
                case 6:
                    // Copies as much of the body as this call holds; the rest arrives on later
                    // calls.
                    int copy = min(length - index, (int)(frameLength + 4L - fillCount));
                    System.arraycopy(buf, index, frameBuf, (int)fillCount, copy);
                    index += copy;
                    fillCount += copy;
                    if (fillCount == 4L + frameLength) recvState = 7;
                    break;
                case 7:
                    frameBuf[(int)(4L + frameLength)] = buf[index];
                    recvState = 8;
                    ++index;
                    break;
                case 8:
                    frameBuf[(int)(4L + frameLength + 1L)] = buf[index++];
                    // The CRC covers length bytes, body and both CRC bytes; on a mismatch the
                    // frame is dropped. Only type and payload are queued.
                    if (crc16(frameBuf, 0, (int)(frameLength + 6L)) == 0) storeResponse(frameBuf, (int)frameLength);
                    recvState = 0;
                    break;
                default:
                    ++index;
                    recvState = 0;
                    break;
            }
        }
    }

    /**
     * Waits up to 10 ms for a frame permit; an interrupt counts as no permit.
     */
    private static boolean tryAcquireWithTimeout(Semaphore semaphore) {
        boolean acquired;
        try {
            acquired = semaphore.tryAcquire(10L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            acquired = false;
        }
        return acquired;
    }

    /**
     * Sends the low byte of each value; returns 0, -1 when transmitter.send reports failure, or -2
     * with no transmitter. Callers test only for nonzero.
     */
    private static int transmit(short[] input, int length) {
        for (int i = 0; i < length; i++)
            sendBuf[i] = (byte)input[i];
        FileLogger.logHex("Send ", sendBuf, length);
        int result;
        if (transmitter == null) {
            result = -2;
        } else {
            result = transmitter.send(sendBuf, length) ? 0 : -1;
        }
        if (result != 0) FileLogger.log(String.format("Send %dB failed", length));
        return result;
    }

    /**
     * Only marks the link for resync on the next transceive; a running exchange goes on.
     */
    public static void cancel() {
        abortRequested = true;
        responded = false;
    }

    /**
     * Blocks for a permit; an interrupt is printed and the method returns.
     */
    private static void acquireSafely(Semaphore semaphore) {
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Also stops a running runProtocol at its next loop check or during its 5 s wait in the state
     * 3 send.
     */
    public static void abort() {
        abortFlag = 1;
        abortRequested = true;
        responded = false;
    }

    /**
     * Drops queued frames and drains leftover permits so the next wait does not wake for a stale
     * frame.
     */
    private static void clearEvents() {
        acquireSafely(lock);
        ringRead = ringWrite;
        while (eventSignal.tryAcquire()) ;
        lock.release();
    }

    /**
     * Number of frames queued, read under lock.
     */
    private static int pendingEvents() {
        acquireSafely(lock);
        int total = ringWrite - ringRead;
        lock.release();
        return total;
    }
}
