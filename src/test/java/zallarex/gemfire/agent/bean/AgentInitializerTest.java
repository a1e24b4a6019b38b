/*
 * Builds a temporary folder with key stores, a gemfire.properties copied from the shipped one with
 * its ports and log file changed, and a generated cache.xml, then starts a cache server from it in
 * a child JVM and retries an admin JMX log-in until it works. Each test drives one group of MBeans
 * through invoke and getAttribute on that one shared connection. JUnit runs the tests in name
 * order, so oql sees /orders before region clears it, and zShutdownServerEndsTheServer runs last.
 */
package zallarex.gemfire.agent.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import zallarex.gemfire.security.SecureClient;
import zallarex.gemfire.security.crypto.PKCSCipherTest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A cache server in a child JVM with the shipped server/gemfire.properties and a cache.xml naming
 * AgentInitializer; each job through a JMX client with log-in. The last test shuts the server down.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AgentInitializerTest {

	/**
	 * The cache-server port written into cache.xml; the admin test expects BridgePort to report it
	 * and the security test's client connects to it.
	 */
	private static final int SERVER_PORT = 40441;
	/**
	 * Port 3460 must match the port parameter given to AgentInitializer in cache.xml.
	 */
	private static final String URL = "service:jmx:rmi:///jndi/rmi://localhost:3460/DefaultDomain";
	private static final String ADMIN = "GFI_Gemfire:name=Admin";
	private static final String ORDERS = "GFI_Gemfire:type=Region, name=/orders";
	private static final String PARTS = "GFI_Gemfire:type=Region, name=/parts";
	private static final String BULK = "GFI_Gemfire:type=Region, name=/bulk";
	private static File dir;
	private static Process server;
	private static JMXConnector connector;
	private static MBeanServerConnection conn;

	@BeforeClass
	public static void startServer() throws Exception {
		dir = Files.createTempDirectory("gfagent").toFile();
		// Writes env.keystore, used by the server here, and env-client.keystore, used by the
		// client in the security test.
		PKCSCipherTest.makeKeyStores(dir, "env");
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream("server/gemfire.properties")) {
			props.load(in);
		}
		props.setProperty("security-server-keystorepath", "stream://" + new File(dir, "env.keystore").toURI());
		// Locator, TCP and membership ports are pinned to a fixed range next to SERVER_PORT,
		// replacing whatever the shipped file sets.
		props.setProperty("start-locator", "localhost[40442]");
		props.setProperty("tcp-port", "40443");
		props.setProperty("membership-port-range", "40444-40449");
		props.setProperty("log-file", "server.log");
		try (FileOutputStream out = new FileOutputStream(new File(dir, "gemfire.properties"))) {
			props.store(out, null);
		}
		// The bulk region is opened here and closed after the entries at the end of the cache.xml
		// text; its index uses the iterator alias b, which the bulkRegion test depends on.
		StringBuilder bulk = new StringBuilder("<region name=\"bulk\" refid=\"PARTITION\">"
				+ "<index name=\"byLength\" from-clause=\"/bulk b\" expression=\"b.length\"/>");
		// 12000 entries give clearRegion on /bulk many keys to remove.
		for (int i = 0; i < 12000; i++) {
			bulk.append("<entry><key><string>k" + i + "</string></key><value><string>v</string></value></entry>");
		}
		Files.write(new File(dir, "cache.xml").toPath(), ("<?xml version=\"1.0\"?>\n<!DOCTYPE cache PUBLIC "
				+ "\"-//GemStone Systems, Inc.//GemFire Declarative Caching 8.0//EN\" \"http://www.gemstone.com/dtd/cache8_0.dtd\">\n"
				+ "<cache><cache-server port=\"" + SERVER_PORT + "\"/>"
				+ "<region name=\"orders\" refid=\"REPLICATE\">"
				+ "<entry><key><string>k1</string></key><value><string>v1</string></value></entry>"
				+ "<entry><key><string>k2</string></key><value><string>v2</string></value></entry></region>"
				+ "<region name=\"parts\" refid=\"PARTITION\"/><region name=\"secured\" refid=\"REPLICATE\"/>" + bulk + "</region>"
				+ "<initializer><class-name>" + AgentInitializer.class.getName() + "</class-name>"
				+ "<parameter name=\"port\"><string>3460</string></parameter></initializer></cache>").getBytes());

		List<String> command = java("-Djmx.security.enable=true",
				"-Djmx.security.authenticator=zallarex.gemfire.security.auth.DefaultAuthentication", "-Dworkspace=GFI_DEV_NY",
				"-DgemfirePropertyFile=gemfire.properties", "-Dgemfire.cache-xml-file=cache.xml",
				"com.gemstone.gemfire.distributed.ServerLauncher", "start", "s1", "--disable-default-server");
		// The child's combined output goes to launcher.out, which becomes the message if start-up
		// fails.
		server = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "launcher.out")).start();
		long end = System.currentTimeMillis() + 120 * 1000L;
		// Retries once a second; gives up with the launcher output once the child has died or the
		// 120 seconds have passed, keeping the last connect error as the cause.
		while (connector == null) {
			try {
				connector = connect("admin");
			} catch (Exception e) {
				if (!server.isAlive() || System.currentTimeMillis() > end) {
					throw new IllegalStateException(new String(Files.readAllBytes(new File(dir, "launcher.out").toPath())), e);
				}
				Thread.sleep(1000);
			}
		}
		conn = connector.getMBeanServerConnection();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// Close errors are ignored so stopping the child still happens.
		if (connector != null) {
			try {
				connector.close();
			} catch (Exception ignored) {
			}
		}
		// The last test normally ends the server already; destroy is used only if it is still
		// alive.
		if (server != null && server.isAlive()) {
			server.destroy();
			server.waitFor(30, TimeUnit.SECONDS);
		}
	}

	/**
	 * Builds a command for a child JVM with this JVM's java binary and class path, copying only
	 * the --add-opens arguments this JVM was started with.
	 */
	private static List<String> java(String... args) {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			if (arg.startsWith("--add-opens")) {
				command.add(arg);
			}
		}
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.addAll(Arrays.asList(args));
		return command;
	}

	private static JMXConnector connect(String user) throws Exception {
		Map<String, Object> env = new HashMap<String, Object>();
		// Every user logs in with the same password, pw; only the user name selects the roles.
		env.put(JMXConnector.CREDENTIALS, new String[] { user, "pw" });
		return JMXConnectorFactory.connect(new JMXServiceURL(URL), env);
	}

	/**
	 * Derives the signature from each argument's runtime class, with Boolean mapped to the
	 * primitive boolean; for example "toString", 10, false gives java.lang.String,
	 * java.lang.Integer, boolean. Arguments must not be null, or getClass throws.
	 */
	private static Object op(MBeanServerConnection c, String name, String op, Object... args) throws Exception {
		String[] signature = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			signature[i] = args[i] instanceof Boolean ? "boolean" : args[i].getClass().getName();
		}
		return c.invoke(new ObjectName(name), op, args, signature);
	}

	private static Object op(String name, String op, Object... args) throws Exception {
		return op(conn, name, op, args);
	}

	private static Object attr(String name, String attribute) throws Exception {
		return conn.getAttribute(new ObjectName(name), attribute);
	}

	/** The messages of the error that the call ends in, with its causes. */
	private static String error(Callable<?> call) {
		try {
			call.call();
		} catch (Throwable t) {
			StringBuilder sb = new StringBuilder();
			// Appends each throwable in the cause chain, class and message, so a contains check
			// can match a message wrapped by the server or JMX.
			for (; t != null; t = t.getCause()) {
				sb.append(t).append('\n');
			}
			return sb.toString();
		}
		// Reaching this point means the call succeeded, so the test fails; the return only
		// satisfies the compiler.
		fail("no error");
		return null;
	}

	@Test
	public void admin() throws Exception {
		assertEquals("0", ((Properties) attr(ADMIN, "GemfireProperties")).getProperty("mcast-port"));
		assertEquals(Arrays.asList(String.valueOf(SERVER_PORT)), attr(ADMIN, "BridgePort"));
		// Runs before region adds k3, so /orders still has the two entries from cache.xml.
		assertTrue(op(ADMIN, "listRegionSize").toString(), ((List<?>) op(ADMIN, "listRegionSize")).contains("/orders - Size = 2"));
		assertTrue(((String) op(ADMIN, "getHeapMemoryUsage")).matches("\\d+%"));
		assertTrue(((String) op(ADMIN, "getNonHeapMemoryUsage")).matches("\\d+%"));

		op(ADMIN, "setLog4jLogLevel", "zallarex.test", "warn");
		assertEquals("WARN", op(ADMIN, "getLog4jLogLevel", "zallarex.test"));
		op(ADMIN, "setGemfireLogLevel", "fine");
		assertEquals("FINE", op(ADMIN, "getGemfireLogLevel"));
		op(ADMIN, "setGemfireLogLevel", "warning");
		assertEquals("WARNING", op(ADMIN, "getGemfireLogLevel"));
	}

	@Test
	public void region() throws Exception {
		// Key and value are each given as a class name and a string; the next line shows "42" with
		// java.lang.Integer stored as the number 42.
		op(ORDERS, "addEntry", "java.lang.String", "k3", "java.lang.Integer", "42");
		assertEquals(42, op(ORDERS, "getEntry_API", "java.lang.String", "k3"));
		// Keys are comma-separated, and each value is turned into text with the named method.
		assertEquals(Arrays.asList("v1", "42"), op(ORDERS, "getEntries", "java.lang.String", "k1,k3", "toString"));
		assertEquals(3, ((List<?>) op(ORDERS, "listKeys", "toString", 10, false)).size());
		assertEquals(2, ((List<?>) op(ORDERS, "listEntries", "toString", "toString", 2, false)).size());
		assertTrue((Long) op(ORDERS, "getEntrySize", "java.lang.String", "k1") > 0);
		assertTrue((Long) op(ORDERS, "estimateRegionDataSize") > 0);
		// java.lang.Object has no constructor taking a String, so the error chain names that
		// constructor.
		assertTrue(error(() -> op(ORDERS, "addEntry", "java.lang.Object", "k4", "java.lang.String", "v"))
				.contains("java.lang.Object.<init>(java.lang.String)"));
		// Gives one line per key, with fail for k9, which was never added.
		assertEquals(Arrays.asList("Delete k3 success.", "Delete k9 fail."), op(ORDERS, "deleteEntries", "java.lang.String", "k3,k9"));

		assertEquals(true, op(ORDERS, "addIndex", "toString"));
		assertEquals(true, op(ORDERS, "isIndexExists", "toString"));
		assertEquals(Arrays.asList("toString [type=FUNCTIONAL, expression=toString, from=/orders]"), op(ORDERS, "listAllIndex"));
		assertEquals(true, op(ORDERS, "disableAllIndex"));
		// After disableAllIndex the index is no longer listed; enableAllIndex brings it back as
		// one entry.
		assertEquals(0, ((List<?>) op(ORDERS, "listAllIndex")).size());
		assertEquals(true, op(ORDERS, "enableAllIndex"));
		assertEquals(1, ((List<?>) op(ORDERS, "listAllIndex")).size());
		assertEquals("All success.", op(ORDERS, "deleteIndexs", "toString"));
		assertEquals(false, op(ORDERS, "isIndexExists", "toString"));
		op(ORDERS, "clearRegion");
		assertEquals(0, ((List<?>) op(ORDERS, "listKeys", "toString", 10, false)).size());

		for (String k : new String[] { "a", "b", "c" }) {
			op(PARTS, "addEntry", "java.lang.String", k, "java.lang.String", "v" + k);
		}
		// All three keys count as local because this server is the only member holding the
		// partitioned region.
		assertEquals(3, ((List<?>) op(PARTS, "listLocalKeys", "toString", 10, false)).size());
		assertEquals(2, ((List<?>) op(PARTS, "listLocalEntries", "toString", "toString", 2, false)).size());
		op(PARTS, "clearLocalRegion");
		assertEquals(0, ((List<?>) op(PARTS, "listKeys", "toString", 10, false)).size());
	}

	@Test
	public void bulkRegion() throws Exception {
		// an index whose from clause has an iterator alias is enabled again
		assertEquals(true, op(BULK, "disableAllIndex"));
		assertEquals(true, op(BULK, "enableAllIndex"));
		assertEquals(Arrays.asList("byLength [type=FUNCTIONAL, expression=b.length, from=/bulk b]"), op(BULK, "listAllIndex"));
		// a clear of many keys has ended when it returns
		op(BULK, "clearRegion");
		// The key list is read right after clearRegion returns, so it must already be empty.
		assertEquals(0, ((List<?>) op(BULK, "listKeys", "toString", 10, false)).size());
	}

	@Test
	public void oql() throws Exception {
		// Arguments are the query, the method applied to each result and the row limit; rows are a
		// timing line, a count line, then numbered results, here one of v1 or v2 in upper case.
		List<?> rows = (List<?>) op("GFI_Gemfire:name=OQL", "executeQuery", "select * from /orders", "toUpperCase", 1);
		assertEquals(3, rows.size());
		assertTrue(rows.toString(), ((String) rows.get(0)).matches("Time Consume: \\d+ ms\\."));
		assertEquals("1 results match, return top 1.", rows.get(1));
		assertTrue(rows.toString(), rows.get(2).equals("1. V1") || rows.get(2).equals("1. V2"));
		// a name that ends in "size" is no count query, so the LIMIT applies
		rows = (List<?>) op("GFI_Gemfire:name=OQL", "executeQuery", "select filesize from /orders filesize", "toString", 1);
		assertEquals("1 results match, return top 1.", rows.get(1));
		// Only two arguments, String and Integer, are passed here; the expected error is about the
		// empty query text.
		assertTrue(error(() -> op("GFI_Gemfire:name=OQL", "executeQuery", "", 5)).contains("oql can not be null or empty!"));
	}

	@Test
	public void statistic() throws Exception {
		String stat = "GFI_Gemfire:name=Statistic";
		assertFalse(((String) attr(stat, "members")).isEmpty());
		for (String attribute : new String[] { "Threads", "CurrentClients", "QueryExecutions" }) {
			assertFalse(attribute, ((Map<?, ?>) attr(stat, attribute)).isEmpty());
		}
	}

	@Test
	public void security() throws Exception {
		String sec = "GFI_Gemfire:name=Security";
		// CurrentUser and the cached roles reflect the admin log-in of the shared connection;
		// reloadJMXSecurityUsers empties the role cache.
		assertEquals("admin", attr(sec, "CurrentUser"));
		assertTrue(((Collection<?>) attr(sec, "CurrentAllRoles")).contains("ADMIN"));
		assertTrue(((Collection<?>) op(sec, "getJMXCachedRoles")).contains("admin = [ADMIN]"));
		op(sec, "reloadJMXSecurityUsers");
		assertTrue(((Collection<?>) op(sec, "getJMXCachedRoles")).isEmpty());

		// a folder of its own, away from the server's gemfire.properties
		File clientDir = new File(dir, "client");
		clientDir.mkdir();
		// SecureClient gets the cache-server port, user Alice, the client key store, its password
		// and a log file name.
		Process client = new ProcessBuilder(java(SecureClient.class.getName(), String.valueOf(SERVER_PORT), "Alice",
				"stream://" + new File(dir, "env-client.keystore").toURI(), "changeit", "client.log")).directory(clientDir)
				.redirectErrorStream(true).start();
		// Reads until the child closes its output, stderr included, so a failure shows the whole
		// output in the assertion message.
		String out = new String(client.getInputStream().readAllBytes());
		client.waitFor();
		assertTrue(out, out.contains("put ok"));
		// The user logged in as Alice is listed in lower case.
		assertEquals(Arrays.asList("alice"), new ArrayList<Object>((Collection<?>) op(sec, "listAccessUser")));

		op(sec, "disableAuthentication");
		assertEquals(true, attr(sec, "isCSAuthenticationDisabled"));
		op(sec, "enableAuthentication");
		assertEquals(false, attr(sec, "isCSAuthenticationDisabled"));
		op(sec, "disableAuthorization");
		assertEquals(true, attr(sec, "isCSAuthorizationDisable"));
		op(sec, "enableAuthorization");
		assertEquals(false, attr(sec, "isCSAuthorizationDisable"));
		assertEquals(true, op(sec, "clearUserSessions"));
		// clearUserSessions returns true and leaves no user listed.
		assertTrue(((Collection<?>) op(sec, "listAccessUser")).isEmpty());
	}

	@Test
	public void supportAndOperatorMayUseIndexes() throws Exception {
		JMXConnector support = connect("support");
		JMXConnector operator = connect("operator");
		try {
			// The support log-in may add an index; the operator may check for it but is refused
			// when adding one.
			assertEquals(true, op(support.getMBeanServerConnection(), PARTS, "addIndex", "toString"));
			assertEquals(true, op(operator.getMBeanServerConnection(), PARTS, "isIndexExists", "toString"));
			assertTrue(error(() -> op(operator.getMBeanServerConnection(), PARTS, "addIndex", "length"))
					.contains("Permission denied"));
		} finally {
			support.close();
			operator.close();
		}
	}

	@Test
	public void zShutdownServerEndsTheServer() throws Exception {
		try {
			op(ADMIN, "shutdownServer");
		} catch (Exception expected) {
			// the server exits before it answers
		}
		// waitFor returns false if the child is still running after 60 seconds; a normal shutdown
		// exits with 0.
		assertTrue(server.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, server.exitValue());
	}
}
