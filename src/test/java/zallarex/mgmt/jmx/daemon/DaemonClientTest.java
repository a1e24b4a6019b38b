/*
 * Covers two ways of getting a daemon client: DaemonClient.getDefault picking a client registered
 * as a service, tested in this JVM, and the probe program running in a child JVM. runProbe
 * rewrites the class-path MiscConfig.xml, writes the result into the temporary folder, starts java
 * there with the given arguments and returns everything the child printed. classPath puts that
 * folder ahead of the test class path. The JVM tests use ports 3505 and 3506, which the other
 * daemon tests in this package do not use.
 */
package zallarex.mgmt.jmx.daemon;

import static org.junit.Assert.assertTrue;

import zallarex.mgmt.jmx.rmi.JMXRegistryService;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServerConnection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DaemonClientProbe in a child JVM whose class path starts with a MiscConfig.xml of the test's port
 * that names the probe as daemon client.
 */
public class DaemonClientTest {
	/**
	 * A fresh folder for each test, removed afterwards; it holds the rewritten config, the
	 * provider file and the child's output.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	String runProbe(int port, String... args) throws Exception {
		// The \A delimiter matches only at the start of input, so next() returns the whole
		// resource. Both replacements need the exact attribute text; if it is absent the string is
		// left as it was. For example, value="3456" becomes value="3505" for the local-mode test.
		String config = new Scanner(getClass().getResourceAsStream("/MiscConfig.xml"), "UTF-8").useDelimiter("\\A").next()
				.replace("\"daemon-server-port\" value=\"3456\"", "\"daemon-server-port\" value=\"" + port + "\"")
				.replace("<para name=\"daemon-client\" value=\"\"/>", "<para name=\"daemon-client\" value=\"probe\"/>"
						+ "<para name=\"probe\" value=\"" + DaemonClientProbe.class.getName() + "\"/>");
		// The root folder is both the child's working directory and its first class-path entry.
		Files.write(new File(tmp.getRoot(), "MiscConfig.xml").toPath(), config.getBytes("UTF-8"));
		// The child uses the same java.home as this JVM, and --add-opens lets code in the unnamed
		// module reflect into javax.management.remote.rmi.
		java.util.List<String> cmd = new java.util.ArrayList<String>(java.util.Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-opens", "java.management.rmi/javax.management.remote.rmi=ALL-UNNAMED"));
		// The caller supplies the class path, the main class and any probe argument, in launcher
		// order.
		cmd.addAll(java.util.Arrays.asList(args));
		File out = tmp.newFile("probe.out");
		// Merged stderr and stdout go to one file, so log4j lines and PROBE lines can be searched
		// together after exit.
		Process probe = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(out).start();
		try {
			// The probe's await loops again on each 60 s timeout, so this 150 s bound is what ends
			// a child that never sees its event.
			assertTrue(probe.waitFor(150, TimeUnit.SECONDS));
		} finally {
			// This kills the child even when the wait assertion fails; after a normal exit it has
			// nothing left to do.
			probe.destroyForcibly();
		}
		return new String(Files.readAllBytes(out.toPath()));
	}

	/**
	 * Listing the folder first means MiscConfig.xml there is found before the one on the test
	 * class path.
	 */
	String classPath() {
		return tmp.getRoot() + File.pathSeparator + System.getProperty("java.class.path");
	}

	/**
	 * Each method returns null; only the type is checked.
	 */
	public static class RegisteredClient extends DaemonClient {
		public <T> T getService(Class<? extends T> serviceClass) {
			return null;
		}

		public JMXRegistryService getRegistryService() {
			return null;
		}

		public MBeanServerConnection getJMXServerConnection() {
			return null;
		}
	}

	@Test
	public void getDefaultUsesTheClientRegisteredAsService() throws Exception {
		// A file named after DaemonClient inside META-INF/services, listing RegisteredClient, is
		// the provider-configuration layout java.util.ServiceLoader reads.
		File services = tmp.newFolder("META-INF", "services");
		Files.write(new File(services, DaemonClient.class.getName()).toPath(), RegisteredClient.class.getName().getBytes("UTF-8"));
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// The old loader is the parent, so RegisteredClient still loads through it while the
		// provider file comes from the folder.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { tmp.getRoot().toURI().toURL() }, loader));
		try {
			assertTrue(DaemonClient.getDefault() instanceof RegisteredClient);
		} finally {
			// Restoring the loader keeps the provider file out of sight of later tests in this
			// JVM.
			Thread.currentThread().setContextClassLoader(loader);
		}
	}

	@Test
	public void localModeStartsDaemonInProcess() throws Exception {
		// With no probe argument, the probe only connects, prints and exits.
		String out = runProbe(3505, "-cp", classPath(), DaemonClientProbe.class.getName());
		assertTrue(out, out.contains("PROBE connected, daemon MBean: true"));
	}

	@Test
	public void launchModeStartsDaemonAndHonoursSnooze() throws Exception {
		// The argument 8 makes the probe stop the daemon with an 8 s snooze and time how long
		// until it is connected again.
		String out = runProbe(3506, "-Ddaemon.launch=true", "-cp", classPath(), DaemonClientProbe.class.getName(), "8");
		assertTrue(out, out.contains("try to launch daemon server with custimized cmd"));
		assertTrue(out, out.contains("PROBE connected, daemon MBean: true"));
		assertTrue(out, out.contains("In snooze"));
		Matcher m = Pattern.compile("PROBE reconnected after (\\d+) ms").matcher(out);
		assertTrue(out, m.find());
		// The time runs from just before stopDaemon(8) to the second connect event; 8 s of snooze
		// means at least 8000 ms.
		assertTrue(out, Long.parseLong(m.group(1)) >= 8000);
	}
}
