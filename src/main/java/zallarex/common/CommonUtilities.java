package zallarex.common;

public class CommonUtilities {
	/**
	 * Converts the given throwable into an exception that only uses
	 * java.* exception classes.
	 * 
	 * @param e
	 * @return
	 */
	public static Exception createException(Throwable e) {
		// Callers receive a plain Exception or a java.* throwable, so the receiving side needs no
		// application exception classes on its classpath.
		return createException(e, Exception.class);
	}

	/**
	 * Returns java.* throwables of the type clz as they are; any other
	 * throwable (and its causes) is wrapped in a plain Exception carrying the original class
	 * name, message and stack trace.
	 * 
	 * @param e
	 * @param clz
	 * @return
	 */
	private static <T extends Throwable> T createException(Throwable e,
			Class<? extends T> clz) {
		// Package-name check; a java.* throwable of the requested kind, such as a RuntimeException,
		// is returned unchanged and its causes are not rewritten. A java.* Error asked for as an
		// Exception is wrapped like any other throwable.
		if (e.getClass().getName().startsWith("java") && clz.isInstance(e)) {
			return clz.cast(e);
		}

		StackTraceElement[] stackTrace = e.getStackTrace();
		Exception newEx = new Exception("(" + e.getClass().getName() + ")"
				+ e.getMessage());

		newEx.setStackTrace(stackTrace);

		if (e.getCause() != null) {
			// Causes are converted recursively, so every link in the chain follows the same java.*
			// rule.
			newEx.initCause(createException(e.getCause(), Throwable.class));
		}

		return clz.cast(newEx);
	}
}
