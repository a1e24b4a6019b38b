package zallarex.mgmt.jmx.daemon;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServerConnection;

/**
 * A program using the daemon client, and the listener its MiscConfig names. With an argument it
 * stops the daemon with that snooze and reports when the client is connected again.
 */
public class DaemonClientProbe implements DaemonJMXListener {
	static final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	public void onConnect(MBeanServerConnection connection) {
		events.add("connect");
	}

	public void disconnected() {
		events.add("disconnected");
	}

	/**
	 * Loops until the named event is taken. Events that arrive first are dropped. A 60 s poll that
	 * times out gives null, which never equals the event, so the wait goes on.
	 */
	static void await(String event) throws Exception {
		while (!event.equals(events.poll(60, TimeUnit.SECONDS))) {
		}
	}

	static void stopDaemon(DaemonClient client, long snooze) throws Exception {
		client.getJMXServerConnection().invoke(DaemonConstants.DAEMON_JMX_OBJ_NAME, "stopDaemon",
				new Object[] { snooze }, new String[] { "long" });
	}

	public static void main(String[] args) throws Exception {
		org.apache.log4j.BasicConfigurator.configure();
		DaemonClient client = DaemonClient.getDefault();
		await("connect");
		System.out.println("PROBE connected, daemon MBean: "
				+ client.getJMXServerConnection().isRegistered(DaemonConstants.DAEMON_JMX_OBJ_NAME));
		if (args.length > 0) {
			// the client adds its snooze listener just after onConnect; give it time to be fetching
			Thread.sleep(2000);
			long stoppedAt = System.currentTimeMillis();
			stopDaemon(client, Long.parseLong(args[0]));
			await("disconnected");
			await("connect");
			System.out.println("PROBE reconnected after " + (System.currentTimeMillis() - stoppedAt) + " ms");
			// The relaunched daemon is stopped again with a 60 s snooze, so the test leaves no
			// daemon running.
			stopDaemon(client, 60);
		}
		// Exits explicitly, so threads the client may leave running cannot keep the child JVM
		// alive past the test's wait.
		System.exit(0);
	}
}
