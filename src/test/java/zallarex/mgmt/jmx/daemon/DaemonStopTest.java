/*
 * Runs the daemon program as its own JVM on port 3502 and checks what invoking stopDaemon over JMX
 * produces. startDaemon launches the program with its output in a file, and connect retries until
 * the RMI registry answers. The test subscribes to the daemon MBean's notifications, invokes
 * stopDaemon with 3, and then checks the snooze notification, that the process exits, and the
 * audit lines in its log.
 */
package zallarex.mgmt.jmx.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The daemon started as its user starts it, in a child JVM, and stopped over JMX.
 */
public class DaemonStopTest {
	/**
	 * A fresh folder per test, used as the child's working directory and for its output file.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Starts RMIDaemonServer on the port in a child JVM, its output going to the file. */
	static Process startDaemon(int port, File dir, File out, String... props) throws Exception {
		// The daemon runs on the same java.home as this JVM, with javax.management.remote.rmi
		// opened to unnamed-module code.
		java.util.List<String> cmd = new java.util.ArrayList<String>(java.util.Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-opens", "java.management.rmi/javax.management.remote.rmi=ALL-UNNAMED"));
		// Extra properties go before -cp and the main class, so the launcher treats them as JVM
		// options and not as program arguments.
		cmd.addAll(java.util.Arrays.asList(props));
		cmd.addAll(java.util.Arrays.asList("-cp", System.getProperty("java.class.path"),
				RMIDaemonServer.class.getName(), String.valueOf(port)));
		// The daemon's only program argument is the port.
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
	}

	/** Connects to the machine daemon once it is up. */
	static JMXConnector connect(int port, Object credentials) throws Exception {
		// The credentials entry is added only when credentials are given; with null the connection
		// is made with no credentials.
		java.util.Map<String, Object> env = new java.util.HashMap<String, Object>();
		if (credentials != null)
			env.put(JMXConnector.CREDENTIALS, credentials);
		// The daemon's MBean server is looked up under the JNDI name machineDaemon in the RMI
		// registry at localhost and the port.
		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/machineDaemon");
		// Up to 61 attempts 500 ms apart, about 30 s, give the child time to bind. The IOException
		// from the attempt with i equal to 60 is rethrown.
		for (int i = 0;; i++) {
			try {
				return JMXConnectorFactory.connect(url, env);
			} catch (java.io.IOException e) {
				if (i == 60)
					throw e;
				Thread.sleep(500);
			}
		}
	}

	@Test
	public void stopDaemonSnoozesStopsConnectorAndEnds() throws Exception {
		File out = tmp.newFile("daemon.out");
		Process daemon = startDaemon(3502, tmp.getRoot(), out);
		try {
			JMXConnector c = connect(3502, null);
			// Holds up to five notifications; only the first is read.
			final BlockingQueue<Notification> heard = new ArrayBlockingQueue<Notification>(5);
			c.getMBeanServerConnection().addNotificationListener(DaemonConstants.DAEMON_JMX_OBJ_NAME,
					new NotificationListener() {
						public void handleNotification(Notification n, Object handback) {
							heard.add(n);
						}
					}, null, null);
			// 3L boxes to a Long, which the server unboxes for the long parameter.
			c.getMBeanServerConnection().invoke(DaemonConstants.DAEMON_JMX_OBJ_NAME, "stopDaemon",
					new Object[] { 3L }, new String[] { "long" });
			// poll returns null after 10 s, and the next line then fails with a
			// NullPointerException.
			Notification snooze = heard.poll(10, TimeUnit.SECONDS);
			assertEquals("SNOOZE_TIME", snooze.getType());
			// The snooze is sent in milliseconds: 3 s becomes 3000L.
			assertEquals(3000L, snooze.getUserData());
			// The process must end within 20 s of the 3 s snooze starting.
			assertTrue(daemon.waitFor(20, TimeUnit.SECONDS));
			String log = new String(Files.readAllBytes(out.toPath()));
			// N/A stands where the user would be, because this connection carried no credentials.
			assertTrue(log, log.contains("[JMXActionRecorder] >>> User [N/A:127.0.0.1] > Target [Daemon:name=Deamon] > Action [stopDaemon] > Parameters [3]"));
			// the connector is stopped through its MBean before the process ends
			assertTrue(log, log.contains("Target [MBeanServerManagement:name=RebinableConnectorServer] > Action [stop]"));
		} finally {
			// Kills the child if any assertion failed before it ended.
			daemon.destroyForcibly();
		}
	}
}
