/*
 * Maps one row of the accepting_task table, keyed by id, with a status column read into appStatus.
 */
package com.pelneren.happybus.data;

import com.pelneren.ormdb.annotation.DBField;
import com.pelneren.ormdb.annotation.DBTable;

@DBTable(name = "accepting_task")
public class AcceptingSTask {
    @DBField(name = COL_NAME_ID, id = true)
    public long id;
    /**
     * This field's annotation carries dbVersion = 2, unlike the id column.
     */
    @DBField(name = COL_NAME_STATUE, dbVersion = 2)
    public int appStatus;

    public static final String COL_NAME_ID = "id";
    public static final String COL_NAME_STATUE = "status";
}
