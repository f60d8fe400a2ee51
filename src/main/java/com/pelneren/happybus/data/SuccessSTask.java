/*
 * A plain database row with an id primary key, a step and a type; the public column name constants
 * let queries name these columns without repeating the strings.
 */
package com.pelneren.happybus.data;

import com.pelneren.ormdb.annotation.DBField;
import com.pelneren.ormdb.annotation.DBTable;

@DBTable(name="success_stask")
public class SuccessSTask {
	
	public static final String COL_NAME_ID = "id";
	public static final String COL_NAME_CUR_STEP = "step";
	public static final String COL_NAME_TYPE = "type";
	
	
	@DBField(id=true,name=SuccessSTask.COL_NAME_ID)
	public long id;
	@DBField(name=SuccessSTask.COL_NAME_CUR_STEP)
	public int step;
	@DBField(name=SuccessSTask.COL_NAME_TYPE)
	public int type;
}
