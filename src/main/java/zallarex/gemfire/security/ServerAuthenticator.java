/*
 * Authenticates clients on the server side. It decrypts the password a client sent, using a
 * private key from the server key store, checks the user with a pluggable UserAuthentication, and
 * registers a session principal. init must run before authenticate, because it sets the alias and
 * the shared static cipher, setting manager and session manager. When client/server authentication
 * was disabled at construction, authenticate returns an anonymous principal without using any of
 * them. A principal the session manager already holds for the properties is reused, so
 * doAuthenticate runs only for a new session.
 */
package zallarex.gemfire.security;

import com.gemstone.gemfire.LogWriter;
import com.gemstone.gemfire.distributed.DistributedMember;
import com.gemstone.gemfire.security.AuthenticationFailedException;
import com.gemstone.gemfire.security.AuthenticationRequiredException;
import com.gemstone.gemfire.security.Authenticator;
import com.gemstone.gemfire.security.GemFireSecurityException;

import zallarex.gemfire.security.admin.AccessSessionManager;
import zallarex.gemfire.security.admin.AccessSettingManager;
import zallarex.gemfire.security.admin.SessionExpireException;
import zallarex.gemfire.security.auth.DefaultAuthentication;
import zallarex.gemfire.security.auth.UserAuthentication;
import zallarex.gemfire.security.cfg.CFGServiceOperator;
import zallarex.gemfire.security.crypto.CryptoException;
import zallarex.gemfire.security.crypto.PKCSCipher;
import zallarex.gemfire.security.principal.AnonymousPrincipal;

