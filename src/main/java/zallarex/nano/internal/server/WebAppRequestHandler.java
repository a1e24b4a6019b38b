/*
 * Handler that sends every request to one WebApplication built from "requestconfig.xml" and
 * initialized in the constructor; if initialization fails, the handler cannot be constructed.
 */
package zallarex.nano.internal.server;

import zallarex.nano.http.HttpRequest;
import zallarex.nano.internal.app.Application;
import zallarex.nano.internal.app.WebApplication;

public class WebAppRequestHandler extends HttpRequestHandler
{
    private WebApplication project = null;

    public WebAppRequestHandler()
    {
        try {
            project = new WebApplication("web", "requestconfig.xml");
            project.initialize();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot initialize instance of WebApplication.", e);
        }
    }

	@Override
	protected Application locateProject(HttpRequest request)
	{
		// Never null once constructed, so the 404 path of processResponse is not reached.
		return project;
	}

}
