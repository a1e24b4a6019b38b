package zallarex.nano.internal.exception;

/**
 * A failure to serve a request, answered with the given HTTP status.
 */
public class ServerException extends Exception {
	private static final long serialVersionUID = 1L;

	private int status;

	/**
	 * The status becomes the HTTP status code, e.g. 404 or 500 as thrown by WebApplication.
	 */
	public ServerException(int status, String message) {
		super(message);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
