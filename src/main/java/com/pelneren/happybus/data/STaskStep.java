/*
 * One step of a task, stored as a row of task_steps whose tid links it to its STask and whose step
 * orders it within that task. The persisted columns cover its description, awards, action, object,
 * duration, quantity, delay settings and state. locState and residualDelay are left out of the
 * table but still travel through the Parcel and copy, and they serve the delay handling.
 */
package com.pelneren.happybus.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelneren.ormdb.annotation.DBField;
import com.pelneren.ormdb.annotation.DBIgnore;
import com.pelneren.ormdb.annotation.DBTable;

@DBTable(name = "task_steps")
public class STaskStep  implements Parcelable{
	public static final String COL_NAME_ID = "tid";
    public static final String COL_NAME_STEP = "step";
    public static final String COL_NAME_TITLE = "title";
    public static final String COL_NAME_REMARK = "remark";
    public static final String COL_NAME_ACTION = "action";
    public static final String COL_NAME_DURATION = "duration";	
    public static final String COL_NAME_OBJECT = "object";	
    public static final String COL_NAME_GID = "gid";
    public static final String COL_NAME_AWARDS = "awards";
    public static final String COL_NAME_QUANTITY = "quantity";
    public static final String COL_NAME_STATE = "state";
    public static final String COL_NAME_CREATED = "created";
    public static final String COL_NAME_DELAY_STEP = "delay_on";
    public static final String COL_NAME_DELAY = "delay";

    //"任务尚未执行，或者任务终止而导致没有执行"
    public static final int STASK_STATE_IDLE = 0;
    //"任务正式执行中"
    public static final int STASK_STATE_DOING = 1;
    //"正常的任务执行失败，需要重试"
    public static final int STASK_STATE_FAIL = 2;
    //"任务步骤执行结束，准备提交结果"
    public static final int STASK_STATE_FINISH = 3;
    //"任务步骤执行结束，提交失败，需要稍后继续提交"
    public static final int STASK_STATE_NOT_SUBMIT = 4;
    //"任务步骤执行结束，已开始提交，但不确定是否提交成功"
    public static final int STASK_STATE_SUBMIT_ING = 5;
    
    /**
     * Not marked as the id, so several rows can share one tid, and step tells them apart.
     */
    @DBField(name = COL_NAME_ID)
    public long tid;
	@DBField(name = COL_NAME_STEP)
    public int step;
	@DBField(name = COL_NAME_TITLE)
    public String title;
	@DBField(name = COL_NAME_REMARK)
	public String remark;
	@DBField(name = COL_NAME_AWARDS)
	public String awards;
	@DBField(name = COL_NAME_DELAY_STEP)
	public int delayOn;
	@DBField(name = COL_NAME_DELAY)
	public long delay;
	@DBField(name = COL_NAME_STATE)
	public int state;
	@DBField(name = COL_NAME_ACTION)
	public int action;
	@DBField(name = COL_NAME_DURATION)
	public long duration;
	@DBField(name = COL_NAME_OBJECT)
	public String object;
	@DBField(name = COL_NAME_GID)
	public long gid;
	@DBField(name = COL_NAME_QUANTITY)
	public int quantity;
	@DBField(name = COL_NAME_CREATED)
	public long created;
	
	//for delay
	@DBIgnore
    public int locState;
	@DBIgnore
    public long residualDelay =-1;
	
	public STaskStep() {
		
	}
	
	/**
	 * Reads sixteen values in the same order writeToParcel writes them, including the two
	 * non-table fields at the end; a new field must be added at the same place on both sides.
	 */
	public STaskStep(Parcel in){
		tid = in.readLong();
		step = in.readInt();
		title = in.readString();
		remark = in.readString();
		awards = in.readString();
		delayOn =in.readInt();
		delay = in.readLong();
		state = in.readInt();
		action = in.readInt();
		duration = in.readLong();
		object = in.readString();
		gid = in.readLong();
		quantity = in.readInt();
		created = in.readLong();
		locState = in.readInt();
		residualDelay =in.readLong();
	}
	
	/**
	 * Copies every field, including the in-memory locState and residualDelay, so the target
	 * becomes a full duplicate of temp; a null temp throws NullPointerException.
	 */
	public void copy(STaskStep temp){
		tid = temp.tid;
		step = temp.step;
		title = temp.title;
		remark = temp.remark;
		awards = temp.awards;
		delayOn = temp.delayOn;
		delay=temp.delay;
		state = temp.state;
		action = temp.action;
		duration = temp.duration;
		object = temp.object;
		gid = temp.gid;
		quantity = temp.quantity;
		created = temp.created;
		
		locState = temp.locState;
		residualDelay = temp.residualDelay;
	}
	
    public static final Parcelable.Creator<STaskStep> CREATOR = new Parcelable.Creator<STaskStep>() {
		public STaskStep createFromParcel(Parcel in) {
			return new STaskStep(in);
		}

		public STaskStep[] newArray(int size) {
			return new STaskStep[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Each long and int must keep its exact write call, because reading a long where an int was
	 * written shifts every later value.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(tid);
		dest.writeInt(step);
		dest.writeString(title);
		dest.writeString(remark);
		dest.writeString(awards);
		dest.writeInt(delayOn);
		dest.writeLong(delay);
		dest.writeInt(state);
		dest.writeInt(action);
		dest.writeLong(duration);
		dest.writeString(object);
		dest.writeLong(gid);
		dest.writeInt(quantity);
		dest.writeLong(created);
		dest.writeInt(locState);
		dest.writeLong(residualDelay);
	}
}
