package zallarex.gemfire.security.crypto;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

/**
 * RSA (PKCS#1 padding) over a key store of the JDK's default type: the client encrypts with the
 * certificate under an alias, the server decrypts with the private key under the same alias.
 * A new Cipher is made per call, since one instance serves all threads.
 */
public class PKCSCipher {

	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	private final KeyStore keyStore;
	private final char[] password;

	private PKCSCipher(byte[] keyStoreData, String password) throws CryptoException {
		// The password both opens the store and unlocks private keys in decryptByKey.
		this.password = password.toCharArray();
		try {
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(new ByteArrayInputStream(keyStoreData), this.password);
		} catch (Exception e) {
			// A failed load, including one with a wrong password, surfaces here as
			// CryptoException.
			throw new CryptoException("Cannot load key store: " + e.getMessage(), e);
		}
	}

	/**
	 * Both factories build the same object; the name only states which kind of store the caller
	 * expects.
	 */
	public static PKCSCipher forCertificate(byte[] keyStore, String password) throws CryptoException {
		return new PKCSCipher(keyStore, password);
	}

	public static PKCSCipher forPrivateKey(byte[] keyStore, String password) throws CryptoException {
		return new PKCSCipher(keyStore, password);
	}

	public byte[] encryptByCertificate(String text, String alias) throws CryptoException {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, getCertificate(alias).getPublicKey());
			// PKCS#1 padding limits the text to the key length in bytes minus 11. For a 2048-bit
			// key that is 256 - 11 = 245 bytes of UTF-8. Longer text fails with CryptoException.
			return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException e) {
			throw new CryptoException("Cannot encrypt by certificate [" + alias + "]: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns null when the data was encrypted with a certificate of another environment.
	 */
	public String decryptByKey(byte[] data, String alias) throws CryptoException {
		try {
			Key key = keyStore.getKey(alias, password);
			if (key == null) {
				// This CryptoException is not a GeneralSecurityException, so it passes the catches
				// below unchanged.
				throw new CryptoException("No private key under alias [" + alias + "]", null);
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key);
			return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
		} catch (BadPaddingException e) {
			// Bad padding means the data was not made with the matching certificate. It yields
			// null instead of an exception, so callers must check for null.
			return null;
		} catch (GeneralSecurityException e) {
			throw new CryptoException("Cannot decrypt by key [" + alias + "]: " + e.getMessage(), e);
		}
	}

	public String getCertificateId(String alias) throws CryptoException {
		// A private key entry also holds its certificate, so the key id and the certificate id are
		// computed alike.
		return getId(alias);
	}

	public String getKeyId(String alias) throws CryptoException {
		return getId(alias);
	}

	/**
	 * The environment identifier: the SHA-1 fingerprint of the public key, the same for a private
	 * key entry and the certificate exported from it.
	 */
	private String getId(String alias) throws CryptoException {
		try {
			// SHA-1 gives 20 bytes, so the id is 40 lower-case hex characters. A negative byte
			// such as -1 prints as "ff".
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(getCertificate(alias).getPublicKey().getEncoded());
			StringBuilder id = new StringBuilder();
			for (byte b : digest) {
				id.append(String.format("%02x", b));
			}
			return id.toString();
		} catch (GeneralSecurityException e) {
			throw new CryptoException("Cannot identify [" + alias + "]: " + e.getMessage(), e);
		}
	}

	private Certificate getCertificate(String alias) throws CryptoException {
		Certificate certificate;
		try {
			certificate = keyStore.getCertificate(alias);
		} catch (GeneralSecurityException e) {
			throw new CryptoException("Cannot read certificate [" + alias + "]: " + e.getMessage(), e);
		}
		// KeyStore returns null for an unknown alias; that is turned into an exception here.
		if (certificate == null) {
			throw new CryptoException("No certificate under alias [" + alias + "]", null);
		}
		return certificate;
	}
}
