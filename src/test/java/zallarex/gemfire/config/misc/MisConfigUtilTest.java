/*
 * Checks that the MisConfigUtil singleton reads its shipped configuration for the workspace named
 * by a system property. The checks cover group parameters, daemon hosts, location, white-list
 * lookups and what main prints. Another test edits the parsed configuration tree in place through
 * reflection and then restores it, because every test shares the one loaded instance and its
 * state.
 */
package zallarex.gemfire.config.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class MisConfigUtilTest {

	/**
	 * Runs before any test in the class, so the property is in place before the first getInstance
	 * call.
	 */
	@BeforeClass
	public static void selectWorkspace() {
		// read once, when MisConfigUtil is loaded
		System.setProperty("workspace", "GFI_DEV_NY");
	}

	@Test
	public void shippedConfigIsReadForTheWorkspace() {
		MisConfigUtil conf = MisConfigUtil.getInstance();
		Properties email = conf.getparamsByGroupName("email", true);
		assertEquals("8089", email.getProperty("link.Port"));
		assertEquals("localhost", email.getProperty("link.Host"));
		assertEquals("GFI_DEV_NY", email.getProperty("subject.Prefix"));
		assertEquals("3456", conf.getparamsByGroupName("daemonClient", false).getProperty("daemon-server-port"));
		assertEquals("localhost", conf.getGlobalDaemon());
		assertEquals("localhost", conf.getLocationDaemon());
		assertEquals("NY", conf.getLocation());
		// The lookups map case in both directions: "support" gives "SUPPORT", and "OPERATOR" gives
		// the member "operator".
		assertEquals(Collections.singletonList("SUPPORT"), conf.getWhiteListUserGroup("support"));
		assertEquals(Collections.singleton("operator"), conf.getWhiteListGroupMembers("OPERATOR"));

		// Swaps System.out for a buffer so that what main prints can be compared, and the finally
		// block puts the real stream back even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			MisConfigUtil.main();
		} finally {
			System.setOut(out);
		}
		assertEquals("localhost", buf.toString().trim());
	}

	@Test
	public void locationWithoutWorkspaceGivesTheDaemonUrl() throws Exception {
		Field root = MisConfigUtil.class.getDeclaredField("rootType");
		root.setAccessible(true);
		// Reaches the first location of the first environment in the live tree, so the change
		// below is seen by the shared singleton.
		LocationComplexType ny = ((MisConfigComplexType) root.get(MisConfigUtil.getInstance())).getEnv().get(0).getLocation().get(0);
		ny.setWorkspace(null);
		try {
			Properties email = MisConfigUtil.getInstance().getparamsByGroupName("email", true);
			assertEquals("localhost", email.getProperty("link.Host"));
			// With no workspace the host still resolves, but the prefix derived from the workspace
			// is absent.
			assertNull(email.getProperty("subject.Prefix"));
		} finally {
			// Restores the workspace so the other tests, which share this instance, still see it.
			ny.setWorkspace("GFI_DEV_NY");
		}
	}

	@Test
	public void unknownGroupIsRefused() {
		try {
			MisConfigUtil.getInstance().getparamsByGroupName("noSuchGroup", false);
			// Reached only if no IllegalArgumentException was thrown, so the test passes only when
			// the unknown group is refused.
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
