package com.pelneren.task;

import android.os.Handler;

import com.pelneren.task.executer.ExecuterListener;

/**
 * A unit of work run by TaskManager. onExecute runs on a worker thread; a task that starts an
 * Executer there passes itself as the listener and returns null, and the executer's result or
 * failure then reaches onFinish or onFail.
 */
public abstract class Task implements ExecuterListener {

	public interface TaskListener {
		void onTaskFinish(Task task, Object result);
	}

	/** Where the task posts its results, if it has one. */
	protected Handler handler;
	protected String tag;
	/** Set by TaskManager when the task is added. */
	protected TaskListener taskListener;

	public Task() {
		tag = getClass().getSimpleName();
	}

	public Task(Handler handler) {
		this();
		this.handler = handler;
	}

	/**
	 * @return the result for onFinish, or null when the task reports through its executer
	 */
	protected abstract Object onExecute();

	protected abstract void onFinish(Object ret);

	protected abstract void onFail(int error);

	protected abstract void onProgress(int percent);

	protected abstract void onPause(boolean userCancel);

	protected abstract void onDestroy();

	@Override
	public void onExecuterFinish(Object result) {
		onFinish(result);
	}

	@Override
	public void onExecuterFail(int error) {
		onFail(error);
	}
}
