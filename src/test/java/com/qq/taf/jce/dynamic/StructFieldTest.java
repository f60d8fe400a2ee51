/*
 * Checks that a StructField keeps its JceFields sorted by tag. setByTag returns false and inserts
 * when the tag is absent, or returns true and replaces the field when the tag is present;
 * getFieldByTag returns that same instance, or null. Starting from tags 1 and 5, the inserts of 3,
 * 7 and 0 land in the middle, at the end and at the start.
 */
package com.qq.taf.jce.dynamic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J43: a struct's fields stay in tag order and are found by their tag. */
public class StructFieldTest {

	@Test
	public void fieldsSetByTagStayInTagOrderAndAreFoundByTag() {
		JceField f1 = JceField.createZero(1);
		JceField f5 = JceField.createZero(5);
		StructField struct = new StructField(new JceField[] { f1, f5 }, 0);

		JceField f3 = JceField.createZero(3);
		JceField f7 = JceField.createZero(7);
		JceField f0 = JceField.createZero(0);
		// Tag 3 goes between 1 and 5, tag 7 after 5, and tag 0 before 1.
		assertFalse(struct.setByTag(3, f3));
		assertFalse(struct.setByTag(7, f7));
		assertFalse(struct.setByTag(0, f0));
		assertArrayEquals(new JceField[] { f0, f1, f3, f5, f7 }, struct.get());

		JceField new5 = JceField.createZero(5);
		// Replacing tag 5 leaves five fields in the same positions.
		assertTrue(struct.setByTag(5, new5));
		assertArrayEquals(new JceField[] { f0, f1, f3, new5, f7 }, struct.get());

		assertSame(f3, struct.getFieldByTag(3));
		assertSame(new5, struct.getFieldByTag(5));
		// No field has tag 4, so the lookup returns null.
		assertNull(struct.getFieldByTag(4));
	}
}
