/*
 * Opens a named file through FileUtil with the class-path flag off, turning a missing file into an
 * IOException instead of returning null.
 */
package zallarex.nano.internal.compiler;

import zallarex.nano.internal.util.FileUtil;

import java.io.IOException;
import java.io.InputStream;

class SystemFileReader implements FileReader {
	public InputStream readFile(String file) throws IOException {
		InputStream in = FileUtil.getResourceAsStream(file, false);

		if (in == null) {
			throw new IOException("Unable to find file [" + file
					+ " ] from File system.");
		}

		return in;
	}
}
