package zallarex.messaging.gemfire.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import zallarex.messaging.GFIMessengerException;

public class GemfireConfigFileUtilTest {

	private final GemfireConfigFileUtil util = GemfireConfigFileUtil.getInstance();

	@Test
	public void localFileIsKeptAndJarResourceIsCopiedToTempFile() throws Exception {
		File local = File.createTempFile("cache", ".xml");
		try {
			assertEquals(local.getPath(), util.retrieveAnyFile("stream://" + local.getPath()));
		} finally {
			local.delete();
		}
		// a class-path resource inside the log4j jar
		String key = "stream://org/apache/log4j/xml/log4j.dtd";
		// The resource lives inside a jar, so it has no plain file path of its own.
		assertEquals("jar", util.retrieveAnyFileURL(key).getProtocol());
		File copy = new File(util.retrieveAnyFile(key));
		assertTrue(new String(Files.readAllBytes(copy.toPath()), "UTF-8").contains("log4j:configuration"));
		util.removeTempFile(key, copy.getPath());
		assertFalse(copy.exists());
	}

	@Test
	public void configSourceDocumentResolvesThroughTheConnectionFile() throws Exception {
		File doc = new File("target/configsource-test/WS/cache.xml");
		doc.getParentFile().mkdirs();
		Files.write(doc.toPath(), "<cache/>".getBytes("UTF-8"));
		try {
			// The key configsource-test:WS/cache.xml resolves to
			// target/configsource-test/WS/cache.xml, returned as an absolute path.
			assertEquals(doc.getAbsolutePath(), util.retrieveAnyFile("stream://ConfigSource://configsource-test:WS/cache.xml"));
			File nested = new File("target/configsource-test/WS/sub/cache.xml");
			nested.getParentFile().mkdirs();
			Files.write(nested.toPath(), "<cache/>".getBytes("UTF-8"));
			// Paths in subdirectories below the workspace resolve the same way.
			assertEquals(nested.getAbsolutePath(), util.retrieveAnyFile("stream://ConfigSource://configsource-test:WS/sub/cache.xml"));
			expectFailure("stream://ConfigSource://configsource-test:WS/missing.xml");
			expectFailure("stream://ConfigSource://no-such-connection:WS/cache.xml");
			expectFailure("nosuch://WS/cache.xml");
		} finally {
			doc.delete();
		}
	}

	/**
	 * Passes only if the lookup throws GFIMessengerException; any other exception escapes and
	 * fails the test.
	 */
	private void expectFailure(String key) {
		try {
			util.retrieveAnyFileURL(key);
			fail(key);
		} catch (GFIMessengerException expected) {
		}
	}
}
