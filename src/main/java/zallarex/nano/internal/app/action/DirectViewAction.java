/*
 * Action that leaves request and response untouched and returns the mapping's configured direct
 * view as its result.
 */
package zallarex.nano.internal.app.action;

import zallarex.nano.http.HttpRequest;
import zallarex.nano.http.HttpResponse;
import zallarex.nano.internal.app.WebConfig;

public class DirectViewAction extends Action {

	@Override
	public String execute(WebConfig.ActionMapping mapping, HttpRequest req,
			HttpResponse resp) throws Exception {
		return mapping.getDirectView();
	}
}
