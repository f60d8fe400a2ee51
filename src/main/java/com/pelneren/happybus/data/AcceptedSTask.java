/*
 * Maps one row of the accepted_task table through the ormdb annotations, keyed by an id column and
 * holding a time value.
 */
package com.pelneren.happybus.data;

import com.pelneren.ormdb.annotation.DBField;
import com.pelneren.ormdb.annotation.DBTable;

@DBTable(name = "accepted_task")
public class AcceptedSTask {
    @DBField(name = COL_NAME_ID, id = true)
    public long id;
    @DBField(name = COL_NAME_TIME)
    public long time;

    public static final String COL_NAME_ID = "id";
    public static final String COL_NAME_TIME = "time";
}
