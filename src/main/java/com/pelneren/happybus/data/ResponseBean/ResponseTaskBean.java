package com.pelneren.happybus.data.ResponseBean;

import android.os.Parcel;

/**
 * Describes one task by id, type, state, current step and delay. Being a ResponseBaseBean itself,
 * it parcels the shared fields first and then its own values.
 */
public class ResponseTaskBean extends ResponseBaseBean {
	/**
	 * gettasks里的id
	 */
	public long mITaskId;
	/**
	 * 任务类型
	 */
	public int mITaskType;
	/**
	 * 任务状态:待验证，验证完成
	 */
	public int mITaskState;
	/**
	 * 任务当前步骤
	 */
	public int mITaskStep;
	/**
	 * 任务时延
	 */
	public int mITaskDelay;
	@Override
	public void parcelAttribute(Parcel in, int flags) {
		// The id is written as a long, so a reader must take a long before the four ints.
		in.writeLong(mITaskId);
		in.writeInt(mITaskType);
		in.writeInt(mITaskState);
		in.writeInt(mITaskStep);
		in.writeInt(mITaskDelay);
	}

}
