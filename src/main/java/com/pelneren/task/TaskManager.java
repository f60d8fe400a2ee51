package com.pelneren.task;

import com.pelneren.trace.Logger;

/**
 * Runs each added task's onExecute on a thread of its own. A non-null result goes to onFinish, an
 * exception to onFail(5); a null result leaves the reporting to the executer the task started.
 * A task that tells its listener it has finished is destroyed.
 */
public class TaskManager implements Task.TaskListener {
	static final String TAG = "TaskManager";

	private static TaskManager instance;

	public static synchronized TaskManager getInstance() {
		if (instance == null) {
			instance = new TaskManager();
		}
		return instance;
	}

	private TaskManager() {
	}

	public void addTask(final Task task) {
		task.taskListener = this;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Object ret;
				try {
					ret = task.onExecute();
				} catch (Exception e) {
					Logger.logE(TAG, "addTask", task.tag + " onExecute failed", e);
					task.onFail(5);
					return;
				}
				if (ret != null) {
					task.onFinish(ret);
				}
			}
		}, task.tag).start();
	}

	@Override
	public void onTaskFinish(Task task, Object result) {
		task.onDestroy();
	}
}
