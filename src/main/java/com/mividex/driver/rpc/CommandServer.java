/*
 * Runs a loopback TCP command server. run() starts one CommandDispatcher thread and a
 * DeviceInfoResponder, then hands each accepted connection to a ClientHandler on a cached pool.
 * Handlers read length-prefixed frames and answer record calls inline. For RPC and proxy frames
 * they copy the request into the shared cmdBuffer/cmdLen and advance the volatile state. The
 * dispatcher waits for state 2, writes the result into the shared respBuffer/respLen and sets
 * state 4, and clients then collect it with one-byte control frames.
 */
package com.mividex.driver.rpc;

import android.os.SystemClock;

import com.mividex.driver.util.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CommandServer extends Thread {
	private static final String TAG = CommandServer.class.getSimpleName();
	public static final int PORT = 4567;
	private int port = PORT;
	private ServerSocket serverSocket = null;
	private ExecutorService executor = null;
	private boolean stopped = false;
	/**
	 * Handoff flag between handler threads and the dispatcher; because it is volatile, writing it
	 * after filling cmdBuffer and cmdLen makes those writes visible to the thread that reads it
	 * next.
	 */
	private volatile int state = 0; // 0:空闲 1:收完命令 2:分发命令 3:命令会处理完 4:返回命令结果
	/**
	 * Command byte of the last accepted RPC frame; a frame repeating it is dropped, and status
	 * replies echo it. It starts at 127, so a first command 127 is ignored.
	 */
	private volatile byte lastCmd = 127;
	public int cmdLen = 0;
	public int respLen = 0;
	/**
	 * Shared by every ClientHandler and the dispatcher: bytes 0-3 hold a big-endian length and the
	 * body starts at offset 4, so only one request can be in flight.
	 */
	public byte[] cmdBuffer = new byte[0x19000];
	public byte[] respBuffer = new byte[0x19000];
	private List<Socket> clients = new ArrayList<Socket>();
	private DeviceInfoResponder discoveryThread = null;
	
	public static long elapsedRealtime() {
		return SystemClock.elapsedRealtime();
	}
	
	/**
	 * Bitwise CRC-16 with polynomial 0x8005 and initial value 0, taking each byte MSB first; the
	 * data bit is XORed in at the low end after each shift. Incoming RPC frames are accepted only
	 * when this returns 0 over body plus trailing CRC.
	 */
	public short crc16(byte[] data, int offset, int length) {
		short crc = 0;
		while (length-- > 0) {
			byte b = data[offset];
			for (short i = (short) 0x80; i != 0; i >>= 1) {
				short tc = (short) (crc & (short) 0x8000);
				crc <<= 1;
				if (tc != 0)
					crc ^= 0x8005;
				if ((b & i) != 0)
					crc ^= 0x8005;
			}
			offset++;
		}
		return crc;
	}
	
	/**
	 * Cipher hooks installed through setCipher; every method returns an int status and reports
	 * output lengths through a one-element int array.
	 */
	public interface CipherCallback {
	    public static final int STATUS_CODE_A = 0x010001;
	    
	    public static final int STATUS_CODE_B = 0x010000;
	    
	    public static final int STATUS_CODE_C = 0x010002;
	    
	    public static final int STATUS_CODE_D = 0x010003;
	    
	    public static final int STATUS_CODE_E = 0x010004;
	    
	    public int getLength(final byte[] outData, final int[] outDataLen);
	    
		public int open(final int format, final byte[] cipherKey, final int[] cipherKeyLen);
	    
	    public int sign(final byte[] inData, final int inDataLen, final byte[] outData, final int[] outDataLen);
	    
	    public int encrypt(final byte[] inData, final int inDataLen, final byte[] outData, final int[] outDataLen);
	    
	    public int decrypt(final byte[] inData, final int inDataLen, final byte[] outData, final int[] outDataLen);
	}
	
	public void setPort(int port) {
		this.port = port;
	}
	
	/**
	 * Stores the callback in a static field of RpcCommands, so it applies to every CommandServer
	 * instance and replaces any earlier one.
	 */
	public void setCipher(CipherCallback callback) {
		RpcCommands.transport = callback;
	}
	
	public int getServerState() {
		return state;
	}

	public void setState(int newState) {
		state = newState;
	}	
	
	/**
	 * Overloads Thread's static sleep with an int argument; an interrupt is printed and swallowed,
	 * so callers keep looping.
	 */
	public void sleep(int millis){
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Single consumer of the shared buffers: polls every 5 ms until a handler sets state 2, marks
	 * it 3 while running, then leaves a framed response in respBuffer and sets 4.
	 */
	private class CommandDispatcher implements Runnable {
		private static final String logTag = "BluetoothChatService";

		@Override
		public void run() {
			long startTime = 0;
			int RespCommandlen[] = new int[1];
			try {
				while (!stopped) {
					if (getServerState() != 2) {
						sleep(5);
						continue;
					}
					setState(3);
					startTime = elapsedRealtime();
					// The request body starts at cmdBuffer[4]; the reply body is written from
					// respBuffer[4], and its length comes back in RespCommandlen[0].
					int errorCode = RecordCommands.handleRecordCommand(cmdBuffer, 4, cmdLen, respBuffer, 4, RespCommandlen);
					if (errorCode == 0) {
						// Example: a 10-byte reply gives respLen 14; the header holds 10, and the
						// CRC goes to respBuffer[14] (high byte) and [15] (low byte), outside
						// respLen.
						respLen = RespCommandlen[0] + 4;
						byte[] crcBuf = new byte[2];
						ByteUtils.writeIntBe(respBuffer, 0, RespCommandlen[0]);
						ByteUtils.writeShortLe(crcBuf, 0, crc16(respBuffer, 4, respLen - 4));
						respBuffer[respLen] = crcBuf[1];
						respBuffer[respLen + 1] = crcBuf[0];
						Logger.info(logTag,
								String.format("cmd respond@%dms@%d", elapsedRealtime() - startTime, elapsedRealtime()));

						setState(4);
					}else {
						Logger.debug(logTag, "Dispatch failed!");						
						// On failure the response is an empty frame with a zero header and respLen
						// 4, still with state 4 so pollers see completion.
						ByteUtils.writeIntBe(respBuffer, 0, 0);
						respLen = 4;						
						setState(4);
					}
					Thread.sleep(1);
				}
			} catch (Exception e) {
					e.printStackTrace();
			}
		}
	}
	
	/**
	 * Per-connection reader. A frame is a 4-byte big-endian length followed by that many bytes.
	 * The first body byte selects the kind: 0x20 is a record call, below 0x20 is RPC, and other
	 * values are proxy. A 1-byte body is a control command.
	 */
	public class ClientHandler implements Runnable {
		private Socket socket;
		private String remoteInfo = "";
		private int readLen = 0;
		private int recvIndex = 0;
		private int pktLen = 0;
		private int sleepCount = 0;
		
		private DataInputStream in = null;
		private DataOutputStream out = null;
		private byte[] recvBuffer = new byte[0x19000];
		private byte[] replyBuffer = new byte[0x19000];
		
		public ClientHandler(Socket socket) {
			this.socket = socket;
			try {
				this.socket.setTcpNoDelay(true);
			} catch (SocketException e1) {
				Logger.debug(TAG, "setTcpNoDelay exception");
			}
			try {
				in = new DataInputStream(socket.getInputStream());
				out = new DataOutputStream(socket.getOutputStream());
				remoteInfo = "Service " + "连接服务器用户（user）:"
						+ this.socket.getInetAddress() + ":"
						+ this.socket.getPort();
				Logger.debug(TAG, remoteInfo);
			} catch (IOException e) {
				Logger.debug(TAG, "Service异常" + e.toString());
				e.printStackTrace();
			}
		}		
		
		@Override
		public void run() {
			try {
				int rCount = 0;
				while (true) {
					if (!socket.isConnected()) {
						try {
							if (socket != null) {
								in.close();
								out.close();//发给对方一个数据，对方会知道
								socket.close();
								socket = null;
								Logger.debug(TAG, "关闭Socket@2");
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						break;
					}
					
					// Polls available(): each empty poll sleeps 10 ms, and after more than 10000
					// in a row (roughly 100 s of silence) the connection is closed.
					if ((readLen = in.available()) <= 0) {
						sleepCount ++;
						Thread.sleep(10);
						if (sleepCount > 10000) {
							try {
								if (socket != null) {
									in.close();
									out.close();//发给对方一个数据，对方会知道
									socket.close();
									socket = null;
									Logger.debug(TAG, "关闭Socket@1");
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
							break;
						}
						continue;
					}
					
					sleepCount = 0;
					// Reads only the header bytes first, then only what remains of the body, so
					// one read never spans two frames.
					if(recvIndex < 4) {
						readLen = 4 - recvIndex;
					}else {
						readLen = 4 + pktLen - recvIndex;
					}
					
					try {
						rCount = in.read(recvBuffer, recvIndex, readLen);
					} catch (IOException e) {
						e.printStackTrace();
						Logger.debug(TAG, "read exception:index " + recvIndex + " len " + readLen);
						break;
					}
					if(rCount < 0) {
						Logger.debug(TAG, "read:return -1");
						break;
					}else if (readLen != rCount) {
						Logger.debug(TAG, "Warnning::read " + readLen + " actual read " + rCount);
					}
					
					readLen = rCount;
					recvIndex += readLen;
					
					// True only on the read that completes the 4-byte header, so pktLen is parsed
					// once per frame.
					if((recvIndex - readLen < 4) && (recvIndex >= 4)) {
						pktLen = ByteUtils.readIntBe(recvBuffer, 0);
						// A length above recvBuffer.length - 4 could not fit and ends the
						// connection; a length above 0x1000 is only logged.
						if((pktLen < 0)||(pktLen > (recvBuffer.length - 4))) {
							Logger.debug(TAG, "Recv pkt len error " + pktLen);
							break;
						}
						if(pktLen <= 0 || pktLen > 0x1000) {
							Logger.debug(TAG, "Warnning::Recv pkt len" + pktLen);
						}
					}
					
					// Record calls bypass the shared buffers and are answered on this thread. The
					// body after the 0x20 byte goes to the handler, and the reply is framed as
					// [length = reply + 2][reply][CRC high, low].
					if((recvIndex >= (4 + pktLen))&&(pktLen > 1)&&(recvBuffer[4] == 0x20)) {//Record calling Function
						int[] RespCommandlen = new int[1];
						if (RecordCommands.handleRecordCommand(recvBuffer, 5, pktLen - 1, replyBuffer, 4, RespCommandlen) == 0) {
							byte[] crcBuf = new byte[2];		
							ByteUtils.writeShortLe(crcBuf, 0, crc16(replyBuffer, 4, RespCommandlen[0]));
							replyBuffer[RespCommandlen[0]+4] = crcBuf[1];
							replyBuffer[RespCommandlen[0]+4+1] = crcBuf[0];
							
							ByteUtils.writeIntBe(replyBuffer, 0, (RespCommandlen[0]+2));
							out.write(replyBuffer, 0, (RespCommandlen[0]+4+2));
						}						
						recvIndex = 0;
						continue;
					}else if((recvIndex >= (4 + pktLen))&&(pktLen > 1)&&(recvBuffer[4] < 0x20)){//RPC CMD
						if (lastCmd == recvBuffer[4]) {
							Logger.debug(TAG, "cmd no not change, ignore cmd");
							recvIndex = 0;
							continue;
						}

						if (crc16(recvBuffer, 4, pktLen) != 0) {
							Logger.debug(TAG, "cmd crc error, ignore cmd");
							recvIndex = 0;
							continue;
						}

						// Drops the two CRC bytes. Example: pktLen 10 (command, 7 payload, CRC)
						// becomes 8. Eleven bytes from recvBuffer[1] are copied, the header is
						// rewritten to 7, cmdBuffer[4..10] holds the payload, and cmdLen is 11.
						pktLen -= 2;
						lastCmd = recvBuffer[4];
						long millis = System.currentTimeMillis();
						System.arraycopy(recvBuffer, 1, cmdBuffer, 0, pktLen+4-1);
						ByteUtils.writeIntBe(cmdBuffer, 0, pktLen - 1);
						cmdLen = pktLen + 4 - 1;

						recvIndex = 0;
						setState(2);
						continue;
					}else if((recvIndex >= (4 + pktLen))&&(pktLen > 1)) {//Proxy CMD
						// Proxy frames are taken only in state 0; run() starts in state 1, so a
						// control byte 0x90 must reset it first. The whole frame, header included,
						// is copied and state becomes 1.
						if(getServerState() > 0) {
							recvIndex = 0;
							continue;
						}	
						long millis = System.currentTimeMillis();
						System.arraycopy(recvBuffer, 0, cmdBuffer, 0, pktLen+4);
						
						cmdLen = pktLen + 4;

						recvIndex = 0;
						setState(1);
						continue;
					}else if((recvIndex >= (4 + pktLen))&&(pktLen == 1)) { //Common CMD
						int subCmd = recvBuffer[4]&0xFF;
						int curState = getServerState();
						recvIndex = 0;
						
						if(subCmd == 127){//心跳包
							Logger.debug(TAG, "Recv heart pkt@" + System.currentTimeMillis());
							continue;
						}
						
						// Status query: replies [length 2][lastCmd][state]; 130 also takes this
						// path until the dispatcher has reached state 4.
						if((subCmd == 128) || ((subCmd == 130)&&(curState != 4))){
							byte[] replylen = new byte[6];
							replylen[4] = lastCmd;
							if(curState > 127) {
								replylen[5] = (byte)(curState - 256);
							} else {
								replylen[5] = (byte)curState;
							}
							
							ByteUtils.writeIntBe(replylen, 0, 2);
							out.write(replylen,0,6);
							continue;
						}
						
						// Sends the header and respLen bytes of respBuffer, which is the reply
						// body without the two CRC bytes that follow it.
						if(subCmd == 129) { //Get reply
							ByteUtils.writeIntBe(respBuffer, 0, respLen - 4);
							out.write(respBuffer,0,respLen);
							continue;
						}else if(subCmd == 130) {//set reply flag
							// Appends lastCmd and state after the CRC bytes. Example: respLen 14
							// puts them at 16 and 17, sets the header to 14 and sends 18 bytes.
							respBuffer[respLen + 2] = lastCmd;
							if(curState > 127) {
								respBuffer[respLen + 3] = (byte)(curState - 256);
							} else {
								respBuffer[respLen + 3] = (byte)curState;
							}
							
							ByteUtils.writeIntBe(respBuffer, 0, respLen);
							out.write(respBuffer, 0, respLen + 4);
							continue;
						}
						
						// 0x90-0x9F force the state to the low nibble: 0x90 sets 0 (idle) and 0x92
						// sets 2, which makes the dispatcher run whatever is in cmdBuffer.
						if((subCmd >= 0x90) && (subCmd < 0xA0)) {
							setState(subCmd & 0x0F);
						}
						continue;
					}
					
					continue;
				}

			} catch (Exception e) {
				Logger.debug(TAG, "server 读取数据异常"+ e.toString());
				e.printStackTrace();
			}finally {
				// Runs on every exit; the explicit close paths above null socket, so they skip
				// this block.
				try {					
					if (socket != null) {
						in.close();
						out.close();//发给对方一个数据，对方会知道
						socket.close();
						Logger.debug(TAG, "关闭Socket@3");
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Stops everything run() started: closing the server socket unblocks accept(), closing clients
	 * makes handler reads fail, and stopped ends the dispatcher loop.
	 */
	@Override
	public void interrupt() {
		super.interrupt();
		if (null != serverSocket) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		for(Socket client : clients) {
			try {
				client.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		stopped = true;
		if (executor != null) {
			executor.shutdown();
		}
		if (discoveryThread != null) {
		    discoveryThread.interrupt();
		}
	}

	@Override
	public void run() {
		try {
			// Binds on loopback only with a backlog of 50, so only local processes can connect.
			serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
			executor = Executors.newCachedThreadPool();
			Logger.debug(TAG, "Server Start...");
			new Thread(new CommandDispatcher()).start();

			discoveryThread = new DeviceInfoResponder();
			discoveryThread.start();

			// Starting in state 1 means proxy frames are refused until a client resets the state.
			setState(1);
			while (!isInterrupted()) {
				Socket socket = serverSocket.accept();
				clients.add(socket);
				Logger.debug(TAG, "有东西连接Server");
				executor.execute(new ClientHandler(socket));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
