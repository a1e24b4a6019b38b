/*
 * Starts a standalone cache from a generated cache.xml that declares a cache server and a region
 * evicting by memory size through GemfireObjectSizer. It then checks the region size estimates of
 * RegionSizeOfAgent and that the sizer really drives eviction. Both tests share the one cache made
 * in @BeforeClass and closed in @AfterClass.
 */
package zallarex.gemfire.sizeof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.RegionShortcut;

public class RegionSizeOfAgentTest {

    /**
     * Region "sized" evicts entries with local-destroy once its measured size passes the
     * lru-memory-size maximum of 1 megabyte.
     */
    private static final String CACHE_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<cache xmlns=\"http://schema.pivotal.io/gemfire/cache\"\n"
            + "       xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
            + "       xsi:schemaLocation=\"http://schema.pivotal.io/gemfire/cache"
            + " http://schema.pivotal.io/gemfire/cache/cache-8.1.xsd\" version=\"8.1\">\n"
            + "  <cache-server port=\"40420\"/>\n"
            + "  <region name=\"sized\">\n"
            + "    <region-attributes data-policy=\"normal\">\n"
            + "      <eviction-attributes>\n"
            + "        <lru-memory-size maximum=\"1\" action=\"local-destroy\">\n"
            + "          <class-name>zallarex.gemfire.sizeof.GemfireObjectSizer</class-name>\n"
            + "        </lru-memory-size>\n"
            + "      </eviction-attributes>\n"
            + "    </region-attributes>\n"
            + "  </region>\n"
            + "</cache>\n";

    private static Cache cache;

    @BeforeClass
    public static void startServer() throws Exception {
        File dir = Files.createTempDirectory("sizeof-cache").toFile();
        File xml = new File(dir, "cache.xml");
        Files.write(xml.toPath(), CACHE_XML.getBytes("UTF-8"));
        // A multicast port of 0 and empty locators keep this cache out of any distributed system,
        // so only the file settings apply.
        cache = new CacheFactory().set("mcast-port", "0").set("locators", "")
                .set("log-file", new File(dir, "cache.log").getPath())
                .set("cache-xml-file", xml.getPath()).create();
    }

    @AfterClass
    public static void stopServer() {
        cache.close();
    }

    @Test
    public void estimatesRegionSize() {
        // A LOCAL region is created and filled here, and it is sized only after agent.add
        // registers it.
        Region<String, String> region = cache.<String, String>createRegionFactory(RegionShortcut.LOCAL).create("orders");
        for (int i = 0; i < 50; i++) {
            region.put("key" + i, "value-" + (100 + i));
        }
        RegionSizeOfAgent agent = RegionSizeOfAgent.getInstance();
        agent.add(region);
        // The values "value-100" to "value-149" all have 9 characters, so the test expects the
        // region size to be 50 times the size of one value; a path that was never added gives -1.
        assertEquals(50 * agent.sizeOfObject("value-100"), agent.sizeOfRegion("/orders"));
        assertEquals(-1, agent.sizeOfRegion("/unknown"));
    }

    @Test
    public void cacheServerEvictsBySizerFromCacheXml() {
        assertEquals(1, cache.getCacheServers().size());
        Region<String, String> region = cache.getRegion("sized");
        assertTrue(region.getAttributes().getEvictionAttributes().getObjectSizer() instanceof GemfireObjectSizer);
        // A 1024-character string of 'x', so the 3000 puts together go far past the 1 megabyte
        // limit.
        String value = new String(new char[1024]).replace('\0', 'x');
        for (int i = 0; i < 3000; i++) {
            region.put("key" + i, value);
        }
        // Eviction must have removed entries, but not all of them; the wide bounds keep the test
        // from depending on the exact per-entry estimate.
        assertTrue(String.valueOf(region.size()), region.size() > 100 && region.size() < 1100);
    }
}
