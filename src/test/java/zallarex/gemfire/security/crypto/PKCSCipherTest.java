/*
 * Builds key stores with the JDK keytool in child processes and checks PKCSCipher against them.
 * Text encrypted with a certificate decrypts only with the matching private key, and the key id
 * equals the certificate id. makeKeyStores is public so other tests can set up a server key store
 * and its client key store the same way.
 */
package zallarex.gemfire.security.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PKCSCipherTest {

	/**
	 * Makes, with the README's keytool commands, a server key store 'name.keystore' (RSA key pair
	 * under gemfire.environment) and a client key store 'name-client.keystore' (its certificate).
	 */
	public static void makeKeyStores(File dir, String name) throws Exception {
		String server = makeKeyPair(dir, name);
		String cer = new File(dir, name + ".cer").getPath();
		// The certificate goes from the server store into a .cer file and then into a new client
		// store under the same alias; both stores use the password "changeit".
		keytool("-exportcert", "-alias", "gemfire.environment", "-keystore", server, "-storepass", "changeit", "-file", cer);
		keytool("-importcert", "-noprompt", "-alias", "gemfire.environment", "-file", cer,
				"-keystore", new File(dir, name + "-client.keystore").getPath(), "-storepass", "changeit");
	}

	private static String makeKeyPair(File dir, String name) throws Exception {
		String server = new File(dir, name + ".keystore").getPath();
		keytool("-genkeypair", "-alias", "gemfire.environment", "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=" + name, "-validity", "3650", "-keystore", server, "-storepass", "changeit");
		return server;
	}

	private static void keytool(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(args));
		// Puts the keytool path at index 0 so that the given arguments follow the executable.
		command.add(0, System.getProperty("java.home") + "/bin/keytool");
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		// A non-zero exit code fails the test, with keytool's combined output as the message.
		assertEquals(out, 0, p.waitFor());
	}

	@Test
	public void keyDecryptsItsCertificateOnlyAndSharesItsId() throws Exception {
		File dir = Files.createTempDirectory("pkcs").toFile();
		makeKeyStores(dir, "env1");
		// A second, unrelated key pair under the same alias serves as the mismatching certificate.
		String otherEnv = makeKeyPair(dir, "env2");
		String alias = "gemfire.environment";
		PKCSCipher key = PKCSCipher.forPrivateKey(Files.readAllBytes(new File(dir, "env1.keystore").toPath()), "changeit");
		PKCSCipher cert = PKCSCipher.forCertificate(Files.readAllBytes(new File(dir, "env1-client.keystore").toPath()), "changeit");
		PKCSCipher otherCert = PKCSCipher.forCertificate(Files.readAllBytes(new File(otherEnv).toPath()), "changeit");

		// The non-ASCII character checks that the text comes back intact after encryption and
		// decryption.
		assertEquals("s\u00e9cret", key.decryptByKey(cert.encryptByCertificate("s\u00e9cret", alias), alias));
		assertEquals(key.getKeyId(alias), cert.getCertificateId(alias));
		assertNotEquals(key.getKeyId(alias), otherCert.getCertificateId(alias));
		// Ciphertext made with another environment's certificate decrypts to null rather than
		// throwing.
		assertNull(key.decryptByKey(otherCert.encryptByCertificate("secret", alias), alias));
	}
}
