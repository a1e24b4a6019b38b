/*
 * Contract for handling one request by writing to its response, reporting failure as
 * ServerException.
 */
package zallarex.nano.internal.http;

import zallarex.nano.http.HttpRequest;
import zallarex.nano.http.HttpResponse;
import zallarex.nano.internal.exception.ServerException;

public interface HttpRequestProcessor {
	public void process(HttpRequest req, HttpResponse resp)
			throws ServerException;
}
