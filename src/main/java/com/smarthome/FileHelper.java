package com.smarthome;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Files under the app's external storage root. Paths are relative to that root, such as
 * "ihome/area_imgs/x.jpg". The root is the app's external files directory, which needs no storage
 * permission.
 */
public class FileHelper {
	private String SDPATH;

	public FileHelper(Context context) {
		File root = context.getExternalFilesDir(null);
		SDPATH = root == null ? null : root.getAbsolutePath();
	}

	/** True when external storage is mounted. */
	public boolean hasSD() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The storage root, without a trailing slash. */
	public String getSDPATH() {
		return SDPATH;
	}

	public File createSDDir(String dirName) {
		File dir = new File(SDPATH, dirName);
		dir.mkdirs();
		return dir;
	}

	/** Creates the file (and its directories) if it is absent. An existing file is kept. */
	public File createSDFile(String fileName) throws IOException {
		File file = new File(SDPATH, fileName);
		if (!file.exists()) {
			File parent = file.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			file.createNewFile();
		}
		return file;
	}

	public boolean deleteSDFile(String fileName) {
		File file = new File(SDPATH, fileName);
		return file.isFile() && file.delete();
	}

	/** The whole file, or null if it is missing or cannot be read. */
	public byte[] readSDFile(String fileName) {
		File file = new File(SDPATH, fileName);
		if (!file.isFile()) {
			return null;
		}
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] data = new byte[(int) file.length()];
			int off = 0;
			int n;
			while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
				off += n;
			}
			return data;
		} catch (IOException e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
