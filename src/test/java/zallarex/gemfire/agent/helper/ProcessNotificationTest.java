/*
 * Covers CompositeTypeBuilder, the process notification agent and the ProcessNotificationMain
 * launcher. Sleeper is the launched main class: it keeps its arguments and, if the first is sleep,
 * stays alive four seconds so the agent can list it as running. Part, Holder and Chain are beans
 * for CompositeTypeBuilder: a bean-typed property, a write-only property and a property of the
 * bean's own type.
 */
package zallarex.gemfire.agent.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Test;

public class ProcessNotificationTest {

	public static class Sleeper {
		public static String[] seen;

		public static void main(String[] args) throws Exception {
			seen = args;
			if (args.length > 0 && "sleep".equals(args[0])) {
				Thread.sleep(4000);
			}
		}
	}

	public static class Part {
		private String name;
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public void setCode(int code) { }
	}

	public static class Holder {
		private Part part;
		public Part getPart() { return part; }
		public void setPart(Part part) { this.part = part; }
	}

	public static class Chain {
		public Chain getNext() { return null; }
	}

	@Test
	public void compositeDataOfBeans() throws Exception {
		// a null bean-typed property, and a bean with a write-only property
		CompositeTypeBuilder<Holder> builder = new CompositeTypeBuilder<Holder>(Holder.class);
		// A Holder whose part is null maps to a null item, and back to a null part.
		CompositeData data = builder.toCompositeData(new Holder());
		assertNull(data.get("part"));
		assertNull(builder.toObject(data).getPart());
		try {
			// Chain has a property of its own type; getOpenType is expected to throw
			// OpenDataException for it.
			new CompositeTypeBuilder<Chain>(Chain.class).getOpenType();
			fail();
		} catch (OpenDataException expected) {
		}
	}

	@Test
	public void launcherReportsStartAndShutdownToTheAgent() throws Exception {
		// Starts the agent that the URL and ObjectName below reach.
		ProcessNotificationAgent.main(new String[0]);
		String url = "service:jmx:rmi:///jndi/rmi://127.0.0.1:12334/testProcess";
		MBeanServerConnection conn = JMXConnectorFactory.connect(new JMXServiceURL(url)).getMBeanServerConnection();
		ObjectName agent = new ObjectName("test:name=processnotification");
		final List<String> types = new ArrayList<String>();
		// Notifications arrive on a JMX thread, so the list is guarded by its own lock here and
		// when read.
		conn.addNotificationListener(agent, new NotificationListener() {
			public void handleNotification(Notification n, Object handback) {
				synchronized (types) {
					types.add(n.getType());
				}
			}
		}, null, null);

		// The child runs the launcher with -jmx and the agent URL, then Sleeper with the arguments
		// sleep and b.
		Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), ProcessNotificationMain.class.getName(), "-jmx", url,
				Sleeper.class.getName(), "sleep", "b").inheritIO().start();
		String command = Sleeper.class.getName() + " sleep b";
		long end = System.currentTimeMillis() + 20000;
		// Polls every 100 ms for up to 20 seconds until the agent counts the child as running.
		while (((Integer) conn.getAttribute(agent, "RemainingCount")) == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		// Looks up running processes whose command matches the pattern, with a limit of 5; each
		// line holds the pid and the main class followed by its arguments.
		Object running = conn.invoke(agent, "lookupRemainingProcess", new Object[] { ".*Sleeper.*", 5 },
				new String[] { String.class.getName(), int.class.getName() });
		assertEquals(Arrays.asList("PId : " + child.pid() + "; commdand : " + command), running);

		assertEquals(0, child.waitFor());
		assertEquals(0, conn.getAttribute(agent, "RemainingCount"));
		assertEquals(Arrays.asList(command), conn.invoke(agent, "listHistory", new Object[0], new String[0]));
		// Gives the asynchronous notifications time to arrive before the list is checked.
		Thread.sleep(500);
		synchronized (types) {
			assertEquals(Arrays.asList("Process Started", "Process Shutdown"), types);
		}
	}

	@Test
	public void launcherRunsWithoutJmxAndStopsWithoutAMainClass() throws Throwable {
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true));
		try {
			// Without -jmx the launcher runs Sleeper in this JVM after dropping -verbose, so the
			// assertions below can read its static field and the warning written to the captured
			// stderr.
			ProcessNotificationMain.main(new String[] { "-verbose", Sleeper.class.getName(), "a", "b" });
		} finally {
			System.setErr(err);
		}
		assertEquals(Arrays.asList("a", "b"), Arrays.asList(Sleeper.seen));
		assertTrue(captured.toString().contains("No notification receiver is specified"));

		try {
			ProcessNotificationMain.main(new String[0]);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("the first argument should be main class name", e.getMessage());
		}
		try {
			// -verbose alone leaves no main class, which gives a different message from an empty
			// argument list.
			ProcessNotificationMain.main(new String[] { "-verbose" });
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("no main class name after 1 nested call", e.getMessage());
		}
	}
}
