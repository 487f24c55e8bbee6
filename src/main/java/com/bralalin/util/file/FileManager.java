package com.bralalin.util.file;

import com.bralalin.timecamera.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's folder on external storage (TimeCam, the folder MyApplication.TMP_DIR names), made on
 * creation, plus the file helpers the screens use.
 */
public class FileManager extends FileHelper {

	public FileManager() {
		super("TimeCam", "");
	}

	/**
	 * The text of the app's asset with this name, or null when there is none.
	 */
	public String readStringFromFile(String name) {
		try {
			InputStream is = MyApplication.instance.getAssets().open(name);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			copy(is, bos);
			// The asset is read whole into memory and decoded as UTF-8.
			return bos.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Copies the bytes of from into to, making the target's folder when it is missing.
	 */
	public static void copyFile(String from, String to) {
		File target = new File(to);
		// A bare file name with no folder part has a null parent, so to must include a directory.
		target.getParentFile().mkdirs();
		try {
			copy(new FileInputStream(from), new FileOutputStream(target));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both streams are closed here, even when a read or write fails, so callers must pass fresh
	 * streams and not use them afterwards.
	 */
	static void copy(InputStream is, OutputStream os) throws IOException {
		try {
			byte[] buff = new byte[8192];
			int len;
			while ((len = is.read(buff)) != -1) {
				os.write(buff, 0, len);
			}
		} finally {
			is.close();
			os.close();
		}
	}
}
