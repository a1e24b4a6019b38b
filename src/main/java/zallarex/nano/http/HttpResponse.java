package zallarex.nano.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The response to one request; nothing reaches the client before commit.
 */
public interface HttpResponse {
	public void setContentType(String contentType);

	public OutputStream getOutputStream() throws IOException;

	public void sendError(int code, String message) throws IOException;

	/**
	 * True once sendError was called; WebApplication then renders no view.
	 */
	public boolean hasError();

	public void commit() throws IOException;
}
