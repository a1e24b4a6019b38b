/*
 * Exercises the shared GemfireResourceRepo against real caches. It covers init from a properties
 * file and a cache.xml, including ConfigSource keys, region creation from attribute properties,
 * and a client region served by a cache server in a child JVM. The @After closeAll closes the
 * cache after each test, and the tests show that init builds a new cache only when none is open.
 */
package zallarex.messaging.gemfire.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.DataPolicy;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.Scope;

import java.io.File;
import java.io.FileWriter;
import java.net.Socket;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zallarex.messaging.GFIMessengerException;

public class GemfireResourceRepoTest {

	/**
	 * A fixed port for the child server, which must be free when the test runs.
	 */
	private static final int SERVER_PORT = 40430;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final GemfireResourceRepo repo = GemfireResourceRepo.getRepository();

	@After
	public void close() {
		repo.closeAll();
	}

	/**
	 * Standalone peer settings: a multicast port of 0 and no locators, with the log written into
	 * the temp folder.
	 */
	private Properties peerProps() {
		Properties p = new Properties();
		p.setProperty("mcast-port", "0");
		p.setProperty("locators", "");
		p.setProperty("log-file", new File(tmp.getRoot(), "client.log").getPath());
		return p;
	}

	/**
	 * Wraps the given region elements in a cache document declared against the 8.0 DTD.
	 */
	private static String cacheXml(String region) {
		return "<?xml version=\"1.0\"?>\n"
				+ "<!DOCTYPE cache PUBLIC \"-//GemStone Systems, Inc.//GemFire Declarative Caching 8.0//EN\""
				+ " \"http://www.gemstone.com/dtd/cache8_0.dtd\">\n<cache>" + region + "</cache>";
	}

