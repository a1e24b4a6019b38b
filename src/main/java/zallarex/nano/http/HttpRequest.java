package zallarex.nano.http;

import java.util.Map;

/**
 * A parsed HTTP request: method, path and query parameters.
 */
public interface HttpRequest {
	public String getMethod();

	/**
	 * Without the query string; WebApplication looks up its action mapping by this.
	 */
	public String getPath();

	public Map<String, String> getParameters();
}
