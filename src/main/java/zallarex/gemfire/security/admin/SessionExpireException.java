package zallarex.gemfire.security.admin;

import com.gemstone.gemfire.security.AuthenticationFailedException;

/**
 * Thrown while authenticating a user whose session has expired; reaches the client as an
 * authentication failure.
 */
public class SessionExpireException extends AuthenticationFailedException {

	private static final long serialVersionUID = 6190553524380125417L;

	/**
	 * Callers that catch AuthenticationFailedException handle an expired session the same way.
	 */
	public SessionExpireException(String message) {
		super(message);
	}
}
