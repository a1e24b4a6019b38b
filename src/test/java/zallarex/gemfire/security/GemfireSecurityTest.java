/*
 * Starts one secured cache server in this JVM from server/gemfire.properties, with freshly made
 * key stores and CountingAuthentication as its authenticator. Each client runs as a child JVM
 * through SecureClient, and the tests read the outcome it prints. The server, its region and the
 * shared UserAccessController outlive each test. Tests that switch authentication, authorization
 * or the access-control property therefore put them back in finally blocks.
 */
package zallarex.gemfire.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.RegionShortcut;
import com.gemstone.gemfire.cache.operations.GetOperationContext;
import com.gemstone.gemfire.cache.server.CacheServer;
import com.gemstone.gemfire.security.AuthenticationFailedException;

import zallarex.gemfire.security.admin.AccessSettingAgent;
import zallarex.gemfire.security.admin.UserAccessController;
import zallarex.gemfire.security.auth.DefaultAuthentication;
import zallarex.gemfire.security.crypto.PKCSCipherTest;
import zallarex.gemfire.security.principal.AnonymousPrincipal;
import zallarex.gemfire.security.principal.GemfirePrincipal;
import zallarex.messaging.gemfire.GemfireConstants;

import java.io.File;
import java.io.FileInputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A cache server in this JVM with the shipped server/gemfire.properties; each client in a child JVM.
 */
public class GemfireSecurityTest {

	private static final int PORT = 40411;
	private static File dir;
	private static Cache cache;
	private static UserAccessController controller;

	@BeforeClass
	public static void startServer() throws Exception {
		dir = Files.createTempDirectory("gfsecurity").toFile();
		// Makes env.keystore, holding the server's key pair, and env-client.keystore, holding its
		// certificate, in the temp directory that the server and clients read.
		PKCSCipherTest.makeKeyStores(dir, "env");
		// Must be set before the cache is created so that the server picks up the counting
		// authenticator.
		System.setProperty(GemfireConstants.GEMFIRE_SECURITY_AUTHENTICATOR, CountingAuthentication.class.getName());
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream("server/gemfire.properties")) {
			props.load(in);
		}
		props.setProperty("security-server-keystorepath", "stream://" + new File(dir, "env.keystore").toURI());
		props.setProperty("log-file", new File(dir, "server.log").getPath());
		cache = new CacheFactory(props).create();
		// The single entry that clients read back; "get v" in their output comes from this put.
		cache.createRegionFactory(RegionShortcut.REPLICATE).create("secured").put("k", "v");
		CacheServer server = cache.addCacheServer();
		server.setPort(PORT);
		server.start();
		controller = GemfireSecurityRepository.getAccessController();
	}

	@AfterClass
	public static void stopServer() {
		cache.close();
	}

	private static String runClient(String user, String keyStorePassword) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		// Copies only this JVM's --add-opens options to the child, so it gets the same module
		// openings, while all other JVM options are left out.
		for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			if (arg.startsWith("--add-opens")) {
				command.add(arg);
			}
		}
		command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), SecureClient.class.getName(), String.valueOf(PORT), user,
				"stream://" + new File(dir, "env-client.keystore").toURI(), keyStorePassword, new File(dir, user + ".log").getPath()));
		// The temp directory is the working directory, and stderr is merged into stdout so that
		// exception messages show up in the returned text.
		Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		// Reads all output before waitFor, so the child cannot stall on a full output pipe.
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	@Test
	public void logInKeepsOneSessionPerUser() throws Exception {
		// A wrong key store password makes the put fail, and the failure message ends up in the
		// output.
		String out = runClient("Alice", "wrong");
		assertTrue(out, out.contains("put refused") && out.contains("keystore password was incorrect"));

		int before = CountingAuthentication.count.get();
		out = runClient("Alice", "changeit");
		assertTrue(out, out.contains("put ok") && out.contains("get v"));
		// The user is listed in lower case even though the log-in name is mixed case.
		assertTrue(controller.listAccessUser().contains("alice"));
		int after = CountingAuthentication.count.get();
		assertTrue(after > before);

		// A second log-in by the same user must leave the counter unchanged, which means the
		// server kept the first session and did not authenticate again.
		out = runClient("Alice", "changeit");
		assertTrue(out, out.contains("put ok"));
		assertEquals(after, CountingAuthentication.count.get());
	}

	@Test
	public void accessControlRefusesPutsUntilAuthorizationIsDisabled() throws Exception {
		System.setProperty(GemfireConstants.SECURITY_ACCESSOR_CONTROL, RefusePutAccessControl.class.getName());
		try {
			String out = runClient("Bob", "changeit");
			assertTrue(out, out.contains("put refused") && out.contains("NotAuthorizedException") && out.contains("get v"));

			// With authorization disabled, the put passes even though RefusePutAccessControl is
			// still the configured control.
			controller.disableAuthorization();
			out = runClient("Bob", "changeit");
			assertTrue(out, out.contains("put ok"));
		} finally {
			controller.enableAuthorization();
			System.clearProperty(GemfireConstants.SECURITY_ACCESSOR_CONTROL);
		}
	}

	@Test
	public void noAuthenticationLetsInAnAnonymousLowerCasedUser() throws Exception {
		System.setProperty(GemfireConstants.SECURITY_ACCESSOR_CONTROL, RefusePutAccessControl.class.getName());
		controller.disableAuthentication();
		try {
			String out = runClient("Carol", "changeit");
			assertTrue(out, out.contains("get v"));
			// The principal recorded by init is anonymous and lower-cased from the log-in name.
			assertEquals(new AnonymousPrincipal("carol"), RefusePutAccessControl.principal);
		} finally {
			controller.enableAuthentication();
			System.clearProperty(GemfireConstants.SECURITY_ACCESSOR_CONTROL);
		}
	}

	@Test
	public void eachSubjectHoldsOnlyItsOwnUser() {
		DefaultAuthentication auth = new DefaultAuthentication();
		// The earlier log-in must not leave its principal in the next subject: the second subject
		// holds exactly one principal.
		auth.doAuthenticate("alice", "pw", null);
		assertEquals(Collections.singleton(new GemfirePrincipal("bob")), new HashSet<Object>(auth.doAuthenticate("bob", "pw", null).getPrincipals()));
	}

	@Test
	public void agentIsInitialisedWhenAuthorizationIsSwitchedOnLater() {
		RefusePutAccessControl.principal = null;
		GemfireAccessControl control = new GemfireAccessControl(new RefusePutAccessControl());
		controller.disableAuthorization();
		try {
			// init runs while authorization is off; after it is switched back on, the wrapped
			// control must still receive init with the principal at the moment an operation is
			// checked.
			control.init(new GemfirePrincipal("dave"), null, cache);
		} finally {
			controller.enableAuthorization();
		}
		assertTrue(control.authorizeOperation("secured", new GetOperationContext("k", false)));
		assertEquals(new GemfirePrincipal("dave"), RefusePutAccessControl.principal);
	}

	@Test
	public void namedAuthenticatorThatCannotLoadIsNoFallBack() {
		// A class name that cannot be loaded must raise AuthenticationFailedException rather than
		// fall back, and the finally block restores the counting authenticator for the other
		// tests.
		System.setProperty(GemfireConstants.GEMFIRE_SECURITY_AUTHENTICATOR, "zallarex.NoSuchAuthentication");
		try {
			new AccessSettingAgent();
			fail();
		} catch (AuthenticationFailedException expected) {
		} finally {
			System.setProperty(GemfireConstants.GEMFIRE_SECURITY_AUTHENTICATOR, CountingAuthentication.class.getName());
		}
	}
}