import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ServerAuthenticator implements Authenticator {

	private final static Logger logger = Logger.getLogger(ServerAuthenticator.class);
	public static final String KEYSTORE_ALIAS = "security-alias";
	public static final String KEYSTORE_PASSWORD = "security-keystorepass";

	private static final String PROMPT = "ServerAuthenticator: ";
	/**
	 * Shared by every instance; set only once, by initCipher under the class lock.
	 */
	private static PKCSCipher cipher;
	private static AccessSessionManager sessionManager;
	private static AccessSettingManager settingManager;
	
	private String alias;

	/**
	 * @deprecated please use zallarex.gemfire.security.GemfireSecurityFactory.clientAuthenticator
	 * in the property 'security-client-authenticator'.
	 */
	@Deprecated
	public static Authenticator create() {
		logger.warn("Please use zallarex.gemfire.security.GemfireSecurityFactory.clientAuthenticator in prperty 'security-client-authenticator'");
		return new ServerAuthenticator();
	}

	/**
	 * Read once, when each instance is built, so switching authentication on or off later affects
	 * only authenticators created afterwards.
	 */
	private boolean enableAuth = !GemfireSecurityRepository.getAccessSettingManager().isCSAuthenticationDisabled();
	private static UserAuthentication authenticator;
	static {
		try {
			// The class named by the system property 'gemfire.security.authenticator' must have a
			// public no-arg constructor. Only an unset property falls back to DefaultAuthentication;
			// a named class that cannot be made fails authentication.
			authenticator = (UserAuthentication) Class.forName(System.getProperty("gemfire.security.authenticator")).newInstance();
		} catch (Exception e) {
			// An unset property makes Class.forName(null) throw, which lands here; only that case
			// falls back to DefaultAuthentication.
			if (System.getProperty("gemfire.security.authenticator") != null)
				throw new AuthenticationFailedException("can not load configured gemfire authenticator", e);
			logger.error("can not get configured gemfire authenticator load the default one DTI..");
			authenticator = new DefaultAuthentication();
		}
	}

	/* (non-Javadoc)
	 * @throws AuthenticationRequiredException 
	 * @see com.gemstone.gemfire.security.Authenticator#authenticate(java.util.Properties, com.gemstone.gemfire.distributed.DistributedMember)
	 */
	public Principal authenticate(Properties props, DistributedMember member) throws AuthenticationFailedException {

		if (logger.isDebugEnabled()) {
			logger.debug("entering ServerAuthenticator-authenticate");
			logger.debug("receiving authenticate request from: " + member);
		}
		try {
			String userName = props.getProperty(ClientAuthInitialize.USER_NAME);
			// The anonymous principal carries the lower-cased name, or an empty one if none was
			// sent; for example, 'Alice' becomes 'alice'.
			if (!enableAuth) {
				Principal principal = new AnonymousPrincipal(userName == null ? "" : userName.toLowerCase());
				logger.info(PROMPT + "No Authentication required, user is treated as: " + principal);
				return principal;
			}
			
			//check possible expire session
			if(sessionManager.sessionExpire(userName)) {
				SessionExpireException expireExp = new SessionExpireException("user "+userName+" has expired..");
				logger.error("user "+userName+" has expired..",expireExp);
				throw expireExp;
			}
			
			// get user name from the received properties
			if (userName == null) { throw new AuthenticationRequiredException(PROMPT + "user name property [" + ClientAuthInitialize.USER_NAME +
				"] not provided"); }
			
			// The lower-cased name is written back into props, so the session manager later sees
			// 'alice' whether the client sent 'Alice' or 'alice'.
			userName = userName.toLowerCase();
			props.put(ClientAuthInitialize.USER_NAME, userName);
			logger.debug("the user name is: " + userName);

			// get password and decrypt it 
			String encryptedPassword = props.getProperty(ClientAuthInitialize.PASSWORD);
			// An empty value is refused in the same way as a missing one.
			if (encryptedPassword == null || encryptedPassword.length() == 0) { throw new AuthenticationRequiredException(PROMPT +
				"No password received"); }
			String password;
			String envName;
			try {
				// The bytes are rebuilt with ISO-8859-1, the charset the client used to turn the
				// ciphertext into a string; it maps each byte to one char and back, so the
				// ciphertext is restored unchanged.
				password = cipher.decryptByKey(encryptedPassword.getBytes("ISO-8859-1"), alias);
				envName = cipher.getKeyId(alias);
			} catch (UnsupportedEncodingException e) {
				// Every Java platform must support ISO-8859-1, so this branch is not expected to
				// run.
				throw new Error(e);
			} catch (CryptoException ex) {
				logger.warn(PROMPT + "user is authenticated as: ");
				throw new AuthenticationFailedException(PROMPT + "Cannot decrypt password", ex);
			}

			// A null result is logged as a client connecting to another environment, and the
			// password becomes empty, leaving the verdict to the authenticator.
			if (password == null) {
				logger.warn("The client [" + userName + "] is trying to connect to inconsistent environment (server id " + envName + ")");
				password = ClientAuthInitialize.NO_PASSWORD;
			}
			
			// The decrypted password replaces the encrypted one in props before the session
			// manager reads them.
			props.put(ClientAuthInitialize.PASSWORD, password);
			Principal principal = sessionManager.getPrincipal(props);
			// With no existing session, the user is verified and then registered. If
			// doAuthenticate or register throws a SecurityException, the session is unregistered
			// and the exception is rethrown.
			if(principal == null){
				//perform authentication
				try{
					authenticator.doAuthenticate(userName, password, null);
					principal = sessionManager.register(props);
				}catch(SecurityException se){
					sessionManager.unregister(props);
					throw se;
				}
			}

			return principal;
		} catch (GemFireSecurityException securityEx) {
			logger.error(securityEx);
			throw securityEx;
		} catch (Exception ex) {
			logger.warn("Server cannot perform authentication: ", ex);
			throw new GemFireSecurityException(PROMPT + "server cannot perform authenticate - ", ex);
		} finally {
			logger.debug("exiting ServerAuthenticator-authenticate");
		}
	}

	/* (non-Javadoc)
	 * @see com.gemstone.gemfire.security.Authenticator#init(java.util.Properties, com.gemstone.gemfire.LogWriter, com.gemstone.gemfire.LogWriter)
	 */
	public void init(Properties systemProps, LogWriter systemLogger, LogWriter securityLogger) throws AuthenticationFailedException {
		
		// This only logs the mode. The cipher and managers are still set up, because they are
		// static and shared.
		if (!enableAuth) {
			logger.info("The system is current in No Authentication Mode.");
		}
		
		alias = getKeyStoreAlias(systemProps);

		// load cipher object for decrypt password
		initCipher(systemProps);
		
		// load user manager
		initUserManager(systemProps);

		logger.debug("init server authenticator now");
	}

	private void initCipher(Properties systemProps)  {
		// Locks on the class, not the instance, because the cipher is static and several
		// authenticators may run init.
		synchronized (ServerAuthenticator.class) {
			// the cipher is shared and set up only once
			if (cipher == null) {
				try {
					byte[] keyStoreContent;
					try {
						// Any failure to load the key store is reported as a failed
						// authentication.
						keyStoreContent = CFGServiceOperator.getServerKeyStoreFile();
					} catch (Exception namingEx) {
						throw new AuthenticationFailedException(PROMPT + "Cannot load key store from resource.", namingEx);
					}

					// set up the cipher
					cipher = PKCSCipher.forPrivateKey(keyStoreContent, getKeyStorePassword(systemProps));
				} catch (Exception e) {
					// Every exception here, including the AuthenticationFailedException above, is
					// rewrapped with the same message.
					throw new AuthenticationFailedException(e.getMessage(), e);
				}
			}
		}
	}
	
	/**
	 * The static managers are fetched from the repository only once, but the client/server
	 * authenticator is initialised with the given properties on every call.
	 */
	private synchronized void initUserManager(Properties systemProps)  {
		if(settingManager == null)
			settingManager = GemfireSecurityRepository.getAccessSettingManager();
			
		settingManager.getCSAuthenticator().init(systemProps);
		
		if(sessionManager == null)
			sessionManager = GemfireSecurityRepository.getAccessSessionManager();
	}

	protected String getKeyStorePassword(Properties systemProps) {
		// Defaults to 'changeit' when the property is unset.
		return systemProps.getProperty(KEYSTORE_PASSWORD, "changeit");
	}

	protected String getKeyStoreAlias(Properties systemProps) {

		// This must name the key that matches the certificate the client encrypts with; both sides
		// default to 'gemfire.environment'.
		return systemProps.getProperty(KEYSTORE_ALIAS, "gemfire.environment");
	}

	/* (non-Javadoc)
	 * @see com.gemstone.gemfire.security.Authenticator#close()
	 */
	public void close() {
		logger.debug("done server authenticator.");
	}
}
