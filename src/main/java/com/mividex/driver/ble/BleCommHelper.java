/*
 * Runs a framed request/response protocol with a key device over a BLE link held in a static
 * BleComm. exchange widens a command to unsigned shorts and passes it to readResponse.
 * readResponse is a polling state machine that sends frames built by buildFrame through sendData.
 * It reads replies that pumpReceive rebuilds from raw reads, checks by CRC and stores in a 16-slot
 * ring, which popFrame drains. The ring indices, parser state and the key's last-operation flags
 * are static and shared by every call; bufferLock guards only the ring. setComm must supply the
 * connection first, and sendLocalName runs before a command until the key answers with a frame
 * whose operation byte is 0x90.
 */
package com.mividex.driver.ble;

import android.os.SystemClock;

import com.mividex.driver.util.ByteCounter;
import com.mividex.driver.util.Logger;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class BleCommHelper {
    private static final String TAG = BleCommHelper.class.getSimpleName();

    /**
     * Link used for every read, write, buffer clear and disconnect check; while it is null,
     * sendData fails and pumpReceive reads nothing.
     */
    static BleComm comm = null;

    /**
     * Connect time of comm seen at the previous exchange; a change, or a connect time of 0, makes
     * exchange forget the key's state and the name acknowledgement.
     */
    static long lastCommTime = 0;

    /**
     * Set by pumpReceive when a frame with operation byte 0x90 is stored; exchange calls
     * sendLocalName while it is false.
     */
    static boolean ackFlag = false;

    // Size of each packet in buffer
    static final int sizeofelem = 8192;
    // Number of packet in buffer
    static final int numofelem = 16;

    /**
     * Gets one permit per frame pumpReceive stores; resetState drains it, and readers use it only
     * as a 10 ms wait that ends early on new data, not as an exact count.
     */
    static final Semaphore rxAvailable = new Semaphore(0);
    /**
     * Binary lock around readIdx, writeIdx and the ring arrays, shared by pumpReceive, popFrame
     * and resetState.
     */
    static final Semaphore bufferLock = new Semaphore(1);

    /**
     * Both indices only grow; the slot is index % numofelem, and writeIdx - readIdx is the number
     * of unread frames, at most numofelem - 1 because the writer skips the oldest once the gap
     * reaches numofelem.
     */
    static int readIdx = 0;
    static int writeIdx = 0;
    /**
     * elapsedRealtime at which pumpReceive stored each slot; readResponse uses it as the last
     * receive time for its silence timeout.
     */
    static long[] timestamps = new long[numofelem];

    // e.g. lengths[0] is the length of ringData[0 .. sizeofelem]
    static int[] lengths = new int[numofelem];
    /**
     * Slot i occupies ringData from i * sizeofelem; its first element is the frame's operation
     * byte and the rest is the payload.
     */
    static short[] ringData = new short[sizeofelem * numofelem];

    /**
     * Scratch for comm.read; only as many bytes as the read returns are parsed.
     */
    static byte[] rawBuf = new byte[4096];

    /**
     * Parser state 0 to 8 of pumpReceive, kept between calls so a frame split across reads resumes
     * where it stopped; readResponse and setComm set it to 0 to drop a partial frame.
     */
    static int parseState = 0;
    /**
     * Next index in header to fill while the frame body is copied in state 6.
     */
    static long frameOffset = 0;
    /**
     * Body length of the frame being parsed, operation byte plus payload, that is the length field
     * minus the 2 CRC bytes.
     */
    static long frameLen = 0;
    /**
     * Frame being rebuilt: 4 length bytes, the body from index 4, then 2 CRC bytes; the 8183 body
     * limit keeps this within 8192 elements.
     */
    static short[] header = new short[8192];
    /**
     * Received bytes widened to 0..255 so they compare equal to 0xff and 0xAA.
     */
    static short[] decoded = new short[8192];
    /**
     * Outgoing bytes narrowed from a short frame by sendData.
     */
    static byte[] byteBuf = new byte[8192];

    /**
     * True once a status frame has shown which of the two send operations the key saw last;
     * cleared on reconnect, on any failed exchange and by setComm, so the next exchange starts
     * with status probes.
     */
    static volatile boolean keyReceived = false;
    /**
     * Picks the send operation, 8 when true and 0 when false; each exchange with a known key flips
     * it, so consecutive commands alternate and readResponse compares the key's reported last
     * operation with the current one.
     */
    static volatile boolean lastOpSend2 = false;
    /**
     * Holds the 4-element offset and length payload of a chunk request.
     */
    static short[] tmpBuf = new short[64];
    static short[] sendBuf = new short[4096];
    static short[] recvBuf = new short[4096];
    /**
     * One-element out parameters that popFrame fills with the operation byte, store time and
     * payload length.
     */
    static short[] evtCode = new short[1];
    static long[] evtTime = new long[1];
    static int[] evtLen = new int[1];
    /**
     * inBuf holds the command widened to shorts; outBuf receives the response before exchange
     * narrows it into the caller's bytes.
     */
    static short[] inBuf = new short[8192];
    static short[] outBuf = new short[8192];

    private static int min(int a, int b) {
        return (a > b) ? b : a;
    }

    /**
     * Builds 0xFF 0xAA, a 16-bit length, its bitwise complement, the operation, the payload and a
     * big-endian CRC16; returns the frame size, or 0 when outCapacity is too small. For an empty
     * payload the length is 3 and the frame is FF AA 00 03 FF FC op crcHi crcLo, 9 elements in
     * all.
     */
    private static int buildFrame(short operation, short[] payload, int payloadLen, short[] outBuffer, int outCapacity) {
        // The length field counts the operation byte, the payload and the 2 CRC bytes; the total
        // adds 2 sync and 4 length bytes.
        int frameLen = payloadLen + 3;
        int totalLen = payloadLen + 9;
        int checksumOffset = totalLen - 2;
        // The CRC spans the 4 length bytes, the operation and the payload: totalLen minus 2 sync
        // and 2 CRC elements.
        int checksumCalcLen = totalLen - 4;
        if (outCapacity >= totalLen) {
            outBuffer[0] = 0xff;
            outBuffer[1] = 0xAA;
            outBuffer[2] = (short) (frameLen >> 8);
            outBuffer[3] = (short) (frameLen & 0xFF);
            outBuffer[4] = (short) (~(frameLen >> 8) & 0xFF);
            outBuffer[5] = (short) (~frameLen & 0xFF);
            outBuffer[6] = operation;
            if (payloadLen > 0) {
                System.arraycopy(payload, 0, outBuffer, 7, payloadLen);
            }
            int cs = crc16(outBuffer, 2, checksumCalcLen);
            outBuffer[checksumOffset + 0] = (short) (cs >> 8);
            outBuffer[checksumOffset + 1] = (short) (cs & 0xFF);
            return totalLen;
        } else {
            return 0;
        }
    }

    /**
     * Sends one command and waits for its full response: returns 0 and fills responseBytes and
     * responseLen on success, the readResponse error code on failure, or -530574077 when the
     * response is longer than responseBytes. synchronized makes concurrent callers take turns
     * through the shared static buffers.
     */
    public static synchronized int exchange(byte[] commandBytes, int commandLen, byte[] responseBytes, int[] responseLen) {
        int[] responseBufferLen = {outBuf.length};
        // A new or zero connect time means a new link, so the key's last-operation state and the
        // name acknowledgement no longer apply.
        if (comm != null && (lastCommTime != comm.getConnectTime() || comm.getConnectTime() == 0)) {
            lastCommTime = comm.getConnectTime();
            keyReceived = false;
            ackFlag = false;
        }
        // Parses bytes already read so a pending 0x90 frame can set ackFlag before the name
        // decision; readResponse later discards the stored frames themselves.
        pumpReceive();
        if (!ackFlag) {
            // The result is ignored; the command is attempted even without an acknowledgement.
            sendLocalName();
        }
        int result;
        if (commandLen != 0) {
            // Bytes are widened to 0..255 because frames are built and checksummed as unsigned
            // shorts.
            for (int i = 0; i < commandLen; ++i) {
                inBuf[i] = (short) (commandBytes[i] & 0xff);
            }
            result = readResponse(inBuf, commandLen, outBuf, responseBufferLen);
            // The counters are updated only for a successful non-empty command.
            if (result == 0) {
                ByteCounter.addReceived(commandLen);
                ByteCounter.addSent(responseBufferLen[0]);
            }
        } else {
            // Without a command a single 0xA4 byte is sent
            inBuf[0] = (short) 0xA4;
            // The single 0xA4 byte goes through the same framing and handshake as a real command.
            result = readResponse(inBuf, 1, outBuf, responseBufferLen);
        }
        // Any failure forgets the key's state, so the next exchange probes status instead of
        // sending straight away.
        if (result != 0) {
            keyReceived = false;
        } else if (responseBytes != null && responseLen != null && responseBytes.length >= responseBufferLen[0]) {
            responseLen[0] = responseBufferLen[0];
            for (int i = 0; i < responseBufferLen[0]; ++i) {
                responseBytes[i] = (byte) (outBuf[i] & 0xff);
            }
        } else if (responseBytes != null && responseBytes.length < responseBufferLen[0]) {
            // A response that does not fit is reported instead of truncated, and responseLen is
            // left untouched.
            result = -530574077;
        }
        return result;
    }

    /**
     * Narrows the first length shorts to bytes and writes them in one call; returns 0 when the
     * write succeeds and -1 when comm is null or write reports failure.
     */
    private static int sendData(short[] data, int length) {
        for (int i = 0; i < length; i++) {
            byteBuf[i] = (byte) data[i];
        }
        boolean sent = comm != null ? comm.write(byteBuf, length) : false;
        return !sent ? -1 : 0;
    }

    /**
     * Bitwise MSB-first CRC16 with polynomial 0x8005 and initial value 0. XORing the polynomial
     * once for the shifted-out bit and once for the data bit feeds back their XOR, so running it
     * over data followed by its own big-endian CRC gives 0, which pumpReceive relies on. Bits
     * above 15 build up in the int but never reach bits 0..15, and the final mask drops them.
     */
    private static int crc16(short[] data, int offset, int length) {
        int poly = 0x8005;
        int crc = 0x0000;
        for (int i = 0; i < length; i++) {
            for (short mask = 128; mask != 0; mask >>= 1) {
                if ((crc & 0x8000) != 0) {
                    crc <<= 1;
                    crc ^= poly;
                } else {
                    crc <<= 1;
                }
                if ((data[offset] & mask) != 0) {
                    crc ^= poly;
                }
            }
            offset++;
        }
        return crc & 0xFFFF;
    }

    /**
     * Drives one command through the key's polling protocol: it sends the command with operation 0
     * or 8, polls status with operation 1 and waits out busy reports. It then takes the response
     * from a single 0x84 frame or fetches it in 0x85 chunks requested with operation 2, writing it
     * to response and responseLen. Returns 0 at STAGE_RECVED, -530573566 for frames it cannot
     * accept or a failed send while answering a status, and -530573567 for other send failures,
     * too many retries, silence, state 4 or disconnection.
     */
    private static int readResponse(short[] command, int commandLen, short[] response, int[] responseLen) {
        final int ACTIVITY_STATUS_TIMEOUT = 5000;
        final int STAGE_TESTCOMM = 0;
        final int STAGE_NONE = 1;
        final int STAGE_SEND = 2;
        final int STAGE_RECV = 3;
        final int STAGE_RECVLEN = 4;
        final int STAGE_RECVED = 5;
        long dwLastActiveTime = SystemClock.elapsedRealtime();
        // Discards stale frames and permits so only replies to this exchange are handled.
        resetState();
        int nStage;
        // With a known key the command goes out at once using the other operation than last time;
        // otherwise status requests first learn the key's last operation.
        if (keyReceived) {
            lastOpSend2 = !lastOpSend2;
            nStage = STAGE_SEND;
        } else {
            Logger.info(TAG, "g_bGotKeyLastAPDUOP: " + keyReceived);
            resetState();
            nStage = STAGE_TESTCOMM;
        }
        int nTimeoutTimes = 0;
        boolean bCmdSend = false;
        int nDataProcessTimeout = 0;
        long dwLastRecvTime = dwLastActiveTime;
        // Extra wait added to both timeouts after the command is sent: one millisecond per element
        // of the command frame.
        long dwProtocalExtraTime = 0;
        int nCurrentOffset = 0;
        int nKeyDataLen = 0;
        // Starting 50 s in the past makes the first STAGE_TESTCOMM check send a status request at
        // once.
        long dwLastSendTime = dwLastActiveTime - 50000;
        int nRequestRespondLen = 0;
        boolean bFakeTimeout = false;
        long dwLastBusyTime = 0;
        long dwLastActiveTime2 = dwLastActiveTime;
        // Each pass may send one frame, waits up to 10 ms for data, then handles every stored
        // frame.
        while (!isDisconnected()) {
            long dwTime = SystemClock.elapsedRealtime();
            // Fails when no frame has been stored for three status timeouts: 15000 ms with no
            // extra time, or 3 * (5000 + 266) = 15798 ms right after a 266-element command frame.
            if (dwTime - dwLastRecvTime >= (ACTIVITY_STATUS_TIMEOUT + dwProtocalExtraTime) * 3) {
                Logger.info(TAG, "dwTime: " + dwTime + ", dwLastRecvTime: " + dwLastRecvTime
                        + ", dwLastSendTime" + dwLastSendTime
                        + ", dwLastBusyTime" + dwLastBusyTime
                        + "dwLastActivetime" + dwLastActiveTime + ", dwLastActivetime2:" + dwLastActiveTime2);
                return -530573567;
            }
            // While probing, a status request goes out every 1000 ms, regardless of retry count or
            // busy state.
            if (nStage == STAGE_TESTCOMM && dwTime - dwLastSendTime >= 1000) {
                Logger.info(TAG, "Log: nStage == STAGE_TESTCOMM && (dwTime-dwLastSendTime) >= 1000");
                int onCnt = buildFrame((short) 1, null, 0, sendBuf, sendBuf.length);
                if (0 != sendData(sendBuf, onCnt)) {
                    Logger.info(TAG, "Log: nStage == STAGE_TESTCOMM && (dwTime-dwLastSendTime) >= 1000 and OP_REQUEST_STATUS");
                    return -530573567;
                }
                dwLastSendTime = SystemClock.elapsedRealtime();
            } else if (nDataProcessTimeout == 0 || dwTime - dwLastBusyTime > 1500) {
                // A stale busy report is cleared on this pass and any resend waits for the next
                // one.
                if (nDataProcessTimeout != 0 && dwTime - dwLastBusyTime > 1500) {
                    nDataProcessTimeout = 0;
                } else if (bFakeTimeout || dwTime - dwLastSendTime >= ACTIVITY_STATUS_TIMEOUT + dwProtocalExtraTime) {
                    Logger.info(TAG, "Log:超时SERIAL_TIMEOUT后重发");
                    dwProtocalExtraTime = 0;
                    // Six counted sends are allowed and the seventh attempt fails; probe sends in
                    // STAGE_TESTCOMM and chunk requests are not counted.
                    if (nTimeoutTimes > 5) {
                        Logger.info("serial protocol", String.format("Send time exceed %d\r\n", 5));
                        return -530573567;
                    }
                    switch (nStage) {
                        case STAGE_NONE: {
                            Logger.error(TAG, "Log: STAGE_NONE");
                            int submitInfo = buildFrame((short) 1, null, 0, sendBuf, sendBuf.length);
                            Logger.info(TAG, "nStage==STAGE_NONE, OP_REQUEST_STATUS, " + SystemClock.elapsedRealtime());
                            if (0 != sendData(sendBuf, submitInfo))
                                return -530573567;
                            dwLastSendTime = SystemClock.elapsedRealtime();
                            nTimeoutTimes++;
                            break;
                        }
                        case STAGE_SEND: {
                            int len2;
                            // Once the command has gone out, later resends in this stage only ask
                            // for status; a mismatched operation in a status frame clears bCmdSend
                            // so the command itself is sent again.
                            if (bCmdSend) {
                                parseState = 0;
                                len2 = buildFrame((short) 1, null, 0, sendBuf, sendBuf.length);
                                Logger.error(TAG, "bCmdSend, OP_REQUEST_STATUS, " + SystemClock.elapsedRealtime());
                            } else {
                                len2 = buildFrame((short) (lastOpSend2 ? 8 : 0), command, commandLen, sendBuf, sendBuf.length);
                                dwProtocalExtraTime = len2;
                            }
                            Logger.info(TAG, "Log: STAGE_SEND," + " SerialSendData(" + (bCmdSend ? "OP_REQUEST_STATUS" : (lastOpSend2 ? "OP_SEND_APDU2" : "OP_SEND_APDU")) + ") ");
                            if (0 != sendData(sendBuf, len2)) {
                                Logger.info(TAG, "Log: STAGE_SEND, SerialSendData(" + (bCmdSend ? "OP_REQUEST_STATUS" : (lastOpSend2 ? "OP_SEND_APDU2" : "OP_SEND_APDU")) + ") != 0");
                                return -530573567;
                            }
                            bCmdSend = true;
                            dwLastSendTime = SystemClock.elapsedRealtime();
                            nTimeoutTimes++;
                            break;
                        }
                        case STAGE_RECVLEN: {
                            Logger.info(TAG, "Log: STAGE_RECVLEN");
                            // A real timeout while fetching chunks falls back to a status request
                            // in STAGE_RECV, where a new status 3 restarts the fetch from offset
                            // 0.
                            if (!bFakeTimeout) {
                                Logger.info(String.format("fetch respond time out@%d", SystemClock.elapsedRealtime()));
                                parseState = 0;
                                nStage = STAGE_RECV;
                                int fetchResponse = buildFrame((short) 1, null, 0, sendBuf, sendBuf.length);
                                Logger.error(TAG, "!bFakeTimeout, OP_REQUEST_STATUS, " + SystemClock.elapsedRealtime());
                                if (0 != sendData(sendBuf, fetchResponse)) {
                                    return -530573567;
                                }
                                dwLastSendTime = SystemClock.elapsedRealtime();
                                nTimeoutTimes++;
                            } else {
                                // Request the next chunk of the response
                                int respondLen = chunkLen(nCurrentOffset, nKeyDataLen);
                                // Kept so a 0x85 frame of another length is ignored.
                                nRequestRespondLen = respondLen;
                                // Offset then length, each big-endian 16-bit: offset 258 and
                                // length 257 give 01 02 01 01.
                                tmpBuf[0] = (short) (nCurrentOffset >> 8);
                                tmpBuf[1] = (short) (nCurrentOffset & 0xFF);
                                tmpBuf[2] = (short) (respondLen >> 8);
                                tmpBuf[3] = (short) (respondLen & 0xFF);
                                int requestRespond = buildFrame((short) 2, tmpBuf, 4, sendBuf, sendBuf.length);
                                if (0 != sendData(sendBuf, requestRespond)) {
                                    return -530573567;
                                }
                                dwLastSendTime = SystemClock.elapsedRealtime();
                            }
                            break;
                        }
                        // STAGE_RECV requests status, then waits up to 500 times 10 ms for any
                        // stored frame before counting the attempt.
                        default: {
                            Logger.info("serial protocol", String.format("nop, request status@%d\r\n", SystemClock.elapsedRealtime()));
                            parseState = 0;
                            int requestStatus = buildFrame((short) 1, null, 0, sendBuf, sendBuf.length);
                            Logger.error(TAG, "nStage==default, OP_REQUEST_STATUS, " + SystemClock.elapsedRealtime());
                            if (0 != sendData(sendBuf, requestStatus)) {
                                return -530573567;
                            }
                            dwLastSendTime = SystemClock.elapsedRealtime();
                            // The wait ends early on the first stored frame; a disconnect during
                            // it fails the exchange.
                            for (int k = 0; k < 500; k++) {
                                acquireTimed(rxAvailable);
                                if (pumpReceive() > 0) {
                                    break;
                                }
                                if (isDisconnected()) {
                                    return -530573567;
                                }
                            }
                            nTimeoutTimes++;
                            break;
                        }
                    }
                }
            }
            // Waits at most 10 ms for data, and only when no frame is already stored.
            dwLastActiveTime = SystemClock.elapsedRealtime();
            if (pumpReceive() <= 0) {
                acquireTimed(rxAvailable);
            }
            dwLastActiveTime2 = SystemClock.elapsedRealtime();
            // Cleared before frames are handled so only frames from this pass can force the next
            // send.
            bFakeTimeout = false;
            // Handles frames in arrival order until the ring is empty or the response is complete.
            while (pumpReceive() > 0) {
                popFrame(evtCode, evtTime, evtLen, recvBuf);
                short event = evtCode[0];
                // The frame's store time, not the current time, restarts the silence timeout.
                dwLastRecvTime = evtTime[0];
                int nRecvLen = evtLen[0];
                // Any frame ends the busy wait; busy reports set it again below.
                nDataProcessTimeout = 0;
                Logger.info("Event", String.format("Recv event %X, %dB, %d @%d\r\n", event, nRecvLen, dwLastRecvTime, SystemClock.elapsedRealtime()));
                // Any reply shows the link works, so probing ends.
                if (nStage == STAGE_TESTCOMM) {
                    nStage = STAGE_NONE;
                }
                switch (event) {
                    // 0x80 acknowledges the command frame; STAGE_SEND then moves on to waiting for
                    // the response.
                    case 0x80:
                        if (nStage == STAGE_SEND) {
                            nStage = STAGE_RECV;
                        }
                        Logger.debug(TAG, "SendApdu get ack");
                        break;
                    // 0x81 rejects the last frame; moving dwLastSendTime back makes the current
                    // stage send again on the next pass.
                    case 0x81:
                        Logger.debug(TAG, "get nak");
                        dwLastSendTime = SystemClock.elapsedRealtime() - ACTIVITY_STATUS_TIMEOUT;
                        bFakeTimeout = true;
                        break;
                    // 0x82 marks the key busy; in STAGE_NONE it is also answered with operation 4.
                    case 0x82:
                        if (STAGE_NONE == nStage) {
                            nDataProcessTimeout = 1;
                            int buildFrameStatusAck = buildFrame((short) 4, null, 0, sendBuf, sendBuf.length);
                            if (0 != sendData(sendBuf, buildFrameStatusAck)) {
                                return -530573566;
                            } else {
                                nStage = STAGE_NONE;
                                dwLastSendTime = SystemClock.elapsedRealtime();
                                dwLastBusyTime = dwLastRecvTime;
                            }
                        } else {
                            nDataProcessTimeout = 1;
                            dwLastBusyTime = dwLastRecvTime;
                        }
                        break;
                    // 0x83 is a 4-element status: element 0 the key state, elements 1 and 2 the
                    // big-endian response length, element 3 the last send operation the key saw; a
                    // state of 0 or a length other than 4 is refused.
                    case 0x83:
                        if (nRecvLen != 4)
                            return -530573566;
                        if (recvBuf[0] == 0)
                            return -530573566;
                        if (!keyReceived) {
                            // Learn which send operation the key saw last
                            if (recvBuf[3] != 0 && recvBuf[3] != 0xFF) {
                                // On first contact, a last operation of 8 makes this exchange use
                                // 0, and 0 or 0xFF makes it use 8, so the command differs from the
                                // key's last one; any other value is refused.
                                if (recvBuf[3] != 8)
                                    return -530573566;
                                keyReceived = true;
                                lastOpSend2 = false;
                            } else {
                                keyReceived = true;
                                lastOpSend2 = true;
                            }
                        } else if (lastOpSend2 != (recvBuf[3] == 8)) {
                            // A known key reporting the other operation than the current one gets
                            // the command sent again at once.
                            nStage = STAGE_SEND;
                            dwLastSendTime = (SystemClock.elapsedRealtime() - ACTIVITY_STATUS_TIMEOUT) + 100;
                            bFakeTimeout = true;
                            Logger.error(TAG, "OP_STATUS && g_bKeyLastAPDUOP != (s_s2RecvBufferTmp[3] == OP_SEND_APDU2), bFakeTimeOut: true");
                            bCmdSend = false;
                            break;
                        }
                        // In STAGE_NONE, state 2 is answered with operation 4 and treated as busy,
                        // while states 1, 3 and 4 move to STAGE_SEND and send the command
                        // immediately.
                        if (STAGE_NONE == nStage) {
                            if (recvBuf[0] == 2) {
                                nDataProcessTimeout = 1;
                                int setDataLen = buildFrame((short) 4, null, 0, sendBuf, sendBuf.length);
                                if (0 != sendData(sendBuf, setDataLen)) {
                                    return -530573566;
                                } else {
                                    nStage = STAGE_NONE;
                                    dwLastSendTime = SystemClock.elapsedRealtime();
                                    dwLastBusyTime = dwLastRecvTime;
                                }
                            } else if (recvBuf[0] == 1 || recvBuf[0] == 4) {
                                nStage = STAGE_SEND;
                                dwLastSendTime = SystemClock.elapsedRealtime() - ACTIVITY_STATUS_TIMEOUT;
                                bFakeTimeout = true;
                                Logger.debug(TAG, "OP_STATUS && s_s2RecvBufferTmp[0] == KEY_STATUS_RECVING, bFakeTimeOut: true");
                            } else if (recvBuf[0] == 3) {
                                nStage = STAGE_SEND;
                                dwLastSendTime = SystemClock.elapsedRealtime() - ACTIVITY_STATUS_TIMEOUT;
                                bFakeTimeout = true;
                                Logger.debug(TAG, "OP_STATUS && s_s2RecvBufferTmp[0] == KEY_STATUS_RESPOND, bFakeTimeOut: true");
                            }
                        } else if (STAGE_SEND == nStage) {
                            if (recvBuf[0] == 2) {
                                nDataProcessTimeout = 1;
                                dwLastBusyTime = dwLastRecvTime;
                            } else if (recvBuf[0] == 1 || recvBuf[0] == 4) {
                                // The command is repeated unless the key reports this exchange's
                                // operation as its last.
                                if (recvBuf[3] != (lastOpSend2 ? 8 : 0)) {
                                    nStage = STAGE_SEND;
                                    bCmdSend = false;
                                    dwLastSendTime = SystemClock.elapsedRealtime() - ACTIVITY_STATUS_TIMEOUT;
                                    bFakeTimeout = true;
                                    Logger.error(TAG, "OP_STATUS && s_s2RecvBufferTmp[3] != (g_bKeyLastAPDUOP ? OP_SEND_APDU2 : OP_SEND_APDU), bFakeTimeOut: true");
                                }
                            } else if (recvBuf[0] == 3) {
                                // State 3 means a response is ready: elements 1 and 2 give its
                                // length, 0x01 0x2C giving 300, and fetching starts at offset 0
                                // with an immediate chunk request.
                                nStage = STAGE_RECVLEN;
                                nKeyDataLen = recvBuf[1] * 256 + recvBuf[2];
                                // Lengths above recvBuf's 4096 elements are refused.
                                if (nKeyDataLen > recvBuf.length) {
                                    Logger.error(TAG, "OP_STATUS && nKeyDataLen > s_s2RecvBufferTmp.length, bFakeTimeOut: " + bFakeTimeout);
                                    return -530573566;
                                }
                                nCurrentOffset = 0;
                                dwLastSendTime = SystemClock.elapsedRealtime() - ACTIVITY_STATUS_TIMEOUT;
                                Logger.info(TAG, "OP_STATUS && s_s2RecvBufferTmp[0] == KEY_STATUS_RESPOND, bFakeTimeOut: " + bFakeTimeout);
                                bFakeTimeout = true;
                            }
                        } else if (STAGE_RECV == nStage) {
                            Logger.info(TAG, "SendApdu getSTAGE_RECV");
                            if (recvBuf[0] == 2) {
                                nDataProcessTimeout = 1;
                                dwLastBusyTime = dwLastRecvTime;
                            } else if (recvBuf[0] == 3) {
                                nStage = STAGE_RECVLEN;
                                nKeyDataLen = recvBuf[1] * 256 + recvBuf[2];
                                if (nKeyDataLen > recvBuf.length) {
                                    return -530573566;
                                }
                                nCurrentOffset = 0;
                                dwLastSendTime = SystemClock.elapsedRealtime() - ACTIVITY_STATUS_TIMEOUT;
                                bFakeTimeout = true;
                                Logger.info(TAG, "OP_STATUS && s_s2RecvBufferTmp[0] == KEY_STATUS_RESPOND, bFakeTimeOut: true");
                            } else if (recvBuf[0] == 4) {
                                // In STAGE_RECV and STAGE_RECVLEN, state 4 fails the exchange.
                                return -530573567;
                            }
                        } else if (STAGE_RECVLEN == nStage) {
                            if (recvBuf[0] == 4)
                                return -530573567;
                        }
                        break;
                    // 0x84 carries the whole response in one frame and completes the exchange once
                    // the command has reached a receive stage.
                    case 0x84:
                        if (nRecvLen < 2)
                            return -530573566;
                        if (STAGE_RECV == nStage || STAGE_RECVLEN == nStage) {
                            System.arraycopy(recvBuf, 0, response, 0, nRecvLen);
                            responseLen[0] = nRecvLen;
                            nStage = STAGE_RECVED;
                        }
                        break;
                    case 0x85:
                        if (nRecvLen <= 0)
                            return -530573566;
                        if (STAGE_RECVLEN == nStage) {
                            // A chunk of an unexpected length is dropped; the normal timeout then
                            // falls back to a status request.
                            if (nRequestRespondLen != nRecvLen) {
                                Logger.error(TAG, "OP_RESPOND && nRequestRespondLen != nRecvLen, bFakeTimeOut: " + bFakeTimeout);
                                break;
                            }
                            // Chunks are placed at their offset; a 600-element response arrives as
                            // 258, 257 and 85 elements.
                            System.arraycopy(recvBuf, 0, response, nCurrentOffset, nRecvLen);
                            nCurrentOffset += nRecvLen;
                            if (nCurrentOffset > nKeyDataLen) {
                                return -530573566;
                            } else if (nCurrentOffset == nKeyDataLen) {
                                responseLen[0] = nKeyDataLen;
                                nStage = STAGE_RECVED;
                            } else {
                                // Data is still missing, so the next chunk is requested on the
                                // next pass.
                                dwLastSendTime = SystemClock.elapsedRealtime() - ACTIVITY_STATUS_TIMEOUT;
                                bFakeTimeout = true;
                                Logger.info(TAG, "OP_RESPOND && STAGE_RECVLEN == nStage, bFakeTimeOut: true");
                            }
                        }
                        break;
                    // 0x86 during probing moves to STAGE_NONE and sends a status request at once.
                    case 0x86:
                        if (STAGE_TESTCOMM == nStage || STAGE_NONE == nStage) {
                            nStage = STAGE_NONE;
                            dwLastSendTime = SystemClock.elapsedRealtime() - ACTIVITY_STATUS_TIMEOUT;
                            bFakeTimeout = true;
                            Logger.info(TAG, "OP_VERSION && nStage == STAGE_TESTCOMM || nStage == STAGE_NONE, bFakeTimeOut: true");
                        }
                        break;
                    default:
                        break;
                }
                // Stops handling frames once complete; frames still stored are discarded by the
                // next resetState.
                if (nStage >= STAGE_RECVED)
                    break;
            }
            if (nStage >= STAGE_RECVED) {
                return 0;
            }
        }
        Logger.info(TAG, "Log: IsDisconnectOrError()");
        return -530573567;
    }

    /**
     * Removes the oldest stored frame: fheader gets its operation byte, timestamp its store time,
     * len the payload length and data the payload. Returns the stored length including the
     * operation byte, or 0 with fheader 0xFF and len 0 when the ring is empty. A payload longer
     * than data is skipped and also returns 0, though timestamp has been set.
     */
    private static int popFrame(short[] fheader, long[] timestamp, int[] len, short[] data) {
        len[0] = 0;
        fheader[0] = 0xFF;

        // Parses pending input first so the newest bytes can be returned.
        pumpReceive();
        acquireSem(bufferLock);

        int ret;

        int idx = readIdx % numofelem;
        if (writeIdx > readIdx) {
            timestamp[0] = timestamps[idx];
            ret = lengths[idx];
            if (ret - 1 > data.length) {
                readIdx++;
                bufferLock.release();
                return 0;
            }
            len[0] = ret - 1;
            if (ret > 0) {
                fheader[0] = ringData[idx * sizeofelem];
            }
            if (ret > 1) {
                System.arraycopy(ringData, idx * sizeofelem + 1, data, 0, ret - 1);
            }
            readIdx++;
            bufferLock.release();
            return ret;
        } else {
            bufferLock.release();
            return 0;
        }
    }

    /**
     * Installs the connection, given as Object and cast to BleComm, and resets the key's known
     * state and any half-parsed frame; lastCommTime 0 makes the next exchange also clear ackFlag,
     * whatever the new connect time.
     */
    public static void setComm(Object c) {
        comm = (BleComm) c;
        lastCommTime = 0;
        keyReceived = false;
        parseState = 0;
    }

    /**
     * Returns false when comm is null, so only a present link can end readResponse's loop as
     * disconnected.
     */
    private static boolean isDisconnected() {
        return comm == null ? false : comm.isDisconnected();
    }

    /**
     * Waits up to 10 ms for a permit and returns false on timeout or interrupt; callers use it
     * only as a short pause that ends early when a frame is stored.
     */
    private static boolean acquireTimed(Semaphore sem) {
        try {
            return sem.tryAcquire(10, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Size of the chunk starting at offset: chunk k holds 258 - k elements (258, 257, 256, ...),
     * so the loop sums chunk sizes up to offset and returns the next size capped by what is left.
     * Offset 515 = 258 + 257 gives chunk 2 of 256 elements, or fewer if total is smaller.
     */
    private static int chunkLen(int offset, int total) {
        int idx = 0;
        int pos = 0;
        while (pos < offset) {
            pos += 256 + 2 - idx;
            idx += 1;
        }
        return min(total - offset, 256 + 2 - idx);
    }

    /**
     * Drops everything already received: the link's own buffer, all stored frames and all pending
     * rxAvailable permits. parseState is not touched, so a half-parsed frame can still complete.
     */
    private static void resetState() {
        if (comm != null) {
            comm.clearBuffer();
        }

        acquireSem(bufferLock);

        // Marking all slots read empties the ring without clearing the arrays.
        readIdx = writeIdx;

        while (rxAvailable.tryAcquire());
        bufferLock.release();
    }

    /**
     * Blocks until a permit is taken; on interrupt the trace is printed and the method returns
     * without one.
     */
    private static void acquireSem(Semaphore sem) {
        try {
            sem.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads whatever comm has, feeds each byte through the frame parser, stores every frame whose
     * CRC checks out in the ring, then returns how many stored frames are unread. Many places call
     * it as a poll, and parseState carries partial frames across calls.
     */
    private static int pumpReceive() {
        int res = (comm != null) ? comm.read(rawBuf) : 0;
        byte[] extra = rawBuf;
        for (int i = 0; i < res; i++) {
            decoded[i + 0] = (short) ((int) extra[i + 0] & 0xff);
        }
        int i = 0;
        int n = res;
        while (i < n) {
            switch (parseState) {
                case 0:
                    // Look for the first sync byte
                    for (; i < n; i++) {
                        // State 0 skips bytes up to the first 0xFF and resumes after it in state
                        // 1.
                        if (decoded[i] == 0xff) {
                            i++;
                            parseState = 1;
                            break;
                        }
                    }
                    break;
                case 1:
                    // State 1 needs 0xAA; a repeated 0xFF counts as a new first sync byte, and
                    // anything else restarts the search.
                    if (decoded[i] == 0xAA) {
                        parseState = 2;
                    } else if (decoded[i] == 0xff) {
                        parseState = 1;
                    } else {
                        parseState = 0;
                    }
                    i++;
                    break;
                case 2:
                    // States 2 to 5 collect the length high and low bytes and then their
                    // complements.
                    header[0] = decoded[i];
                    parseState = 3;
                    i++;
                    break;
                case 3:
                    header[1] = decoded[i];
                    parseState = 4;
                    i++;
                    break;
                case 4:
                    header[2] = decoded[i];
                    parseState = 5;
                    i++;
                    break;
                case 5:
                    header[3] = decoded[i];
                    // The length is accepted only if bytes 2 and 3 are the bitwise complements of
                    // bytes 0 and 1: 00 03 needs FF FC.
                    if (header[0] == (~header[2] & 0xff) && header[1] == (~header[3] & 0xff)) {
                        frameLen = header[0] * 256 + header[1];
                        // A length below 3 cannot hold the operation byte and CRC, so the frame is
                        // dropped.
                        if (frameLen < 3) {
                            parseState = 0;
                            i++;
                            break;
                        }
                        frameLen -= 2;
                        // Bodies over 8183 elements are dropped so the length, body and CRC fit in
                        // header and the body fits one ring slot.
                        if (frameLen > 8183)
                        {
                            parseState = 0;
                            i++;
                            break;
                        }
                        frameOffset = 4;
                        parseState = 6;
                        i++;
                        break;
                    }
                    parseState = 0;
                    i++;
                    break;
                case 6:
                    // Copies as much of the body as this read holds; the rest follows in later
                    // calls.
                    int fs = min(n - i, (int)(frameLen + 4 - frameOffset));
                    System.arraycopy(decoded, i, header, (int)frameOffset, fs);
                    i = i + fs;
                    frameOffset = frameOffset + fs;
                    if (frameOffset == frameLen + 4)
                        parseState = 7;
                    break;
                case 7:
                    header[(int)(frameLen + 4)] = decoded[i];
                    parseState = 8;
                    i++;
                    break;
                case 8:
                    header[(int)(frameLen + 4 + 1)] = decoded[i];
                    i++;
                    // The CRC over length bytes, body and received CRC is 0 for an intact frame;
                    // any other frame is dropped silently.
                    if (crc16(header, 0, (int)(frameLen + 6)) == 0) {
                        long dwLen = frameLen;
                        short[] apduData = header;
                        int len = (int)dwLen;
                        int idx = writeIdx % numofelem;

                        acquireSem(bufferLock);
                        // An operation byte of 0x90 sets ackFlag, which ends sendLocalName's wait.
                        if (len > 0 && apduData[4] == 0x90) {
                            ackFlag = true;
                        }

                        long timestamp = SystemClock.elapsedRealtime();
                        timestamps[idx] = timestamp;
                        lengths[idx] = len;
                        System.arraycopy(apduData, 4, ringData, idx * sizeofelem, len);
                        writeIdx++;
                        // When the ring is full, the oldest unread frame is overwritten and
                        // skipped.
                        if (writeIdx - readIdx >= numofelem) {
                            readIdx++;
                        }
                        bufferLock.release();
                        // One permit per stored frame wakes any acquireTimed wait.
                        rxAvailable.release();
                    }
                    // After the second CRC byte the parser looks for the next frame whether or not
                    // this one was stored.
                    parseState = 0;
                    break;
                default:
                    i++;
                    parseState = 0;
                    break;
            }
        }
        // Counted under the lock because popFrame and resetState move readIdx.
        acquireSem(bufferLock);
        int result = writeIdx - readIdx;
        bufferLock.release();
        return result;
    }

    /**
     * Sends the Bluetooth adapter name to the key in a fixed 41-element frame with operation 0x10
     * and waits for a 0x90 acknowledgement. Returns ackFlag, or false when there is no adapter or
     * a send fails.
     */
    private static boolean sendLocalName() {
        if (BleConnection.adapter == null) {
            Logger.error("no bluetoothAdapter, can not get bluetooth name");
            return false;
        }

        String sLocalName = BleConnection.adapter.getName();
        Logger.info(TAG, "sendLocalName: " + sLocalName);
        byte[] localNameData;
        try {
            // The name is encoded as GBK, or with the platform default charset if GBK is
            // unavailable.
            localNameData = sLocalName.getBytes("gbk");
        } catch (UnsupportedEncodingException e) {
            localNameData = sLocalName.getBytes();
            e.printStackTrace();
        }
        // 7 header bytes, up to 32 name bytes, 2 checksum bytes
        short[] nameApdu = new short[7 + 32 + 2];
        short[] nameArrayTemp = new short[localNameData.length];
        // Sync bytes, length 0x0023 = 35 (operation, 32 name bytes, 2 CRC bytes), its complement
        // FF DC, and operation 0x10.
        short[] preData = new short[] { 0xff, 0xaa, 0x00, 0x23, 0xff, 0xdc, 0x10 };
        System.arraycopy(preData, 0, nameApdu, 0, preData.length);
        for (int i = 0; i < nameArrayTemp.length; i++) {
            nameArrayTemp[i] = (short) ((int) localNameData[i] & 0xff);
        }
        // Names are cut to 32 bytes; shorter ones are followed by zeros because the new array
        // starts zeroed.
        System.arraycopy(nameArrayTemp, 0, nameApdu, 7,
                nameArrayTemp.length > 32 ? 32 : nameArrayTemp.length);
        // 7 + 1 + 33 = 41, the whole nameApdu array.
        int nameApduLen = preData.length + 1 + 33;
        // CRC over 37 elements from index 2, the 4 length bytes, the operation and the 32 name
        // bytes, the same layout buildFrame checksums.
        int crc = crc16(nameApdu, 2, nameApduLen - 2 - 2);
        nameApdu[nameApduLen - 2] = (short) (crc >> 8);
        nameApdu[nameApduLen - 1] = (short) ((crc & 0xffff) & 0xff);
        // Up to three sends, each followed by 600 polls 5 ms apart, about 3 seconds, waiting for
        // the acknowledgement.
        for (int i = 0; i < 3; i++) {
            if (sendData(nameApdu, nameApduLen) != 0) {
                Logger.info(TAG, "sendNameApdu failed");
                return false;
            }
            for (int j = 0; j < 3000; j+=5) {
                pumpReceive();
                if (ackFlag) {
                    Logger.info(TAG, "sendNameApdu get ack, i:" + i + ", j: " + j);
                    break;
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            pumpReceive();
            if (ackFlag) {
                Logger.info(TAG, "sendNameApdu get ack, i:" + i);
                break;
            }
        }
        // A final poll catches an acknowledgement that arrived after the last wait.
        pumpReceive();
        return ackFlag;
    }
}
