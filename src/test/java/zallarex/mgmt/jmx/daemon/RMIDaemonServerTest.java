/*
 * Starts the daemon program in this JVM on port 3501, with workspace GFI_DEV_NY, once for the
 * whole class. One machineDaemon connection is shared by the tests and closed afterwards. The
 * tests check which MBeans each JNDI name serves, the daemon MBean's bindings and log levels, how
 * the service manager registers, unregisters and reloads, the patch manager through a typed
 * ProxyBuilder proxy, and registration again after a reconnect. The daemon and its MBeans are
 * shared and JUnit fixes no test order, so the test that unregisters PatchManager ends with it
 * registered again.
 */
package zallarex.mgmt.jmx.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import zallarex.mgmt.jmx.daemon.services.patchmgmt.PatchManagerAgent;
import zallarex.mgmt.jmx.daemon.services.patchmgmt.PatchManagerAgentMBean;
import zallarex.mgmt.jmx.daemon.services.patchmgmt.XPatch;
import zallarex.mgmt.jmx.proxy.ProxyBuilder;
import zallarex.mgmt.jmx.server.JMXServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The daemon program in this JVM, with a workspace whose MiscConfig names this host for the global
 * and location daemons.
 */
public class RMIDaemonServerTest {
	/**
	 * The daemon listens on 3501; URL ends with a slash so a JNDI name can be appended.
	 */
	static final int PORT = 3501;
	static final String URL = "service:jmx:rmi:///jndi/rmi://localhost:" + PORT + "/";
	/**
	 * Static initializers cannot throw the checked MalformedObjectNameException, hence the name
	 * helper.
	 */
	static final ObjectName MANAGER = name("Daemon:name=DaemonServiceManager");
	static final ObjectName PATCH = name("ServerManagement:name=PatchManager");

