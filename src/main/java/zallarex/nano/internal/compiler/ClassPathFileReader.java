/*
 * Opens a named resource from the class path, turning a missing resource into an IOException
 * instead of returning null.
 */
package zallarex.nano.internal.compiler;

import zallarex.nano.internal.util.FileUtil;

import java.io.IOException;
import java.io.InputStream;

class ClassPathFileReader implements FileReader {
	public InputStream readFile(String file) throws IOException {
		InputStream in = FileUtil.getResourceAsStream(file, true);

		if (in == null) {
			throw new IOException("Unable to find file [" + file
					+ " ] from class path.");
		}

		return in;
	}
}
