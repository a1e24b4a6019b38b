package zallarex.gemfire.security.crypto;

/**
 * Checked exception of the key store and cipher operations.
 */
public class CryptoException extends Exception {

	private static final long serialVersionUID = -3581722069046473415L;

	/**
	 * The cause may be null, as for a missing key or certificate.
	 */
	public CryptoException(String message, Throwable cause) {
		super(message, cause);
	}
}
