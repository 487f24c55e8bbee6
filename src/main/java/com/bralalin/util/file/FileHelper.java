/*
 * Stores named files in one directory on external storage, built once from a parent folder and a
 * subfolder. Every operation turns a name into a path inside that directory through readAsFile, so
 * checking, reading, writing, deleting and renaming all share that one mapping. Byte-array writes
 * wrap the array in a stream and reuse the stream copy, and write errors are logged rather than
 * thrown.
 */
package com.bralalin.util.file;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * 管理文件操作类，文件存放在文件夹A下的B中，比如:文件存放在sdcard/abc/def中，那么传参数 abc,def
 * 
 */
public class FileHelper implements IFile {

	/**
	 * The storage directory, fixed by the constructor and read by every other method.
	 */
	private File folder;

	public FileHelper(String parent, String dir) {
		File parentDir;

		parentDir = new File(Environment.getExternalStorageDirectory(), parent);

		File cacheDir = new File(parentDir, dir);
		// mkdirs creates both the parent and the subfolder in one call when neither exists.
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		folder = cacheDir;
	}

	@Override
	public boolean exsits(String name) {
		return readAsFile(name).exists();
	}

	@Override
	public File readAsFile(String name) {
		// The name is appended as plain text, so a name containing a separator resolves to a path
		// in a subfolder.
		return new File(folder.toString() + File.separator + name);
	}

	@Override
	public InputStream readAsInputStream(String name) throws IOException {
		return new FileInputStream(readAsFile(name));
	}

	@Override
	public void writeTo(String name, InputStream is) {
		try {
			File file = readAsFile(name);
			// Opening the output stream creates the file, or empties an existing one, before any
			// byte is copied.
			try (BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(file))) {
				BufferedInputStream bis = new BufferedInputStream(is);
				int len = -1;
				byte[] buff = new byte[2048];
				// Copies in 2048-byte chunks until read returns -1. The source stream is never
				// closed here; the caller owns it. The file is closed even when a write fails.
				while ((len = bis.read(buff)) != -1) {
					bos.write(buff, 0, len);
					bos.flush();
				}
				bos.flush();
			}
		} catch (FileNotFoundException e) {
			// Errors are logged and not rethrown, so the caller returns normally even when nothing
			// or only part was written.
			Log.d("file", "not found" + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.d("file", "io" + e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void writeTo(String name, byte[] buff) {
		writeTo(name, new ByteArrayInputStream(buff));
	}

	@Override
	public void delete(String name) {
		readAsFile(name).delete();
	}

	@Override
	public void deleteAll() {
		// list returns null when folder is not a readable directory, which the check turns into a
		// no-op; only direct entries are deleted, and each failed delete is ignored.
		String[] fileNames = folder.list();
		if (fileNames != null) {
			for (int i = 0; i < fileNames.length; i++) {
				File file = new File(folder, fileNames[i]);
				file.delete();
			}
		}
	}

	@Override
	public String getDirPath() {
		return folder.getAbsolutePath();
	}

	@Override
	public void rename(String src, String target) {
		File file = readAsFile(src);
		// The target stays inside the same folder, and the boolean result of renameTo is not
		// checked.
		file.renameTo(new File(getDirPath() + File.separator + target));
	}
}
