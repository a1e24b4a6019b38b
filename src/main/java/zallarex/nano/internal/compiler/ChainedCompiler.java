/*
 * Single shared compiler that hands a file to each nested compiler in turn and falls back to a
 * class-path static copier when none reports success.
 */
package zallarex.nano.internal.compiler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Chained compiler.
 * 
 * @see Compiler
 * 
 */
public class ChainedCompiler implements Compiler {
	private List<Compiler> nestedCompilers = new ArrayList<Compiler>();
	private Compiler defaultCom = new StaticFileCompiler();
	private static ChainedCompiler compiler = new ChainedCompiler();

	public static Compiler getCompiler() {
		return compiler;
	}

	private ChainedCompiler() {
		nestedCompilers.add(new VelocityCompiler());
	}

	public boolean compile(String file, OutputStream out,
			Map<String, Object> attributes) throws IOException {
		boolean compiled = false;
		for (Compiler compiler : nestedCompilers) {
			if (!compiled)
				compiled = compiler.compile(file, out, attributes);
		}

		// For example, with logo.png the Velocity compiler returns false for a non-.vm name, so
		// the static compiler copies its bytes.
		if (!compiled) {
			compiled = defaultCom.compile(file, out, attributes);
		}

		return compiled;
	}
}
