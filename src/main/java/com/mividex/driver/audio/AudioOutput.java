/*
 * Plays 16-bit PCM through an AudioTrack fed by a background work thread, and can run a second
 * thread that writes a fixed square-wave tone to another track while the headset mic is reported
 * on. start sets the mode bits, rebuilds the track and launches the threads. submitSamples then
 * drops one block at a time into a single pending slot guarded by bufferSemaphore, and the work
 * thread takes it and passes it to playSamples. stop2 clears the run flags, waits for both threads
 * to report exit and releases the tracks. All state is static, so every caller shares one player.
 */
package com.mividex.driver.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.mividex.driver.util.Logger;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class AudioOutput {
	// Audio mode

	private static final int AUDIO_SEND_MODE_INVALID = 0;
	/**
	 * Mode bit that makes resetPlayback start the tone-sending thread.
	 */
	private static final int AUDIO_SEND_MODE_INITIATIVE = 2;
	/**
	 * Mode bit for background play: a track of twice the minimum size that is stopped and replayed
	 * for each block, then padded with silence.
	 */
	private static final int AUDIO_SEND_MODE_BACK_PLAY = 4;

	private final static String TAG = AudioOutput.class.getSimpleName();

	private static final void debug(String msg) {
		Logger.debug(TAG, msg);
	}

	private static int mode = AUDIO_SEND_MODE_INVALID; // 播放器模式（播放、后台、主动发声）
	private static int requestedMode = AUDIO_SEND_MODE_INVALID; // 可请求的模式
	public static AudioTrack track = null;
	public static AudioTrack backgroundTrack = null;
	private static int sampleRate = 44100;
	private static int channelConfig;
	private static int audioFormat;
	private static int minBufferSize;
	private static int bufferSize;
	private static boolean unusedFlag = false;
	private static boolean writing = false;

	private static short[] silence = null;

	/**
	 * Only records the wish. At the next playSamples call the BACK_PLAY bit of mode follows it and
	 * the track is rebuilt; the INITIATIVE bit here is never copied into mode.
	 */
	public static void setMode(int mode) {
		requestedMode = mode;
	}

	/**
	 * Runs on the work thread while it holds bufferSemaphore and writes length shorts from
	 * samples; does nothing when no track exists.
	 */
	public static void playSamples(short[] samples, int length) {
		boolean failed = false;

		if (track != null) {
			// Rebuild only when the BACK_PLAY bit changed, because createTrack picks a different
			// buffer size for each setting.
			if ((requestedMode & AUDIO_SEND_MODE_BACK_PLAY) != (mode & AUDIO_SEND_MODE_BACK_PLAY)) {
				mode &= ~AUDIO_SEND_MODE_BACK_PLAY;
				mode |= requestedMode & AUDIO_SEND_MODE_BACK_PLAY;
				try {
					track.pause();
					track.flush();
					track.stop();
					track.release();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				try {
					debug("Change Output mode");
					if (createTrack(mode)) {
						track.play();
					} else
						failed = true;
				} catch (Exception e) {
					e.printStackTrace();
					failed = true;
				}
			}

			if (!failed) {
				try {
					// In background mode the track is stopped and then played again for every
					// block; otherwise play is simply called on the existing track.
					if ((mode & AUDIO_SEND_MODE_BACK_PLAY) != 0) {
						try {
							track.stop();
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}

					// markPos is only logged: stereo data is interleaved, so 4410 shorts are 2205
					// frames.
					int markPos = isMono() ? length : length / 2;
					debug("HeadPosition " + track.getPlaybackHeadPosition() + " MarkPos " + markPos);
					track.play();
				} catch (Exception e) {
					e.printStackTrace();
					failed = true;
				}
			}

			// Recovery after a failed rebuild or play: wait 100 ms, drop the track and build a new
			// one directly with the last bufferSize, without createTrack's shrinking retries.
			if (failed && playing) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				try {
					track.pause();
					track.flush();
					track.stop();
					track.release();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				try {
					debug("Try restart  mAudioTrack");
					track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat,
							bufferSize, AudioTrack.MODE_STREAM);
					int markPos = isMono() ? length : length / 2;
					debug("HeadPosition " + track.getPlaybackHeadPosition() + " MarkPos " + markPos);
					track.play();
					failed = false;
				} catch (Exception e) {
					e.printStackTrace();
					failed = true;
				}
			}

			if (!failed) {
				// Head position before this block, used below to tell whether playback has moved.
				int playpos = 0;
				try {
					playpos = track.getPlaybackHeadPosition();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				int offset = 0;
				while (playing && offset < length) {
					int remainlen = length - offset;
					// bufferSize is in bytes, so bufferSize / 2 is the number of 16-bit shorts
					// that fill the track buffer, and each write is capped at that; e.g. 306936
					// bytes gives chunks of at most 153468 shorts. A write result of zero or an
					// error code ends the block early.
					int curlen = remainlen > bufferSize / 2 ? bufferSize / 2 : remainlen;
					int nResult = track.write(samples, offset, curlen);
					if (nResult <= 0) {
						debug("AudioTrack.write error " + nResult);
						break;
					}
					offset += nResult;
				}

				debug("CurPosition " + track.getPlaybackHeadPosition());
				int i = 0;
				// In background mode, append minBufferSize / 2 shorts of silence per pass until
				// the head moves past playpos. At most five passes without movement are counted;
				// movement or an exception ends the loop through the final break.
				while (playing && (mode & AUDIO_SEND_MODE_BACK_PLAY) != 0 && i < 5) {
					int writeLen = minBufferSize / 2;
					try {
						int nRet = track.write(silence, 0, writeLen);
						if (nRet <= 0) {
							debug("AudioTrack.write error@2 " + nRet);
							break;
						}
						int pos = track.getPlaybackHeadPosition();
						if (pos <= playpos) {
							i++;
							continue;
						}
						debug("CurPosition2 " + pos);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}

				try {
					// In normal mode the track is stopped after each block; a stream-mode stop
					// lets the data already written finish playing.
					if ((mode & AUDIO_SEND_MODE_BACK_PLAY) == 0) {
						track.stop();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Both the older and the newer mono constant are accepted, since config is passed through from
	 * start unchanged.
	 */
	public static boolean isMono() {
		return channelConfig == AudioFormat.CHANNEL_CONFIGURATION_MONO
				|| channelConfig == AudioFormat.CHANNEL_OUT_MONO;
	}

	/**
	 * Called by start with the class lock held. Returns false if getMinBufferSize rejects the rate
	 * and config or if createTrack fails; holding the semaphore keeps the work thread from writing
	 * while the track is replaced.
	 */
	private static boolean resetPlayback(int rate, int config) {
		boolean success = false;

		bufferSemaphore.acquireUninterruptibly();
		if (track != null) {
			try {
				track.stop();
				track.release();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			track = null;
		}
		sampleRate = rate;
		channelConfig = config;
		audioFormat = AudioFormat.ENCODING_PCM_16BIT;

		// Result is in bytes; a negative value is the platform's error code for unsupported
		// parameters.
		minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
		if (minBufferSize < 0) {
			bufferSemaphore.release();
			return false;
		}

		success = createTrack(AudioOutput.mode);
		bufferSemaphore.release();
		// Each is marked exited up front unless its thread is running, so stop2 does not wait on a
		// thread that is not started here; a thread that is started clears its flag.
		sendThreadExited = !sendThreadRunning;
		workThreadExited = !workThreadRunning;
		if (success) {
			// Threads that are already running are reused, so a repeated start only rebuilds the
			// track.
			if (!workThreadRunning) {
				playing = true;
				workThreadExited = false;
				workThread = new Thread(new WorkThreadTask(), "WorkThread");
				workThread.setPriority(Thread.NORM_PRIORITY + 3);
				workThread.start();
			}

			if ((AudioOutput.mode & AUDIO_SEND_MODE_INITIATIVE) != 0
					&& !sendThreadRunning) {
				sending = true;
				sendThreadExited = false;
				sendThread = new Thread(new SendThreadTask(),
						"SendAudioThread");
				sendThread.setPriority(Thread.NORM_PRIORITY + 1);
				sendThread.start();
			}

			// wait up to 3 seconds for the threads to come up
			int cnt = 0;
			// Exits early once the work thread, and the send thread when INITIATIVE is set, have
			// flagged themselves running; a timeout does not change the returned result.
			while (cnt < 300
					&& (!workThreadRunning || !sendThreadRunning && (AudioOutput.mode & AUDIO_SEND_MODE_INITIATIVE) != 0)) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				cnt++;
			}
		}

		return success;
	}

	public static synchronized boolean start(int mode, int rate, int config) {
		AudioOutput.mode = mode;
		return resetPlayback(rate, config);
	}

	/**
	 * Waits at most 50 ms so the work thread can recheck playing; an interrupt counts as failure.
	 */
	public static boolean tryAcquireLock(Semaphore sem) {
		boolean success = false;
		try {
			success = sem.tryAcquire(50, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			success = false;
			e.printStackTrace();
		}
		return success;
	}

	public static int getSampleRate() {
		return sampleRate;
	}

	public static void releaseLock(Semaphore lock) {
		lock.release();
	}

	/**
	 * One permit. It is held by resetPlayback while the track is rebuilt, by submitSamples while
	 * the slot is filled, and by the work thread across the whole playSamples call.
	 */
	private static final Semaphore bufferSemaphore = new Semaphore(1);
	/**
	 * Single slot: a block submitted before the work thread took the previous one replaces it, and
	 * the array is stored by reference.
	 */
	private static short[] pendingSamples = null;
	/**
	 * Zero means the slot is empty.
	 */
	private static int pendingLength = 0;

	/**
	 * Synchronized on the class, so it also waits while start or stop2 are running.
	 */
	public static synchronized void submitSamples(short[] samples, int length) {
		try {
			bufferSemaphore.acquire();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		pendingSamples = samples;
		pendingLength = length;
		bufferSemaphore.release();
	}

	/**
	 * Run flags polled by the two threads; stop2 clears them.
	 */
	static boolean playing = false;
	static boolean sending = false;
	/**
	 * Exit flags that stop2 waits on; each thread sets its own when run ends.
	 */
	static boolean sendThreadExited = false;
	static boolean workThreadExited = false;
	static boolean sendThreadRunning = false;
	static boolean workThreadRunning = false;

	/**
	 * Peak value of the tone; read once, when the send thread builds its buffer.
	 */
	public static short amplitude = 0;

	private static Thread sendThread = null;
	private static Thread workThread = null;

	private static final class WorkThreadTask implements Runnable {
		@Override
		public final void run() {
			// Set first so the wait loop in resetPlayback sees the thread come up.
			workThreadRunning = true;
			try {
				// Sized in shorts from the byte count minBufferSize, matching the padding writes
				// in playSamples.
				silence = new short[minBufferSize / 2];
				for (int i = 0; i < minBufferSize / 2; ++i) {
					silence[i] = 0;
				}
				debug("WorkThreadstart");
				while (playing) {
					// Taking the semaphore before reading the slot keeps pendingSamples and
					// pendingLength consistent; setting pendingLength to zero marks the slot
					// consumed.
					if (tryAcquireLock(bufferSemaphore)) {
						if (pendingLength != 0) {
							short[] samples = pendingSamples;
							int length = pendingLength;
							pendingLength = 0;
							writing = true;
							try {
								playSamples(samples, length);
							} finally {
								writing = false;
								releaseLock(bufferSemaphore);
							}
						} else {
							releaseLock(bufferSemaphore);
							try {
								Thread.sleep(2);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
				track.pause();
				track.flush();
				track.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			debug("WorkThreadExit");
			workThreadRunning = false;
			workThreadExited = true;
		}
	}

	/**
	 * Picks a size in bytes and shrinks it until a track can be built. Background mode uses 2 ×
	 * minBufferSize; otherwise it is 75 × 4096 = 307200 bytes mono or 150 × 4096 = 614400 stereo,
	 * about 3.5 s each at 44100 Hz.
	 */
	private static boolean createTrack(int mode) {
		int bs = (mode & AUDIO_SEND_MODE_BACK_PLAY) != 0 ? minBufferSize * 2
				: isMono() ? 75 * 4096 : 150 * 4096;
		// Round down to a multiple of minBufferSize, never below it; e.g. a minimum of 3528 turns
		// 307200 into 87 × 3528 = 306936.
		bs = bs / minBufferSize * minBufferSize;
		bufferSize = bs > minBufferSize ? bs : minBufferSize;
		boolean success = false;
		do {
			debug("尝试设置放音缓存为：" + bufferSize);
			try {
				track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
						channelConfig, audioFormat, bufferSize,
						AudioTrack.MODE_STREAM);
				track.stop();
				success = true;
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Stop after success or after a failure at the smallest size. Otherwise halve and
			// round again: 306936 → 153468 → 43 × 3528 = 151704.
			if (success || bufferSize == minBufferSize)
				break;
			int size = bufferSize / 2;
			size = size / minBufferSize * minBufferSize;
			bufferSize = size > minBufferSize ? size : minBufferSize;
		} while (!success);
		if (success)
			debug("设置放音缓存为：" + bufferSize);
		else
			debug("创建AudioTrack失败!");
		return success;
	}

	private static final class SendThreadTask implements Runnable {
		@Override
		public final void run() {
			sendThreadRunning = true;
			try {
				// The pattern is written four shorts per pass, so i can overshoot minBufferSize by
				// up to three; the eight spare entries keep those writes in range.
				short[] sen = new short[minBufferSize + 8];
				debug("Bg AudioSendThreadStart");
				backgroundTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
						sampleRate, channelConfig, audioFormat, minBufferSize,
						AudioTrack.MODE_STREAM);

				// Square wave with a period of four samples; mono at 44100 Hz gives 11025 Hz.
				for (int i = 0; i < minBufferSize;) {
					sen[i++] = amplitude;
					sen[i++] = amplitude;
					sen[i++] = (short) -amplitude;
					sen[i++] = (short) -amplitude;
				}

				backgroundTrack.play();

				while (sending) {
					// The tone is written only while AudioDriver reports the headset mic on;
					// otherwise the thread idles in 50 ms steps. A failed write backs off 2 ms.
					boolean isHeadsetMicOn = AudioDriver.isHeadsetMicOn();
					if (isHeadsetMicOn) {
						int nRet = backgroundTrack.write(sen, 0,
								minBufferSize);
						if (nRet <= 0) {
							try {
								Thread.sleep(2);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} else {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
				}
				backgroundTrack.pause();
				backgroundTrack.flush();
				backgroundTrack.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			debug("Bg AudioSendThreadExit");
			sendThreadRunning = false;
			sendThreadExited = true;
		}
	}

	/**
	 * Both tracks are paused, flushed and stopped before the wait. It waits up to 300 × 10 ms (3
	 * s) for both exit flags, then releases and drops the tracks whether or not the threads
	 * finished.
	 */
	public static synchronized void stop2() {
		playing = false;
		sending = false;
		if (track != null) {
			try {
				track.pause();
				track.flush();
				track.stop();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		if (backgroundTrack != null) {
			try {
				backgroundTrack.pause();
				backgroundTrack.flush();
				backgroundTrack.stop();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		int count = 0;
		while (count < 300 && !(sendThreadExited && workThreadExited)) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			count++;
		}
		if (track != null) {
			try {
				track.release();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		if (backgroundTrack != null) {
			try {
				backgroundTrack.release();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		track = null;
		backgroundTrack = null;
	}
}