	/**
	 * One folder for the whole class, since the daemon outlives each test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static JMXConnector machine;
	static MBeanServerConnection conn;

	static ObjectName name(String name) {
		try {
			return new ObjectName(name);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	@BeforeClass
	public static void startDaemon() throws Exception {
		// Set before main so the property is in place when the daemon starts.
		System.setProperty("workspace", "GFI_DEV_NY");
		// main returns once the daemon is up and leaves it running in this JVM for every test.
		RMIDaemonServer.main(new String[] { String.valueOf(PORT) });
		machine = JMXConnectorFactory.connect(new JMXServiceURL(URL + "machineDaemon"));
		conn = machine.getMBeanServerConnection();
	}

	@AfterClass
	public static void closeClient() throws Exception {
		machine.close();
	}

	@Test
	public void daemonsStartWithTheirMBeans() throws Exception {
		assertTrue(conn.isRegistered(DaemonConstants.DAEMON_JMX_OBJ_NAME));
		assertTrue(conn.isRegistered(MANAGER));
		assertTrue(conn.isRegistered(PATCH));
		assertTrue(conn.isRegistered(name("ProcessStatus:name=ProcessNotification")));
		// The global and location names each serve a service manager but not the daemon MBean,
		// which only machineDaemon has.
		for (String domain : new String[] { "globalDaemon", "locationDaemon" }) {
			JMXConnector c = JMXConnectorFactory.connect(new JMXServiceURL(URL + domain));
			try {
				assertTrue(domain, c.getMBeanServerConnection().isRegistered(MANAGER));
				assertFalse(domain, c.getMBeanServerConnection().isRegistered(DaemonConstants.DAEMON_JMX_OBJ_NAME));
			} finally {
				c.close();
			}
		}
	}

	@Test
	public void daemonBindingsAndLogLevel() throws Exception {
		ObjectName daemon = DaemonConstants.DAEMON_JMX_OBJ_NAME;
		// A no-argument operation is invoked with empty parameter and signature arrays.
		List<?> bindings = (List<?>) conn.invoke(daemon, "getBindings", new Object[0], new String[0]);
		assertTrue(bindings.toString(), bindings.containsAll(java.util.Arrays.asList("machineDaemon", "globalDaemon", "locationDaemon")));
		String[] sig = { String.class.getName(), String.class.getName() };
		conn.invoke(daemon, "setLog4jLogLevel", new Object[] { "some.logger", "WARN" }, sig);
		// The getter takes only the logger name, so its signature is the first entry of sig.
		assertEquals("WARN", conn.invoke(daemon, "getLog4jLogLevel", new Object[] { "some.logger" }, new String[] { sig[0] }));
	}

	@Test
	public void serviceManagerRegistersAndReloads() throws Exception {
		String[] sig = { String.class.getName() };
		// listDaemonServices returns ObjectNames, so PATCH itself is looked for.
		assertTrue(((List<?>) conn.invoke(MANAGER, "listDaemonServices", null, new String[0])).contains(PATCH));
		// Unregistering takes the ObjectName as a string; registering takes a class name, and
		// PatchManagerAgent comes back under PATCH.
		conn.invoke(MANAGER, "unRegisterDaemonService", new Object[] { PATCH.toString() }, sig);
		assertFalse(conn.isRegistered(PATCH));
		conn.invoke(MANAGER, "registerDaemonService", new Object[] { PatchManagerAgent.class.getName() }, sig);
		assertTrue(conn.isRegistered(PATCH));
		conn.invoke(MANAGER, "reloadDaemonServices", null, new String[0]);
		assertTrue(conn.isRegistered(PATCH));
		try {
			// Any exception counts as the expected failure for an unknown class.
			conn.invoke(MANAGER, "registerDaemonService", new Object[] { "no.such.Service" }, sig);
			fail("a missing class registered");
		} catch (Exception expected) {
		}
	}

	@Test
	public void patchManagerThroughTypedProxy() throws Exception {
		// A proxy without credentials, which this daemon accepts because security is not enabled
		// here.
		PatchManagerAgentMBean pm = ProxyBuilder.getProxy(URL + "machineDaemon", PATCH, PatchManagerAgentMBean.class);
		File dir = tmp.newFolder("patches");
		pm.addPatchDir(dir.getPath());
		// Adding a patch dir maps it to its RecycleBin subfolder.
		assertEquals(dir.getPath() + "/RecycleBin", pm.retrieveDirMap().get(dir.getPath()));
		File src = tmp.newFile("fix.jar");
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(src));
		jar.putNextEntry(new JarEntry("Fix.java"));
		jar.write("class Fix {}".getBytes());
		jar.close();
		String dest = dir + "/fix.jar";
		// An empty file at dest is what the patch is applied over; afterwards the RecycleBin holds
		// exactly one entry.
		new FileOutputStream(dest).close();
		XPatch patch = new XPatch("tester", src.getPath(), dest, "a fix");
		patch.repack();

		assertTrue(pm.applyPatch(patch).startsWith("Apply patch successfully"));
		assertEquals(1, new File(dir, "RecycleBin").list().length);
		assertEquals(java.util.Arrays.asList(dest), pm.listAllPatches(dir.getPath()));
		assertEquals("tester", pm.viewReport(dest).getProvider());
		// The save path given is echoed back unchanged.
		assertEquals("x", pm.downloadPatch(dest, "x").getSavePath());
		try {
			// The source jar lies outside every registered patch dir, so downloading it must fail.
			pm.downloadPatch(src.getPath(), "x");
			fail("a file outside the patch dirs was downloaded");
		} catch (Exception expected) {
		}
		assertEquals("Patch delete successfully.", pm.removePatch(dest));
		assertTrue(pm.listAllPatches(dir.getPath()).isEmpty());
		// After all connections are force-closed, a new proxy still sees the dir, so the mapping
		// is held by the daemon and not by a connection.
		ProxyBuilder.forceCloseAllConnections();
		PatchManagerAgentMBean again = ProxyBuilder.getProxy(URL + "machineDaemon", PATCH, PatchManagerAgentMBean.class);
		((java.io.Closeable) pm).close();
		assertTrue(again.retrieveDirMap().containsKey(dir.getPath()));
		((java.io.Closeable) again).close();
	}

	@Test
	public void serviceManagerRegistersServicesAgainOnReconnect() throws Exception {
		// the daemon's kind of MBean server, which takes annotated MBeans
		java.lang.reflect.Constructor<JMXServer> c = JMXServer.class.getDeclaredConstructor(MBeanServer.class);
		// JMXServer's constructor taking an MBeanServer is reached reflectively.
		c.setAccessible(true);
		MBeanServer server = c.newInstance(MBeanServerFactory.newMBeanServer());
		DaemonServiceManager manager = new DaemonServiceManager("globalDaemon");
		manager.onConnect(server);
		manager.disconnected();
		manager.onConnect(server);
		// After connect, disconnect and connect again on the same server, PatchManager is
		// registered.
		assertTrue(server.isRegistered(PATCH));
	}
}
