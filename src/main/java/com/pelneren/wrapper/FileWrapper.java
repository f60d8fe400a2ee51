package com.pelneren.wrapper;

import com.pelneren.crypt.UtilsCrypt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A file read and written whole through memory: load() reads it, getInputStreamReader() reads
 * what was loaded; getOutputStream() collects new content that save() writes out. With encrypt
 * set, the file holds the content encrypted by UtilsCrypt.
 */
public class FileWrapper {

	private final String mPath;
	private final boolean mEncrypt;
	private byte[] mData = new byte[0];
	private ByteArrayOutputStream mOut = new ByteArrayOutputStream();

	public FileWrapper(String path, boolean encrypt) {
		mPath = path;
		mEncrypt = encrypt;
	}

	/**
	 * False when the file is missing or cannot be read or decrypted; the loaded content is then
	 * empty.
	 */
	public boolean load() {
		mData = new byte[0];
		File file = new File(mPath);
		if (!file.isFile()) {
			return false;
		}
		try {
			FileInputStream in = new FileInputStream(file);
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			try {
				byte[] b = new byte[4096];
				int n;
				while ((n = in.read(b)) != -1) {
					buf.write(b, 0, n);
				}
			} finally {
				in.close();
			}
			byte[] data = buf.toByteArray();
			mData = mEncrypt ? UtilsCrypt.decryptByteArray(data) : data;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Writes what was written to getOutputStream(), replacing the file and creating its folder.
	 */
	public boolean save() {
		byte[] data = mOut.toByteArray();
		mOut.reset();
		if (mEncrypt) {
			data = UtilsCrypt.encryptByteArray(data);
		}
		File file = new File(mPath);
		File dir = file.getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public OutputStream getOutputStream() {
		return mOut;
	}

	public InputStreamReader getInputStreamReader() {
		return new InputStreamReader(new ByteArrayInputStream(mData), StandardCharsets.UTF_8);
	}
}
