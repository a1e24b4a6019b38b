package zallarex.nano.internal.compiler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * A compiler convert an input stream to output stream with special compiling
 * functions such as velocity. For static resource such as image or raw HTML,
 * a static file compiler simply copies raw bytes from input
 * stream(InputStream) to output(OutputStream).
 * 
 * 
 */
public interface Compiler {
	/**
	 * Compile a file to OutputStream.
	 */
	public boolean compile(String fileName, OutputStream out,
			Map<String, Object> attributes) throws IOException;
}
