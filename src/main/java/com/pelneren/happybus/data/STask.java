/*
 * Stores one task as a row of the tasks table and carries it between components as a Parcelable.
 * Its steps live in the separate STaskStep table, keyed by the same tid, and initSTaskSteps loads
 * them into taskSteps ordered on the step column. equals and hashCode both rest on tid, and copy
 * moves only the scalar fields.
 */
package com.pelneren.happybus.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelneren.ormdb.ConditionBuilder;
import com.pelneren.ormdb.Dao;
import com.pelneren.ormdb.annotation.DBField;
import com.pelneren.ormdb.annotation.DBIgnore;
import com.pelneren.ormdb.annotation.DBTable;
import com.pelneren.trace.Logger;

import java.util.ArrayList;
import java.util.List;

@DBTable(name = "tasks")
public class STask implements Parcelable {
    public static final String COL_NAME_ID = "tid";
    public static final String COL_NAME_TITLE = "title";
    public static final String COL_NAME_REMARK = "remark";
    public static final String COL_NAME_TYPE = "type";
    public static final String COL_NAME_AWARDS_STRING = "awards";
    public static final String COL_NAME_STEPS = "steps";
    public static final String COL_NAME_STATE = "state";
    public static final String COL_NAME_CREATED = "created";
    public static final String COL_NAME_SORT = "sort_no";

	@DBField(id = true, name = COL_NAME_ID)
    public long tid;
	@DBField(name = COL_NAME_TITLE)
    public String title;
	@DBField(name = COL_NAME_REMARK)
	public String remark;
	@DBField(name = COL_NAME_TYPE)
	public int type;
	@DBField(name = COL_NAME_AWARDS_STRING)
	public String awards;
	@DBField(name = COL_NAME_STEPS)
	public int steps;
	@DBField(name = COL_NAME_STATE)
	public int state;
	@DBField(name = COL_NAME_CREATED)
	public long created;
	/**
	 * Persisted, but neither parcelled nor copied, so its value is lost when a task goes through a
	 * Parcel or through copy.
	 */
	@DBField(name = COL_NAME_SORT)
	int sort_no;
	
	/**
	 * Not stored in the table; it exists only in memory and in the Parcel form.
	 */
	@DBIgnore
    public int curStep;
	@DBIgnore
    public List<STaskStep> taskSteps;
    
    /**
     * Always starts from a new empty list, so earlier steps are discarded; with a null dao or no
     * matching rows, taskSteps stays empty but never null.
     */
    public void initSTaskSteps(Dao<STaskStep, Long> dao) {
    	taskSteps = new ArrayList<STaskStep>();
    	if (dao == null) {
    		Logger.logD("STaskTable", "initSTaskSteps", "get Dao<STaskStep, String> == null");
    		return;
    	}
    	ConditionBuilder cb =dao.newCondBuilder();
    	// Selects the step rows whose tid equals this task's tid, ordered on the step column.
    	cb.where("=", STaskStep.COL_NAME_ID, tid);
    	cb.order(STaskStep.COL_NAME_STEP, true);
    	List<STaskStep> steps = dao.queryByCondition(cb);
    	if (steps != null && steps.size() > 0) {
    		taskSteps.addAll(steps);
    	}
    }
    
    @Override
    public boolean equals(Object o) {
        // Two tasks match on tid alone, and any other object falls back to Object identity.
        if (o instanceof STask) {
            return  ((STask) o).tid == this.tid;
        } else {
            return super.equals(o);
        }
    }
    
    public STask() {
    	
    }
    
    public STask(Parcel in) {
		tid = in.readLong();
		type = in.readInt();
		title = in.readString();
		remark = in.readString();
		awards = in.readString();
		steps = in.readInt();
		state = in.readInt();
		created = in.readLong();
		curStep = in.readInt();
		// The class loader of STask lets the list rebuild its STaskStep elements; every field must
		// be read in the same order writeToParcel writes it.
		taskSteps = in.readArrayList(getClass().getClassLoader());
    }
    
    public static final Parcelable.Creator<STask> CREATOR = new Parcelable.Creator<STask>() {
		public STask createFromParcel(Parcel in) {
			return new STask(in);
		}

		public STask[] newArray(int size) {
			return new STask[size];
		}
	};
    
	/**
	 * Leaves taskSteps and sort_no as they were, so the steps still belong to the old tid until
	 * initSTaskSteps runs again.
	 */
	public void copy(STask task) {
		tid = task.tid;
		type = task.type;
		title = task.title;
		remark = task.remark;
		awards = task.awards;
		steps = task.steps;
		state = task.state;
		created = task.created;
		curStep = task.curStep;
	}
	
    @Override
    public int hashCode() {
        // Truncates the long id to an int; equal tids always give equal hashes, although distinct
        // ids can collide.
        return (int) tid;
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(tid);
		dest.writeInt(type);
		dest.writeString(title);
		dest.writeString(remark);
		dest.writeString(awards);
		dest.writeInt(steps);
		dest.writeInt(state);
		dest.writeLong(created);
		dest.writeInt(curStep);
		dest.writeList(taskSteps);
	}

}
