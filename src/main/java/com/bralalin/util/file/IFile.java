/*
 * Defines storage of files addressed by a name within one directory; each operation takes that
 * name and the implementation maps it to a path, and only the stream read declares IOException.
 */
package com.bralalin.util.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface IFile {

	public boolean exsits(String namespace);

	public File readAsFile(String namespace);

	public InputStream readAsInputStream(String namespace) throws IOException;

	public void writeTo(String namespace, InputStream is);

	public void writeTo(String namespace, byte[] buff);

	public void delete(String namespace);

	public void rename(String src, String target);

	public void deleteAll();

	public String getDirPath();

}
