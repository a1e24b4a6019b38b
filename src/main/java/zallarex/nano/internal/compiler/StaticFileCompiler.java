package zallarex.nano.internal.compiler;

import zallarex.nano.internal.util.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * A static file compiler converters static files to output stream without
 * interpreting them.
 * 
 * 
 */
public class StaticFileCompiler implements Compiler {
	private FileReader reader = null;

	/**
	 * Use given reader to read file.
	 */
	public StaticFileCompiler(FileReader reader) {
		this.reader = reader;
	}

	/**
	 * Default ctor, reads files from the class path.
	 */
	public StaticFileCompiler() {
		reader = new ClassPathFileReader();
	}

	public boolean compile(String file, OutputStream out,
			Map<String, Object> attributes) throws IOException {
		InputStream in = null;
		try {
			in = reader.readFile(file);
			// This check also throws when out is null. The message only names the input stream
			// when the file name itself is null.
			if (in == null || out == null) {
				throw new IOException((file == null ? "InputStream "
						: "OutputStream")
						+ " is not initialized properly.");
			}

			if (in == null)
				return false;

			// Copies raw bytes without interpreting them; the input stream is closed in the
			// finally block even if the copy fails.
			FileUtil.in2out(in, out);
			return true;
		} finally {
			FileUtil.close(in);
		}

	}

}
