/*
 * Base for request actions: execute takes a mapping, request and response and returns a string
 * result, and sendInternalError gives subclasses one shared way to answer with an error page.
 */
package zallarex.nano.internal.app.action;

import zallarex.nano.http.HttpRequest;
import zallarex.nano.http.HttpResponse;
import zallarex.nano.internal.app.WebConfig;

import java.io.IOException;

import org.apache.log4j.Logger;

public abstract class Action {
	private static Logger logger = Logger.getLogger(Action.class);

	/**
	 * Known codes get a fixed message and any other code passes a null one, so no body is written.
	 * Write failures are only logged, and the null return lets execute return this call directly.
	 */
	protected String sendInternalError(int error, HttpResponse resp) {
		String value = null;
		switch (error) {
		case 301:
			value = "301 Moved permanently.";
			break;
		case 400:
			value = "400 Bad request. Please check your URL.";
			break;
		case 401:
			value = "401 User is not authorized for this resource.";
			break;
		case 403:
			value = "403 Request resource is forbidden.";
			break;
		case 404:
			value = "404 Request resource not found.";
			break;
		case 500:
			value = "500 Internal server error. Please contact support.";
			break;
		case 501:
			value = "501 Request function is unimplemented.";
			break;
		default:
			// ignore.
			break;
		}
		try {
			resp.sendError(error, value);
		} catch (IOException e) {
			logger.error("Unexpected exception:", e);
		}
		return null;
	}

	public abstract String execute(WebConfig.ActionMapping mapping, HttpRequest req,
			HttpResponse resp) throws Exception;
}
