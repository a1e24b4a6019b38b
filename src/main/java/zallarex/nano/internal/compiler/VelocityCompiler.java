/*
 * Renders Velocity templates into an output stream, copying the attribute map into a template
 * context. Each constructor builds a property set and passes it to initialize, which configures
 * the static Velocity engine, so all instances share one engine. compile declines non-.vm names by
 * returning false, which lets a chained caller try another compiler. It turns Velocity lookup and
 * parse failures into FileNotFoundException.
 */
package zallarex.nano.internal.compiler;

import zallarex.nano.internal.util.FileUtil;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

/**
 * A velocity compiler compile a velocity file(.vm) to output stream.
 * 
 * 
 */
public class VelocityCompiler implements Compiler {
	private static Logger logger = Logger.getLogger(VelocityCompiler.class);

	private Properties compilerProps = null;

	/**
	 * Loads engine properties from the named file; any load failure is logged and rethrown
	 * unchecked, so construction fails rather than falling back to defaults.
	 */
	public VelocityCompiler(String fileName) {
		Properties props = null;

		try {
			props = FileUtil.loadProperties(fileName);
		} catch (Exception e) {
			logger.error("Failed to initialize VelocityComplier instance with file:"
					+ fileName, e);
			throw new IllegalStateException(e);
		}

		initialize(props);
	}

	public VelocityCompiler(Properties props) {
		initialize(props);
	}

	/**
	 * Templates are loaded from the class path, so a name like pages/home.vm is resolved as a
	 * class-path resource.
	 */
	public VelocityCompiler() {
		Properties props = new Properties();
		props.setProperty("resource.loader", "classpath");
		props.setProperty("classpath.resource.loader.class",
				"org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
		props.setProperty("file.resource.loader.cache", "false");
		props.setProperty(
				"velocimacro.permissions.allow.inline.local.scale", "true");
		initialize(props);
	}

	/**
	 * A null property set becomes empty, so the engine starts with its built-in settings; init
	 * failures surface as IllegalStateException.
	 */
	private void initialize(Properties props) {
		compilerProps = props;
		compilerProps = compilerProps == null ? new Properties()
				: compilerProps;

		if (logger.isDebugEnabled()) {
			logger.debug("Initialize velocity compiler with properties: "
					+ compilerProps);
		}

		try {
			Velocity.init(compilerProps);
		} catch (Exception e) {
			throw new IllegalStateException(
					"Failed to initialize velociti compiler.", e);
		}
	}

	public boolean compile(String file, OutputStream out,
			Map<String, Object> attributes) throws IOException {
		if (file == null || out == null)
			throw new IOException((file == null ? "Input file "
					: "OutputStream") + "is not initialized properly.");

		// Returning false rather than throwing lets ChainedCompiler fall through to the static
		// compiler.
		if (!file.endsWith(".vm"))
			return false;

		if (logger.isDebugEnabled()) {
			logger.debug("Compile file [" + file + "] with attributes:"
					+ attributes);
		}

		VelocityContext context = new VelocityContext();
		if (attributes != null) {
			for (Map.Entry<String, Object> entry : attributes.entrySet()) {
				context.put(entry.getKey(), entry.getValue());
			}
		}

		try {
			Template template = Velocity.getTemplate(file);
			if (template == null)
				throw new FileNotFoundException("Unable to locate file ["
						+ file + "]");

			// The writer is flushed, not closed, so the caller's stream stays open for further
			// output.
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
			template.merge(context, writer);
			writer.flush();
			return true;
		} catch (ResourceNotFoundException e) {
			throw new FileNotFoundException("Unable to locate file [" + file
					+ "]:" + e.getMessage());
		} catch (ParseErrorException e) {
			throw new FileNotFoundException("Unable to compile file [" + file
					+ "]:" + e.getMessage());
		} catch (IOException e) {
			// IOExceptions, including the FileNotFoundException thrown above, pass through
			// unchanged; the next branch wraps anything else.
			throw e;
		} catch (Exception e) {
			logger.error(e);
			throw new IOException("Unable to compile file [" + file + "]:"
					+ e.getMessage());
		}
	}
}
