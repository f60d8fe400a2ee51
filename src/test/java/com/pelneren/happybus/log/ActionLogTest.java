/*
 * Records one download action through the ActionLog singleton, submits it and checks the JSON body
 * the server received. The last-submit time is reset first, and the log thread's looper is idled,
 * so the upload finishes before the check.
 */
package com.pelneren.happybus.log;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.pelneren.happybus.StubServer;
import com.pelneren.happybus.util.MyPreference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActionLogTest {
	@Before
	public void startServer() {
		// the manifest's DIFI_HOST points the log URL at it
		StubServer.start();
		StubServer.reset();
	}

	@Test
	public void recordedActionReachesServerOnSubmit() throws Exception {
		ActionLog log = ActionLog.getInstance();
		// first submit of this install: it is sent at once, whatever ran before in this JVM
		MyPreference.setLastSubmitTime(log.context, 0);
		log.addLog(new LogResource(1500000001234L, LogResource.ACTION_DOWNLOAD, null, "u1", 0, "com.example.app", "x"));
		log.submit();
		// submit does its work on log_thread; idling that looper runs the work to the end on the
		// test thread.
		shadowOf(log.log_thread.getLooper()).idle();

		List<byte[]> received = StubServer.receivedLogs();
		assertEquals(1, received.size());
		JSONObject file = new JSONObject(new String(received.get(0), StandardCharsets.UTF_8))
				.getJSONArray("files").getJSONObject(0);
		// The millisecond time 1500000001234 appears as 1500000001 seconds, the null second field
		// as LogResource.defaultSS and ACTION_DOWNLOAD as Download.
		assertEquals("[[1500000001,\"" + LogResource.defaultSS + "\",\"Download\",\"u1\",0,\"com.example.app\",\"x\"]]",
				file.getJSONArray("logs").toString());
	}
}
