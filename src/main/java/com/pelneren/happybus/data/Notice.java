/*
 * Maps one row of the notice table through the ormdb annotations: id is the key column, and text,
 * action and param hold the message and its target. The static strings are marked DBIgnore so the
 * mapper skips them, which leaves the four annotated fields as the only columns.
 */
package com.pelneren.happybus.data;

import com.pelneren.ormdb.annotation.DBField;
import com.pelneren.ormdb.annotation.DBIgnore;
import com.pelneren.ormdb.annotation.DBTable;

@DBTable(name = "notice")
public class Notice {
	@DBIgnore
	public final static String COLUMN_ID = "id";
	@DBIgnore
	public final static String COLUMN_TEXT = "text";
	@DBIgnore
	public final static String COLUMN_ACTION = "action";
	@DBIgnore
	public final static String COLUMN_PARAM = "param";

	/**
	 * The values the action column is compared against; param holds the matching argument.
	 */
	@DBIgnore
	public final static String ACTION_TASK = "task";
	@DBIgnore
	public final static String ACTION_WEB = "www";
	@DBIgnore
	public final static String ACTION_GAME = "game";
	@DBIgnore
	public final static String ACTION_APP = "app";
	@DBIgnore
	public final static String ACTION_VIDEO = "video";

	@DBField(id = true, name = COLUMN_ID)
	public int id = 0;
	@DBField(name = COLUMN_TEXT)
	public String text = null;
	@DBField(name = COLUMN_ACTION)
	public String action = null;
	@DBField(name = COLUMN_PARAM)
	public String param = null;
	
}
