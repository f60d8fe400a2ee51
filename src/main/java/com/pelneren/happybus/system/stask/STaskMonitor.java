package com.pelneren.happybus.system.stask;

import com.pelneren.happybus.data.STask;
import com.pelneren.happybus.data.STaskStep;

/**
 * Base for task monitors. mCurSTask is package-visible so subclasses can track the running task.
 */
public abstract class STaskMonitor {
	/**
	 * 当前正在执行的任务
	 */
	STask mCurSTask;

	/**
	 * 侦听任务的变化 此函数一般用于显示一些信息给用户，通知用户任务的开启，完成，失败。如果有必要，可以将每个任务步骤的更新信息告知用户。
	 * 
	 * 
	 * @param currenSTaskStep
	 * @param STaskState
	 *            该任务的状态 具体状态值，查看类 {@link STask}
	 */
	public abstract void onSTask(STaskStep currenSTaskStep, int STaskState);
}
