/*
 * Tests the ormdb Dao layer over databases that hold no plain text. Before each test
 * AppHost.newProcess resets the process state. storedText opens the raw file read-only and joins
 * every table name, column list and cell into one string, so a test can look for plain values in
 * it. The tests cover an account saved through DataManager, a table with a List<String> field, and
 * an upgrade from version 1 to 2 where a second class maps the same "stops" table with two added
 * columns.
 */
package com.pelneren.ormdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelneren.happybus.AppHost;
import com.pelneren.happybus.data.AcountInfo;
import com.pelneren.happybus.system.DataManager;
import com.pelneren.ormdb.annotation.DBField;
import com.pelneren.ormdb.annotation.DBTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The encrypted account database: rows come back as written, while the file holds no plain text. */
@RunWith(RobolectricTestRunner.class)
public class EncryptedDbTest {

	/** The account database is opened afresh, not the one an earlier test's process left open. */
	@Before
	public void newProcess() {
		AppHost.newProcess();
	}

	/** Every table name, column name and value stored in the database, as text. */
	private static String storedText(Context ctx, String dbName) {
		// Opened read-only, so the check does not change the file the Dao wrote.
		SQLiteDatabase raw = SQLiteDatabase.openDatabase(ctx.getDatabasePath(dbName).getPath(),
				null, SQLiteDatabase.OPEN_READONLY);
		StringBuilder sb = new StringBuilder();
		Cursor tables = raw.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
		while (tables.moveToNext()) {
			// The name is put in double quotes so a table name that is not a plain identifier
			// still parses.
			Cursor c = raw.rawQuery("SELECT * FROM \"" + tables.getString(0) + "\"", null);
			sb.append(tables.getString(0)).append(Arrays.toString(c.getColumnNames()));
			while (c.moveToNext()) {
				for (int i = 0; i < c.getColumnCount(); i++) {
					// Blobs are turned into a String as well, so plain text kept as bytes would
					// still be found.
					sb.append('|').append(c.getType(i) == Cursor.FIELD_TYPE_BLOB
							? new String(c.getBlob(i)) : c.getString(i));
				}
			}
			c.close();
		}
		tables.close();
		raw.close();
		return sb.toString();
	}

	@Test
	public void accountIsReadBackByPhoneNumberAndStoredEncrypted() {
		// The Dao comes from DataManager's manager for the account database.
		Dao<AcountInfo, ?> dao = DataManager.getInstance()
				.getDBManager(DataManager.DB_NAME_ACOUNT).getDao(AcountInfo.class);
		AcountInfo acount = new AcountInfo();
		acount.acountNum = "13800138000";
		acount.password = "pass-6789";
		acount.token = "token-abc";
		assertTrue(dao.insert(acount));

		ConditionBuilder cb = dao.newCondBuilder();
		// The condition is written with the plain number, yet it must still find the stored row.
		cb.where("=", AcountInfo.COL_NAME_PHONE_NUM, "13800138000");
		AcountInfo read = dao.querySingleByCondition(cb);
		assertEquals("pass-6789", read.password);
		assertEquals("token-abc", read.token);

		String stored = storedText(RuntimeEnvironment.getApplication(), DataManager.DB_NAME_ACOUNT);
		// The dump holds a "|" only if some cell was read, so an empty table cannot pass the
		// plain-text check.
		assertTrue(stored.contains("|"));
		// Table and column names are checked along with the values.
		for (String plain : new String[] { "13800138000", "pass-6789", "token-abc", "acount",
				"phone_num", "password" }) {
			assertFalse(plain + " stored in clear: " + stored, stored.contains(plain));
		}
	}

	@DBTable(name = "notes")
	public static class Note {
		public List<String> lines;
	}

	@Test
	public void listFieldRoundTripsThroughParcelAndCrypt() {
		Context ctx = RuntimeEnvironment.getApplication();
		DBManager db = DBManager.create(ctx, "db_list_test", 1, null, true);
		Dao<Note, ?> dao = db.createDao(Note.class);
		db.open();
		Note note = new Note();
		// A Chinese line and a null element check that both survive storage.
		note.lines = new ArrayList<String>(Arrays.asList("第一行", null, "third line"));
		assertTrue(dao.insert(note));

		// List equality compares element by element, nulls included.
		assertEquals(note.lines, dao.queryAll().get(0).lines);
		assertFalse(storedText(ctx, "db_list_test").contains("third line"));

		// a note with no list is stored and read back without one
		assertTrue(dao.insert(new Note()));
		assertEquals(2, dao.queryAll().size());
		// The second note's list comes back as null, not as an empty list; the test relies on
		// queryAll returning rows in insert order.
		assertNull(dao.queryAll().get(1).lines);
	}

	@DBTable(name = "stops")
	public static class Stop {
		public String name;
	}

	/**
	 * Maps the same table as Stop; the fields marked dbVersion = 2 are the columns expected after
	 * the upgrade.
	 */
	@DBTable(name = "stops")
	public static class StopWithLine {
		public String name;
		@DBField(dbVersion = 2)
		public String line;
		@DBField(dbVersion = 2)
		public String direction;
	}

	@Test
	public void upgradeAddsEachNewColumnAndKeepsTheRows() {
		Context ctx = RuntimeEnvironment.getApplication();
		DBManager v1 = DBManager.create(ctx, "db_upgrade_test", 1);
		Dao<Stop, ?> old = v1.createDao(Stop.class);
		v1.open();
		Stop stop = new Stop();
		stop.name = "武林广场";
		assertTrue(old.insert(stop));
		// Closed before the same file is opened again at version 2.
		v1.close();

		// Resets the process state, as between tests, so version 2 opens the file anew.
		AppHost.newProcess();
		DBManager v2 = DBManager.create(ctx, "db_upgrade_test", 2);
		Dao<StopWithLine, ?> dao = v2.createDao(StopWithLine.class);
		v2.open();
		StopWithLine read = dao.queryAll().get(0);
		assertEquals("武林广场", read.name);
		// The row written at version 1 has no value in the added column.
		assertNull(read.line);
		read.line = "28";
		read.direction = "朝晖路口";
		// A second row that fills both added columns, read back to show they store data.
		assertTrue(dao.insert(read));
		assertEquals("朝晖路口", dao.queryAll().get(1).direction);
	}
}
