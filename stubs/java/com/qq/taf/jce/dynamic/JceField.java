/*
 * Stand-in for the base class JceField of Tencent's JCE (TAF) dynamic-struct runtime, which can't
 * be had: no registry serves it. The app's own StructField extends it.
 * A field is known by its tag; createZero gives a field of that tag with no value, which
 * StructField uses as the key of its searches by tag.
 */
package com.qq.taf.jce.dynamic;

public class JceField {
	private final int tag;

	JceField(int tag) {
		this.tag = tag;
	}

	public int getTag() {
		return tag;
	}

	public static JceField createZero(int tag) {
		return new JceField(tag);
	}
}
