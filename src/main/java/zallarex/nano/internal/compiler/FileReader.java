package zallarex.nano.internal.compiler;

import java.io.IOException;
import java.io.InputStream;

/**
 * File reader.
 * 
 */
interface FileReader {
	/**
	 * Read InputStream of a file.
	 */
	public InputStream readFile(String fileName) throws IOException;
}
