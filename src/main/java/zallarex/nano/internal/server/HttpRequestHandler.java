/*
 * Serves one request on a socket: parses it, routes it to the Application a subclass picks and
 * always commits the response. Each stage records a failure as an error status on the same
 * response rather than throwing, so a parse failure skips processing but still has its error sent.
 */
package zallarex.nano.internal.server;

import zallarex.nano.http.HttpRequest;
import zallarex.nano.http.HttpResponse;
import zallarex.nano.internal.app.Application;
import zallarex.nano.internal.exception.ServerException;
import zallarex.nano.internal.http.HttpResponseImpl;
import zallarex.nano.internal.http.HttpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

public abstract class HttpRequestHandler
{
    private static Logger logger = Logger.getLogger(HttpRequestHandler.class);

    public void handleRequest(Socket socket)
    {
        HttpResponse res = new HttpResponseImpl(socket);
        HttpRequest request = null;
        try {
            // Malformed input signalled by IllegalArgumentException gets 400 with its message; any
            // other parse failure gets a generic 400.
            try {
                InputStream in = socket.getInputStream();
                request = parseRequest(in);
            } catch (IllegalArgumentException e) {
                res.sendError(400, e.getMessage());
            } catch (Exception e) {
                logger.error("Error when parse request:", e);
                res.sendError(400, "Bad request.");
            }

            try {
                // Skipped after a parse error, which also keeps the still null request away from
                // processResponse.
                if (!res.hasError()) {
                    processResponse(request, res);
                }

            } catch (ServerException e) {
                logger.error("Exception when process request:", e);
                res.sendError(e.getStatus(), e.getMessage());
            } catch (Exception e) {
                logger.error("Exception when process request:", e);
                res.sendError(500, "Internal server error.");
            }
        } catch (Exception e) {
            logger.error("Exception when handle request:", e);
        }

        sendResponse(res, socket);
    }

    protected HttpRequest parseRequest(InputStream in)
    {
        return HttpUtil.parseRequest(in);
    }

    protected void processResponse(HttpRequest req, HttpResponse resp) throws ServerException
    {
        Application proj = locateProject(req);
        if (proj == null) {
            throw new ServerException(404, "Requested resource not found.");
        }

        proj.getRequestProcessor().process(req, resp);
    }

    protected abstract Application locateProject(HttpRequest request);

    private void sendResponse(HttpResponse res, Socket socket)
    {
        try {
            // The socket is closed here only when commit fails.
            res.commit();
        } catch (IOException ioe) {
            logger.error("Exception when send response:", ioe);
            try {
                socket.close();
            } catch (Throwable t) {
            }
        }
    }
}
