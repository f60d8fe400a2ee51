/*
 * Checks how LogManager moves a full temp table into a submit file and what a refused submit does
 * to that file. setUp builds a config that lets three logs fill table_t and puts files under the
 * app's files dir; tearDown calls exit. add stores a LogResource under a key, and get reads one
 * back by key through the index. The first test fills the table and follows the index into the
 * file; the second points the config at a local server that always answers 500.
 */
package com.pelneren.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.pelneren.happybus.log.LogResource;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogManagerTest {
	/**
	 * Fields are changed by the second test after the manager is built, before it submits.
	 */
	private LogManagerConfig config;
	private LogManager mgr;

	@Before
	public void setUp() {
		Context ctx = RuntimeEnvironment.getApplication();
		config = new LogManagerConfig();
		config.mTracer = new TraceI() {
			public void fmtI(String tag, String content) {}
			public void fmtE(String tag, String content) {}
		};
		config.mEableKeyIndex = true;
		// With a maximum of 3, the third add fills the temp table.
		config.mLogMaxSize = 3;
		// The version appears in the submit file's name as the prefix sub_2_.
		config.mVersion = "2";
		config.mTempDbTable = "table_t";
		// Submit files are looked for in the "sl" folder under this directory.
		config.mDataDir = ctx.getFilesDir() + "/t";
		mgr = new LogManager(ctx, config);
	}

	@After
	public void tearDown() {
		mgr.exit();
	}

	private void add(String key) {
		// The key is passed as the sixth argument, which toString shows as app=key.
		mgr.addItem(key, new LogResource(1000L, LogResource.ACTION_DO, null, "u", 0, key, null));
	}

	private String get(String key) {
		// An empty resource for getItem to fill; the assertTrue fails the test when the key is not
		// indexed.
		LogResource back = new LogResource(0, null, null, null, 0, null, null);
		assertTrue(mgr.getItem(key, back));
		return back.toString();
	}

	@Test
	public void fullTempTableMovesIntoOneSubmitFileAndIndexFollows() {
		add("k1");
		add("k2");
		add("k3");
		String[] files = new File(config.mDataDir, "sl").list();
		assertEquals(1, files.length);
		assertTrue(files[0], files[0].startsWith("sub_2_") && files[0].endsWith("_3_0.bat"));
		// k2 now lives in the submit file, yet the index still finds it.
		assertTrue(get("k2").contains("app=k2"));

		// the temp table was emptied: the next log is its line 1
		add("k4");
		// k4 only enters the emptied table, so no second file appears.
		assertEquals(1, new File(config.mDataDir, "sl").list().length);
		assertTrue(get("k4").contains("app=k4"));
	}

	@Test
	public void refusedSubmitKeepsFileAndCountsTheFailure() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/courser/logs", ex -> {
			// A 500 with a length of -1 sends no body.
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		server.start();
		try {
			config.mServerURL = "http://127.0.0.1:" + server.getAddress().getPort() + "/courser/logs";
			// A minimum of 1 lets a single log be submitted, and an interval of 0 means no wait
			// since the last submit.
			config.mLogMinSize = 1;
			config.mSubmitTimeInterval = 0;
			add("k1");
			assertFalse(mgr.submitLog());
			String[] files = new File(config.mDataDir, "sl").list();
			assertEquals(1, files.length);
			// After the refused submit, the single-log file's name ends in _1_1.bat.
			assertTrue(files[0], files[0].endsWith("_1_1.bat"));
		} finally {
			server.stop(0);
		}
	}
}
