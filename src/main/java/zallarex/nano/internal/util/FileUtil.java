/*
 * Small stream helpers: open a file from the class path or from disk, copy one stream into
 * another, close without throwing, and load a properties file from disk. Opening returns null for
 * a missing file, and loadProperties turns that null into a FileNotFoundException.
 */
package zallarex.nano.internal.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class FileUtil {
	/**
	 * Opens a file from the class path or from the file system; null when it is not there.
	 */
	public static InputStream getResourceAsStream(String file, boolean fromClassPath)
			throws IOException {
		if (fromClassPath) {
			// Class path names are relative to the class loader's root and take no leading slash.
			// A missing resource gives null.
			return FileUtil.class.getClassLoader().getResourceAsStream(file);
		}
		File f = new File(file);
		return f.isFile() ? new FileInputStream(f) : null;
	}

	public static void in2out(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[4096];
		int n;
		// Copies in 4096-byte chunks until the end of the stream. Neither stream is closed here.
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}

	public static void close(Closeable c) {
		if (c != null) {
			try {
				// Close failures are swallowed, so calling this from a finally block never
				// replaces the exception already being thrown.
				c.close();
			} catch (IOException e) {
				// ignore.
			}
		}
	}

	public static Properties loadProperties(String file) throws IOException {
		InputStream in = getResourceAsStream(file, false);
		if (in == null) {
			throw new FileNotFoundException(file);
		}
		try {
			Properties props = new Properties();
			props.load(in);
			return props;
		} finally {
			close(in);
		}
	}
}
