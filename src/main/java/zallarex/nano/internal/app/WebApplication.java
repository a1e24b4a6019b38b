/*
 * initialize must run before process, because process reads the mappings that initialize loads
 * into config. A request ends in one of three ways: the view is rendered, nothing is rendered when
 * the action returns no view or has already sent an error, or a ServerException is thrown. That
 * exception carries 404 for an unmapped path and 500 for any other failure, with the failure kept
 * as its cause.
 */
package zallarex.nano.internal.app;

import zallarex.nano.http.HttpRequest;
import zallarex.nano.http.HttpResponse;
import zallarex.nano.internal.app.action.Action;
import zallarex.nano.internal.compiler.ChainedCompiler;
import zallarex.nano.internal.exception.ServerException;
import zallarex.nano.internal.http.HttpRequestProcessor;
import zallarex.nano.internal.util.FileUtil;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * A web application whose pages and config file lie on the class path under its root folder.
 * Each request runs the action mapped to its path and renders the view the action returns, with
 * the query parameters and the request itself ("request") as attributes.
 */
public class WebApplication implements Application, HttpRequestProcessor {
	private String root;
	private String configName;
	private WebConfig config;

	public WebApplication(String root, String configName) {
		this.root = root;
		this.configName = configName;
	}

	public void initialize() throws Exception {
		// The resource path is root + "/" + configName, so root "web" and config "web.xml" give
		// "web/web.xml". A missing file becomes a FileNotFoundException rather than leaving config
		// null.
		InputStream in = FileUtil.getResourceAsStream(root + "/" + configName, true);
		if (in == null) {
			throw new FileNotFoundException(root + "/" + configName);
		}
		try {
			config = new WebConfig(in);
		} finally {
			FileUtil.close(in);
		}
	}

	public HttpRequestProcessor getRequestProcessor() {
		return this;
	}

	public void process(HttpRequest req, HttpResponse resp) throws ServerException {
		WebConfig.ActionMapping mapping = config.getActionMapping(req.getPath());
		if (mapping == null) {
			throw new ServerException(404, "Requested resource not found.");
		}
		try {
			// A new action object is built per request through its no-argument constructor, so no
			// action instance is shared between requests.
			Action action = (Action) Class.forName(mapping.getActionClass())
					.getDeclaredConstructor().newInstance();
			String view = action.execute(mapping, req, resp);
			// If the action returns a null view or has already sent an error, the request ends
			// here and nothing is rendered.
			if (view == null || resp.hasError()) {
				return;
			}
			// The content type is guessed from the view's file name, so "index.html" gives
			// text/html. An unknown extension leaves the type unset.
			String type = URLConnection.getFileNameMap().getContentTypeFor(view);
			if (type != null) {
				resp.setContentType(type);
			}
			// The "request" entry is put after the parameters, so a query parameter named
			// "request" is replaced by the request object.
			Map<String, Object> attributes = new HashMap<String, Object>(req.getParameters());
			attributes.put("request", req);
			ChainedCompiler.getCompiler().compile(root + "/" + view, resp.getOutputStream(),
					attributes);
		} catch (ServerException e) {
			// A ServerException from inside the try, such as one thrown by the action, passes on
			// with its own status instead of becoming a 500.
			throw e;
		} catch (Exception e) {
			ServerException se = new ServerException(500, "Internal server error.");
			se.initCause(e);
			throw se;
		}
	}
}
