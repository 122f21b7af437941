/*
 * Runs background tasks on one shared worker thread and delivers their lifecycle callbacks on the
 * main thread. execute posts a start message to the main handler; when it arrives and the task is
 * still attached, onStart runs on the main thread and the wrapper is posted to the worker. The
 * worker runs doInBackground and posts the result back as a message, where onComplete runs if the
 * task is still attached. Pending tasks are held by hash code in a synchronized SparseArray so
 * cancel can find and remove them.
 */
package com.mividex.support;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

@SuppressWarnings("rawtypes")
public class TaskRunner {

	private static final int MSG_START = -22413135;
	private static final int MSG_RESULT = -22413134;

	/**
	 * One entry per task hash code; executing the same task again replaces its earlier wrapper
	 * here.
	 */
	private static final SparseArray<TaskWrapper<?>> pendingTasks = new SparseArray<TaskWrapper<?>>();

	public static final Handler mainHandler = new CallbackHandler(Looper.getMainLooper());
	public static final Handler workerHandler;

	static {
		HandlerThread taskThread = new HandlerThread(TaskRunner.class.getName());
		taskThread.start();
		workerHandler = new Handler(taskThread.getLooper());
	}

	/**
	 * Removes every queued main-thread message with this code, whatever its listener.
	 */
	public static void cancelMessages(int code) {
		mainHandler.removeMessages(code);
	}

	public static void sendEvent(int code, Object payload, long delay, ResultCallback listener) {
		Message msg = obtainMessage(code, payload, listener);
		if (delay > 0) {
			mainHandler.sendMessageDelayed(msg, delay);
		} else {
			mainHandler.sendMessage(msg);
		}
	}

	public static void sendEvent(int code, Object payload, ResultCallback listener) {
		sendEvent(code, payload, 0, listener);
	}

	public static <T> void execute(BackgroundTask<T> task) {
		TaskWrapper<T> wrapper = new TaskWrapper<T>(task);
		Message msg = obtainMessage(MSG_START, null, wrapper);
		// The envelope is kept so cancel can remove exactly this start message, since
		// removeMessages matches obj by identity.
		wrapper.startEnvelope = msg.obj;
		synchronized (pendingTasks) {
			pendingTasks.put(task.hashCode(), wrapper);
		}
		mainHandler.sendMessage(msg);
	}

	public static <T> void execute(BackgroundTask<T> task, long delay) {
		TaskWrapper<T> wrapper = new TaskWrapper<T>(task);
		Message msg = obtainMessage(MSG_START, null, wrapper);
		wrapper.startEnvelope = msg.obj;
		synchronized (pendingTasks) {
			pendingTasks.put(task.hashCode(), wrapper);
		}
		if (delay > 0) {
			mainHandler.sendMessageDelayed(msg, delay);
		} else {
			mainHandler.sendMessage(msg);
		}
	}

	public static Message obtainMessage(int what, Object payload, ResultCallback listener) {
		Message msg = new Message();
		Envelope envelope = new Envelope();
		envelope.listener = listener;
		envelope.payload = payload;
		msg.what = what;
		msg.obj = envelope;
		return msg;
	}

	/**
	 * Removes the task's pending start message and drops a queued background run. A run already in
	 * progress still finishes and posts its result.
	 */
	public static void cancel(BackgroundTask<?> task) {
		TaskWrapper<?> wrapper;
		synchronized (pendingTasks) {
			wrapper = pendingTasks.get(task.hashCode());
			pendingTasks.remove(task.hashCode());
		}
		if (wrapper != null) {
			mainHandler.removeMessages(MSG_START, wrapper.startEnvelope);
			// Matches the wrapper Runnable that onEvent posted to the worker.
			workerHandler.removeCallbacks(wrapper);
		}
	}

	public static interface ResultCallback {
		public void onEvent(int code, Object payload);
	}

	public interface BackgroundTask<T> {
		void onStart();

		void onComplete(T result);

		T doInBackground();

		boolean isAttached();
	}

	private static class TaskWrapper<T> implements ResultCallback, Runnable {

		private BackgroundTask<T> task;

		private Object startEnvelope;

		public TaskWrapper(BackgroundTask<T> task) {
			this.task = task;
		}

		@Override
		public void onEvent(int code, Object payload) {
			// A detached task gets neither onStart nor onComplete; for a detached start the
			// background run is never posted.
			if (task.isAttached()) {
				if (code == MSG_START) {
					task.onStart();
					workerHandler.post(this);
				} else if (code == MSG_RESULT) {
					@SuppressWarnings("unchecked")
					T result = (T) payload;
					task.onComplete(result);
				}
			}
		}

		@Override
		public void run() {
			T result = null;
			try {
				result = task.doInBackground();
			} catch (Exception e) {
				// a failed task is reported with a null result
			} finally {
				// Sent from finally so a result message goes out even when doInBackground throws;
				// the map entry is removed only after the result is queued.
				sendEvent(MSG_RESULT, result, this);
				synchronized (pendingTasks) {
					pendingTasks.remove(task.hashCode());
				}
			}
		}
	}

	public static class Envelope {
		public ResultCallback listener;
		public Object payload;
	}
}