	private static File write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		FileWriter w = new FileWriter(file);
		w.write(text);
		w.close();
		return file;
	}

	@Test
	public void initCreatesCacheFromConfigFilesOnceUntilCloseAll() throws Exception {
		// The name repo10 is read back through getGemfireProperties below.
		File ds = write(tmp.newFile("ds.properties"), "mcast-port=0\nlocators=\nname=repo10\nlog-file="
				+ new File(tmp.getRoot(), "client.log").getPath() + "\n");
		Properties prop = new Properties();
		prop.setProperty(GemfireResourceRepo.PROP_KEY_PROP_FILE, "stream://" + ds.getPath());
		prop.setProperty(GemfireResourceRepo.PROP_KEY_CACHE_FILE,
				"stream://" + write(tmp.newFile("cache.xml"), cacheXml("<region name=\"r1\"/>")).getPath());
		// Extra init properties reach the distributed system's security properties: security-alias
		// as is, and Username as security-username.
		prop.setProperty("security-alias", "env1");
		prop.setProperty("Username", "u1");
		repo.init(prop);
		Cache first = GemfireResourceRepo.getCache();
		assertEquals("[/r1]", repo.getRegionNames().toString());
		assertEquals("repo10", repo.getGemfireProperties().getProperty("name"));
		assertEquals("env1", GemfireResourceRepo.getDS().getSecurityProperties().getProperty("security-alias"));
		assertEquals("u1", GemfireResourceRepo.getDS().getSecurityProperties().getProperty("security-username"));
		// A second init while a cache is open keeps the same cache.
		repo.init(prop);
		assertSame(first, GemfireResourceRepo.getCache());

		repo.closeAll();
		assertTrue(first.isClosed());
		// Written after closeAll and deleted in the finally block once init has built the cache
		// from it.
		File doc = write(new File("target/configsource-test/REPO10/cache.xml"), cacheXml("<region name=\"r2\"/>"));
		prop.setProperty(GemfireResourceRepo.PROP_KEY_CACHE_FILE, "stream://ConfigSource://configsource-test:REPO10/cache.xml");
		try {
			repo.init(prop);
		} finally {
			doc.delete();
		}
		assertNotSame(first, GemfireResourceRepo.getCache());
		assertEquals("[/r2]", repo.getRegionNames().toString());

		repo.closeAll();
		prop.setProperty(GemfireResourceRepo.PROP_KEY_CACHE_FILE, "stream://ConfigSource://configsource-test:REPO10/none.xml");
		try {
			repo.init(prop);
			fail();
		} catch (RuntimeException e) {
			// A missing ConfigSource document makes init throw a RuntimeException with this
			// message, wrapping the GFIMessengerException.
			assertEquals("Error when initial cache", e.getMessage());
			assertTrue(e.getCause() instanceof GFIMessengerException);
		}
	}

	@Test
	public void createRegionMakesTheChainOnceAndRefusesUnknownDataPolicy() {
		repo.initFromProperties(peerProps());
		Properties attrs = new Properties();
		attrs.setProperty(GemfireResourceRepo.SCOPE, "DISTRIBUTED_ACK");
		attrs.setProperty(GemfireResourceRepo.DATA_POLICY, "replicate");
		// A slash-separated path creates the whole chain a, a/b and a/b/c.
		Region c = repo.createRegion("a/b/c", attrs);
		assertEquals("/a/b/c", c.getFullPath());
		assertEquals(Scope.DISTRIBUTED_ACK, c.getAttributes().getScope());
		assertEquals(DataPolicy.REPLICATE, c.getAttributes().getDataPolicy());
		// The intermediate region gets NORMAL, not the data policy given for the leaf.
		assertEquals(DataPolicy.NORMAL, repo.getRegion("/a/b").getAttributes().getDataPolicy());
		// An existing region is returned as it is, whatever attributes are passed, and only the
		// requested leaf is listed in the region names.
		assertSame(c, repo.createRegion("a/b/c", new Properties()));
		assertEquals("[/a/b/c]", repo.getRegionNames().toString());

		attrs.setProperty(GemfireResourceRepo.DATA_POLICY, "partition");
		try {
			repo.createRegion("a/b/d", attrs);
			fail();
		} catch (IllegalArgumentException e) {
			// Only the data policies the repo knows are accepted; "partition" is refused by name.
			assertEquals("Illegal data policy: partition", e.getMessage());
		}
	}

	@Test
	public void endpointsRegionLoadsMissingKeyFromServer() throws Exception {
		File xml = write(tmp.newFile("server.xml"), cacheXml("<region name=\"srv\"><region name=\"data\">"
				+ "<region-attributes data-policy=\"replicate\"/>"
				+ "<entry><key><string>k1</string></key><value><string>v1</string></value></entry></region></region>"));
		// Starts a cache server in a separate JVM through ServerLauncher, with no multicast or
		// locators, loading the XML that preloads k1=v1 into /srv/data, and sends its output to
		// server.out.
		Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-opens", "java.base/java.lang=ALL-UNNAMED", "-Dgemfire.mcast-port=0", "-Dgemfire.locators=",
				"-Dgemfire.cache-xml-file=" + xml, "-cp", System.getProperty("java.class.path"),
				"com.gemstone.gemfire.distributed.ServerLauncher", "start", "s10", "--server-port=" + SERVER_PORT)
				.directory(tmp.getRoot()).redirectErrorStream(true)
				.redirectOutput(new File(tmp.getRoot(), "server.out")).start();
		try {
			waitForPort(SERVER_PORT);
			repo.initFromProperties(peerProps());
			Properties attrs = new Properties();
			// The endpoint is given as name=host:port, naming the server started above.
			attrs.setProperty(GemfireResourceRepo.ENDPOINTS, "s10=localhost:" + SERVER_PORT);
			attrs.setProperty(GemfireResourceRepo.READ_TIMEOUT, "5000");
			attrs.setProperty(GemfireResourceRepo.RETRY_ATTEMPTS, "1");
			Region data = repo.createRegion("srv/data", attrs);
			// k1 is not held locally, so get fetches it from the server, after which containsKey
			// finds it.
			assertEquals("v1", data.get("k1"));
			assertTrue(data.containsKey("k1"));
			// A key the server does not have gives null rather than an error.
			assertNull(data.get("k2"));
		} finally {
			// Waits for the child to end after destroy, so the port is freed before the next run.
			server.destroy();
			server.waitFor();
		}
	}

	private static void waitForPort(int port) throws Exception {
		// Up to 120 attempts, 500 ms apart, which allows about 60 seconds for the server to open
		// its port.
		for (int i = 0; i < 120; i++) {
			try {
				new Socket("localhost", port).close();
				return;
			} catch (Exception e) {
				Thread.sleep(500);
			}
		}
		fail("server did not start on " + port);
	}
}
