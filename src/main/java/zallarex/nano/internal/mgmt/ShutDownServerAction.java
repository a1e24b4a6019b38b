/*
 * Action that shuts down the running HttpServer instance when its mapping is requested, logging
 * any failure instead of passing it on to the caller.
 */
package zallarex.nano.internal.mgmt;

import zallarex.nano.http.HttpRequest;
import zallarex.nano.http.HttpResponse;
import zallarex.nano.internal.app.WebConfig;
import zallarex.nano.internal.app.action.Action;
import zallarex.nano.internal.server.HttpServer;

import org.apache.log4j.Logger;

public class ShutDownServerAction extends Action
{
    private Logger logger = Logger.getLogger(ShutDownServerAction.class);

    public ShutDownServerAction()
    {

    }

    @Override
    public String execute(WebConfig.ActionMapping mapping, HttpRequest req, HttpResponse resp) throws Exception
    {
        try {
            HttpServer.getRunningInstance().shutDown();
        } catch (Exception e) {
            logger.error("Failed to shut down server:", e);
        }
        // Returns null whether or not the shutdown worked.
        return null;
    }
}
