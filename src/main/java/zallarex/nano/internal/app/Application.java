package zallarex.nano.internal.app;

import zallarex.nano.internal.http.HttpRequestProcessor;

/**
 * An application served by the server; its processor handles each request.
 */
public interface Application {
	/**
	 * WebApplication returns itself here, being its own processor.
	 */
	public HttpRequestProcessor getRequestProcessor();
}
