package com.pelneren.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** ClientUpdate offers an update only when the server's version is later than the installed one. */
public class StringHelperTest {

	@Test
	public void compareVersionIsTrueOnlyForALaterVersion() {
		assertTrue(StringHelper.compareVersion("1.1", "1.0"));
		assertTrue(StringHelper.compareVersion("1.10", "1.9"));
		assertTrue(StringHelper.compareVersion("1.0.1", "1.0"));
		assertFalse(StringHelper.compareVersion("1.0", "1.0"));
		assertFalse(StringHelper.compareVersion("1.0", "1.0.0"));
		assertFalse(StringHelper.compareVersion("0.9", "1.0"));
	}
}
