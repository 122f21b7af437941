/*
 * Wraps one mono 16-bit AudioRecord. init sizes its buffer from the platform minimum and the
 * maximum frequency CpuInfo reports, and start, read, stop and release then drive it. The sample
 * rate from the last init is kept in a static field shared by all instances.
 */
package com.mividex.driver.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

import com.mividex.driver.util.CpuInfo;
import com.mividex.driver.util.Logger;

public class AudioRecorder
{
	private final static String TAG = AudioRecorder.class.getSimpleName();

	private static int sampleRate = 44100;

	private AudioRecord recorder;

	private int bufferSize = 0;

	private int minBufferSize = 0;

	private boolean recording = false;

	public final int init(int sampleRate)
	{
		int samplerate = sampleRate;
		int recorderSourceType = AudioSource.DEFAULT;
		int recorderAudioRate = samplerate;
		int recorderChannelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		int recorderAudioFormat = AudioFormat.ENCODING_PCM_16BIT;

		minBufferSize = AudioRecord.getMinBufferSize(recorderAudioRate, recorderChannelConfiguration,
				recorderAudioFormat);
		Logger.debug(TAG, "获取到最小的录音缓存为：" + minBufferSize);
		// A negative result is the platform's error code; 8192 bytes is used in its place.
		if (minBufferSize < 0)
		{
			minBufferSize = 8192;
		}

		// slower CPUs get a larger minimum buffer
		int freq = 0;
		try
		{
			String cpuMaxFreq = CpuInfo.readMaxFreq();
			if (!cpuMaxFreq.equalsIgnoreCase("N/A"))
			{
				try
				{
					freq = Integer.valueOf(cpuMaxFreq);
				}
				catch (NumberFormatException e)
				{
				}
			}
		}
		catch (Exception e)
		{
		}

		// The floor is 6400 bytes when the reported frequency is below 1000000 and 3200 otherwise.
		// It is then rounded to a multiple of minBufferSize and raised to at least twice
		// minBufferSize; e.g. a minimum of 3584 gives (6400 + 3582) / 3584 × 3584 = 7168.
		if (freq < 1000000)
		{
			bufferSize = (minBufferSize < 6400 ? 6400 : minBufferSize);
			bufferSize = (bufferSize + minBufferSize - 2) / minBufferSize * minBufferSize;
		}
		else
		{
			bufferSize = (minBufferSize < 3200 ? 3200 : minBufferSize);
			bufferSize = (bufferSize + minBufferSize - 2) / minBufferSize * minBufferSize;
		}
		bufferSize = bufferSize > minBufferSize * 2 ? bufferSize : minBufferSize * 2;
		Logger.debug(TAG, "录音缓存为：" + bufferSize);
		AudioRecorder.sampleRate = sampleRate;

		try
		{
			recorder = new AudioRecord(recorderSourceType, recorderAudioRate, recorderChannelConfiguration,
					recorderAudioFormat, bufferSize);
		}
		catch (java.lang.IllegalArgumentException e2)
		{
			// A rejected parameter set returns -1 without building a new recorder.
			return -1;
		}

		return 0;
	}

	/**
	 * sizeInShorts counts 16-bit samples; the result is the number read or a negative AudioRecord
	 * error code.
	 */
	public final int read(short[] audioData, int sizeInShorts)
	{
		return recorder.read(audioData, 0, sizeInShorts);
	}

	public final boolean isRecording()
	{
		return recording;
	}

	/**
	 * recording becomes true only when startRecording does not throw.
	 */
	public final void start()
	{
		if (!recording)
		{
			try
			{
				recorder.startRecording();
				recording = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				recording = false;
			}
		}
	}

	public final void stop()
	{
		if (recording)
		{
			try
			{
				recorder.stop();
				Logger.debug(TAG, "recorder stop");
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}
			recording = false;
		}
	}

	public final void release()
	{
		stop();
		Logger.debug(TAG, "recorder release");
		recorder.release();
		recorder = null;
	}

	/**
	 * In bytes; callers halve it to size short arrays.
	 */
	public final int getBufferSize()
	{
		return bufferSize;
	}

	public static int getSampleRate()
	{
		return sampleRate;
	}
}
