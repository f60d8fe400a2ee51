/*
 * Lets an exception escape a new thread, then checks that exactly one report was left in the crash
 * folder under the client root directory, holding the exception text and a Model= line.
 */
package com.pelneren.happybus.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.pelneren.happybus.system.ClientManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MyCrashHandlerTest {
	@Test
	public void uncaughtExceptionLeavesCrashFile() throws Exception {
		// External storage is reported as mounted before the crash happens.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Thread t = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		t.start();
		// The uncaught-exception handler runs on the dying thread, so join returns only after the
		// handler has finished.
		t.join();

		File[] files = new File(ClientManager.getInstance().getRootDir() + "/crash/").listFiles();
		// Exactly one file is expected, so the crash folder must start out empty.
		assertEquals(1, files.length);
		String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("IllegalStateException: boom"));
		assertTrue(text, text.contains("Model="));
	}
}
