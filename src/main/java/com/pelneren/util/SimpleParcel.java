package com.pelneren.util;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Serializes a SimpleParcelableI to bytes and back. Values are written big-endian one after
 * another with no type marks; strings and byte arrays are a length followed by their bytes, and a
 * length of -1 stands for null.
 */
public class SimpleParcel {

	private ByteArrayOutputStream mOut = new ByteArrayOutputStream();
	private ByteBuffer mIn;

	public byte[] marshToByte(SimpleParcelableI obj) {
		mOut = new ByteArrayOutputStream();
		obj.writeToParcel(this);
		return mOut.toByteArray();
	}

	public void unmarsh(SimpleParcelableI obj, byte[] data) {
		mIn = ByteBuffer.wrap(data);
		obj.readFromParcel(this);
	}

	private void put(ByteBuffer buf) {
		mOut.write(buf.array(), 0, buf.position());
	}

	public void writeInt(int v) {
		put(ByteBuffer.allocate(4).putInt(v));
	}

	public void writeLong(long v) {
		put(ByteBuffer.allocate(8).putLong(v));
	}

	public void writeFloat(float v) {
		put(ByteBuffer.allocate(4).putFloat(v));
	}

	public void writeDouble(double v) {
		put(ByteBuffer.allocate(8).putDouble(v));
	}

	public void writeByteArray(byte[] v) {
		if (v == null) {
			writeInt(-1);
			return;
		}
		writeInt(v.length);
		mOut.write(v, 0, v.length);
	}

	public void writeString(String v) {
		writeByteArray(v == null ? null : v.getBytes(StandardCharsets.UTF_8));
	}

	public int readInt() {
		return mIn.getInt();
	}

	public long readLong() {
		return mIn.getLong();
	}

	public float readFloat() {
		return mIn.getFloat();
	}

	public double readDouble() {
		return mIn.getDouble();
	}

	public byte[] readByteArray() {
		int len = mIn.getInt();
		if (len < 0) {
			return null;
		}
		byte[] v = new byte[len];
		mIn.get(v);
		return v;
	}

	public String readString() {
		byte[] v = readByteArray();
		return v == null ? null : new String(v, StandardCharsets.UTF_8);
	}
}
