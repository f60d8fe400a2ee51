package com.pelneren.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * File operations by path. None throws: a failure is a false, -1 or null result.
 */
public class FileHelper {

	/** Appends the text, in UTF-8, to the file, creating it if needed. */
	public static boolean appendText(String file, String text) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(file, true);
			out.write(text.getBytes("UTF-8"));
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/** Creates the folder and any missing parents; true if it exists afterwards. */
	public static boolean createFolder(String path) {
		if (path == null) {
			return false;
		}
		File dir = new File(path);
		return dir.mkdirs() || dir.isDirectory();
	}

	/** Deletes everything inside the folder, sub-folders included; the folder itself stays. */
	public static boolean deleteAllFile(String path) {
		File[] files = path == null ? null : new File(path).listFiles();
		if (files == null) {
			return false;
		}
		boolean ok = true;
		for (File f : files) {
			if (f.isDirectory()) {
				ok &= deleteAllFile(f.getPath());
			}
			ok &= f.delete();
		}
		return ok;
	}

	public static boolean deleteFile(String path) {
		return path != null && new File(path).delete();
	}

	/** The file's length in bytes, or -1 when it does not exist. */
	public static long getFileSize(String path) {
		File f = new File(path);
		return f.isFile() ? f.length() : -1;
	}

	/** The names of the folder's entries, or null when it is not a folder. */
	public static String[] getFiles(String dir) {
		return new File(dir).list();
	}

	/** The total length of all files under the folder, 0 when there are none. */
	public static long getFolderSize(String path) {
		File[] files = new File(path).listFiles();
		long size = 0;
		if (files != null) {
			for (File f : files) {
				size += f.isDirectory() ? getFolderSize(f.getPath()) : f.length();
			}
		}
		return size;
	}

	public static boolean isExistFolder(String path) {
		return path != null && new File(path).isDirectory();
	}

	public static boolean isExists(String path) {
		return path != null && new File(path).exists();
	}

	/** Whether the folder holds a file whose name contains name and ends with suffix. */
	public static boolean isExistsContain(String dir, String name, String suffix) {
		String[] files = dir == null ? null : new File(dir).list();
		if (files != null && name != null) {
			for (String f : files) {
				if (f.contains(name) && f.endsWith(suffix)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean renameFile(String src, String dst) {
		return new File(src).renameTo(new File(dst));
	}
}
