package zallarex.gemfire.security;

import com.gemstone.gemfire.LogWriter;
import com.gemstone.gemfire.distributed.DistributedMember;
import com.gemstone.gemfire.security.AuthInitialize;
import com.gemstone.gemfire.security.AuthenticationFailedException;

import zallarex.gemfire.Constants;
import zallarex.gemfire.security.cfg.CFGServiceOperator;
import zallarex.gemfire.security.crypto.CryptoException;
import zallarex.gemfire.security.crypto.PKCSCipher;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * <p>
 * Client side authentication handler for a Gemfire Cache (as well as Cache Server).
 * </p>
 * <p>
 * The password is encrypted with a certificate from the client key store; the
 * certificate alias is configurable through the 'security-alias' property and
 * the key store password through 'security-keystore-pass'.
 * </p>
 * <p>
 * If 'security-alias' is not set, the password is encrypted by the default alias
 * 'gemfire.environment'.
 * </p>
 */
public class ClientAuthInitialize implements AuthInitialize {

	/**
	 * Every instance of this class logs through this one log4j logger.
	 */
	private static final Logger logger = Logger.getLogger(ClientAuthInitialize.class);
	public static final String AUTH_TYPE = "security-auth-type";

	/**
	 * The user name property sent to the server for authentication.
	 */
	static final String USER_NAME = "security-username";
	/**
	 * The password property is used by client performing authentication
	 * to server.
	 */
	static final String PASSWORD = "security-password";
	static final String ENV = "security-env";

	static final String HOST = "security-host";
	static final String PID = "security-pid";

	private static final String PUBLIC_KEYSTORE_PASSWORD = "security-keystore-pass";
	private static final String PUBLIC_KEY_ALIAS = "security-alias";
	private static final String PROMPT = "ClientAuthInitialize: ";
	public static final String NO_PASSWORD = "";

	private String envName;
	private PKCSCipher theCipher;

	public void init(LogWriter systemLogger, LogWriter securityLogger) throws AuthenticationFailedException {
		logger.debug("init client auth initialize");
	}

	/**
	 * create() always returns this one shared instance, so envName and the cached cipher are kept
	 * across all getCredentials calls.
	 */
	private static ClientAuthInitialize instance = new ClientAuthInitialize();

	public static AuthInitialize create() {
		return instance;
	}

	/**
	 * <p>
	 * Builds the credentials sent to the server: the user name and the password
	 * encrypted by the configured certificate.
	 * </p>
	 */
	public Properties getCredentials(Properties securityProps, DistributedMember server, boolean isPeer) throws AuthenticationFailedException {
		if (logger.isDebugEnabled()) {
			logger.debug("prepare credentials sent to server " + server + ", is Peer? " + isPeer);
		}
		try {
			// securityProps holds more than the credentials (e.g. key store settings),
			// so only the needed properties are copied into a new object.
			Properties newProps = new Properties();
			// Throws AuthenticationFailedException when no user name resolves; it is logged once
			// below and rethrown unchanged.
			String userName = getUserName(securityProps);
			newProps.setProperty(USER_NAME, userName);
			newProps.setProperty(ClientAuthInitialize.PASSWORD, encryptPassword(getPassword(securityProps), securityProps));
			// at last, print the result of user name, for trace on both server and client side
			logger.info("Client is authenticating user as : " + userName);
			return newProps;
		} catch (AuthenticationFailedException ex) {
			logger.error("Cannot prepare credentials sent to server: " + ex.getMessage(), ex);
			throw ex;
		} catch (RuntimeException ex) {
			logger.error("the credentials cannot be initialized: " + ex.toString(), ex);
			throw ex;
		}
	}

	/**
	 * Encrypts with the certificate under the configured alias and returns the ciphertext as an
	 * ISO-8859-1 string. That charset maps each byte 0-255 to one char, so the server can rebuild
	 * the exact bytes with getBytes("ISO-8859-1").
	 */
	protected String encryptPassword(String passwd, Properties securityProps) {
		byte[] data;
		String alias = getAlias(securityProps);
		try {
			PKCSCipher cipher = getCipher(securityProps);
			data = cipher.encryptByCertificate(passwd, alias);
			String newEnvName = cipher.getCertificateId(alias);
			// Logs the environment identifier only when it first appears or changes, not on every
			// connect.
			if (envName == null || !envName.equals(newEnvName)) {
				envName = newEnvName;
				if (logger.isInfoEnabled()) {
					logger.info("Trying to connect the server with environment identifier [" + envName + "]");
				}
			}
		} catch (CryptoException ex) {
			throw new AuthenticationFailedException(PROMPT + "Encrypt password by certificat encounts error: " + ex.getMessage(), ex);
		}
		try {
			return new String(data, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			logger.fatal("Cannot encode string: " + e.getMessage(), e);
			// Every Java platform must support ISO-8859-1, so this branch is not expected to run;
			// it is turned into an Error instead of being returned.
			throw new Error(e);
		}
	}

	/**
	 * Builds the cipher lazily, once per instance, under the object lock. Later calls keep the
	 * first key store and password even if securityProps changes.
	 */
	protected synchronized PKCSCipher getCipher(Properties securityProps) throws CryptoException {
		if (theCipher == null) {
			byte[] keyStoreData = getKeyStoreData();
			String keyStorePass = getKeyStorePassword(securityProps);
			theCipher = PKCSCipher.forCertificate(keyStoreData, keyStorePass);
		}
		return theCipher;
	}

	public void close() {
		logger.debug("end client auth initialize");
	}

	protected String getUserName(Properties securityProps) {
		// Falls back to Constants.UID when the property is absent, so the null check below only
		// fires if that fallback is itself null.
		String userName = securityProps.getProperty(USER_NAME, Constants.UID);
		if (userName == null) { throw new AuthenticationFailedException(PROMPT + "user name property [" + USER_NAME + "] not set."); }
		return userName;
	}

	protected String getPassword(Properties securityProps) {
		String passwd = securityProps.getProperty(PASSWORD);
		// A missing password is sent as the empty string, not rejected; the server rejects an
		// empty decoded value.
		if (passwd == null) {
			passwd = NO_PASSWORD;
			logger.debug("No password set in client auth initialize.");
		}
		return passwd;
	}

	protected byte[] getKeyStoreData() {
		return CFGServiceOperator.getClientKeyStoreFile();
	}

	protected String getAlias(Properties securityProps) {
		// Defaults to "gemfire.environment"; this must match the alias the server reads through
		// ServerAuthenticator.KEYSTORE_ALIAS.
		String alias = securityProps.getProperty(PUBLIC_KEY_ALIAS, "gemfire.environment");
		if (alias == null) { throw new AuthenticationFailedException(PROMPT + "key alias name property [" + PUBLIC_KEY_ALIAS + "] not set."); }
		return alias;
	}

	protected String getKeyStorePassword(Properties securityProps) {
		// The property name differs from the server's KEYSTORE_PASSWORD ("security-keystorepass"),
		// so each side is set separately.
		return securityProps.getProperty(PUBLIC_KEYSTORE_PASSWORD, "changeit");
	}

}
