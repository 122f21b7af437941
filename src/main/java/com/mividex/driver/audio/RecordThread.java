/*
 * Runs a capture loop on its own thread: it opens an AudioRecorder, reads into a ring of 32 short
 * buffers and hands each filled buffer to the Listener. Start the thread, call awaitStart to wait
 * until setup is done, and end it with requestStop or stopAndWait. A run that gives up marks audio
 * unavailable through Native.AudioSetAvailable(0).
 */
package com.mividex.driver.audio;

import com.mividex.driver.Native;
import com.mividex.driver.util.Logger;

public class RecordThread extends Thread
{
	private final static String TAG = RecordThread.class.getSimpleName();
	
	/**
	 * Ring depth: a buffer passed to onData is refilled 32 reads later, so a listener that keeps
	 * the data must copy it.
	 */
	private final static int  AUDIO_CIRCULATE_DEPTH = 32;

	private short[][] buffers = null;
	private int[] lengths = null;
	private int bufferIndex = 0;

	private AudioRecorder recorder = null;
	/**
	 * Checked once per loop pass; requestStop clears it.
	 */
	private boolean running = true;

	private boolean finished = false;
	private boolean started = false;

	private Listener listener = null;
	private int sampleRate;

	public RecordThread(int sampleRate)
	{
		this.started = false;
		this.finished = false;
		this.sampleRate = sampleRate;
		this.recorder = new AudioRecorder();
		this.lengths = new int[AUDIO_CIRCULATE_DEPTH];
		this.buffers = new short[AUDIO_CIRCULATE_DEPTH][];
	}

	public final void requestStop()
	{
		Logger.debug(TAG, "setStatus: stop");
		this.running = false;
	}

	public final void setListener(Listener listener)
	{
		this.listener = listener;
	}

	/**
	 * 等待线程启动，最长等待一分钟。
	 */
	public final void awaitStart()
	{
		int count = 0;
		while (!started && count < 6000)
		{
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			count++;
		}
	}

	/**
	 * Waits up to 6000 × 10 ms (60 s) for run to set finished.
	 */
	public final void stopAndWait()
	{
		requestStop();
		int count = 0;
		while (count < 6000 && !finished)
		{
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			count++;
		}
	}

	public void run()
	{
		// an exception before the recorder is set up counts as an error
		boolean error = true;
		try
		{
			Logger.debug(TAG, "thread start");
			if (recorder.init(sampleRate) == 0)
			{
				recorder.start();
			}

			// Set even when init or start failed, so awaitStart returns at once; the loop then
			// sees that the recorder is not recording.
			started = true;
			error = false;
			for (int i = 0; i < 32; ++i)
			{
				lengths[i] = 0;
				// getBufferSize is in bytes, halved here to 16-bit samples.
				buffers[i] = new short[recorder.getBufferSize() / 2];
			}
			int index;
			int count = 0;
			bufferIndex = 0;
			boolean isOk = false;
			int errorlencount = 0;
			while (running)
			{
				if (!recorder.isRecording())
				{
					// count is shared by both failure paths and ends the run after more than 30
					// misses, about 3 s at 100 ms each.
					if (count++ > 30)
					{
						Logger.error(TAG, "recorder failed! recorder not started");
						error = true;
						break;
					}
					else
					{
						public_Sleep(100);
					}
				}
				else
				{
					// Wrap the index into the ring before each read.
					bufferIndex %= AUDIO_CIRCULATE_DEPTH;
					index = bufferIndex;
					int nLen = recorder.read(buffers[index], recorder.getBufferSize() / 2);
					if (nLen <= 0)
					{
						Logger.warn(TAG, "recorder error! nLen = " + nLen);
						// Failures are only counted until the first good read; after that, errors
						// retry without limit.
						if (!isOk)
						{
							if (count++ > 30)
							{
								Logger.error(TAG, "recorder failed! recorder error len");
								error = true;
								break;
							}
						}
						public_Sleep(100);
						// empty reads are retried a few times, a read error reopens the recorder at once
						if (nLen < 0 || errorlencount++ > 10)
						{
							// errorlencount++ > 10 fires on the twelfth empty read in a row; the
							// recorder is then stopped, released and built again.
							errorlencount = 0;
							if (recorder.isRecording())
							{
								recorder.stop();
								recorder.release();
							}
							if (recorder.init(sampleRate) == 0)
							{
								recorder.start();
							}
						}
					}
					else
					{
						isOk = true;
						errorlencount = 0;
						
						lengths[index] = nLen;
						
						if (listener != null)
						{
							listener.onData(buffers[index], lengths[index]);
						}

						bufferIndex++;
					}
				}
			}
			// Stop and release only if the recorder is still recording.
			if (recorder.isRecording())
			{
				recorder.stop();
				recorder.release();
			}
			Logger.debug(TAG, "thread quit");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Set on every exit path, including exceptions, so both wait methods return.
		started = true;
		finished = true;
		// error stays true after an exception during setup and after either 30-try limit.
		if (error)
			Native.AudioSetAvailable(0);
	}
	
	public interface Listener
	{
		/**
		 * samples is a ring buffer owned by the thread; len is the number of shorts read.
		 */
		void onData(short samples[], int len);
	}

	/**
	 * An interrupt is logged and cuts the sleep short.
	 */
	void public_Sleep(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
}
