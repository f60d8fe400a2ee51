package com.pelneren.wrapper;

import java.io.IOException;
import java.util.Properties;

/**
 * A Properties file kept through FileWrapper, so it is encrypted when encrypt is set.
 */
public class PropertiesEntryptWrapper {

	private final FileWrapper mFile;
	private final Properties mProps = new Properties();

	public PropertiesEntryptWrapper(String path, boolean encrypt) {
		mFile = new FileWrapper(path, encrypt);
	}

	/**
	 * False when the file is missing or unreadable; the properties are then empty.
	 */
	public boolean load() {
		mProps.clear();
		if (!mFile.load()) {
			return false;
		}
		try {
			mProps.load(mFile.getInputStreamReader());
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean save() {
		try {
			mProps.store(mFile.getOutputStream(), null);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return mFile.save();
	}

	public String getProperty(String key) {
		return mProps.getProperty(key);
	}

	public void setProperty(String key, String value) {
		mProps.setProperty(key, value);
	}
}
