/*
 * Runs a task through a TaskController registered on a fresh MBean server and listens on the
 * ProcessStatus name for the task's notifications. WaitingTask sends a lifecycle and a message
 * notification, then blocks on a one-shot latch, so the test can see the MBean registered before
 * it invokes stop over JMX. After the runner thread ends, the test expects the stopped
 * notification and the name gone from the server.
 */
package org.galtevio.jmxproxy.task.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.ObjectName;

import org.junit.Test;

public class TaskControllerTest {

	static class WaitingTask extends AbstractLongRunningTask {
		final CountDownLatch stopped = new CountDownLatch(1);

		public void stopTask() {
			stopped.countDown();
		}

		public void doTask() throws Exception {
			sendLifeCycleNotification("started");
			sendMessageNotification("working");
			// Blocks the controller's thread until stopTask counts the latch down; the stopped
			// notification is sent only after that.
			stopped.await();
			sendLifeCycleNotification("stopped");
		}
	}

	@Test
	public void tracesTaskUntilStopped() throws Exception {
		MBeanServer server = MBeanServerFactory.newMBeanServer();
		final TaskController controller = new TaskController(server, new WaitingTask(), "copy");
		ObjectName name = new ObjectName("ProcessStatus:name=copy");
		BlockingQueue<Notification> received = new LinkedBlockingQueue<Notification>();
		// Attaching a listener by ObjectName fails unless the name is registered, so the
		// TaskController constructor has registered it by now; attaching before the runner starts
		// means the started notification cannot be missed.
		server.addNotificationListener(name, (n, h) -> received.add(n), null, null);
		Thread runner = new Thread(() -> {
			try {
				controller.run();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		runner.start();

		assertNotification(received.poll(10, TimeUnit.SECONDS), TaskManager.NOTIFICATION_TYPE_LIFECYCLE, "started");
		assertNotification(received.poll(10, TimeUnit.SECONDS), TaskManager.NOTIFICATION_TYPE_MESSAGE, "working");
		assertTrue(server.isRegistered(name));
		server.invoke(name, "stop", new Object[0], new String[0]);
		// Joining with a timeout means a hung task does not hang the test; the poll below then
		// returns null and the assertion fails instead.
		runner.join(10000);
		assertNotification(received.poll(10, TimeUnit.SECONDS), TaskManager.NOTIFICATION_TYPE_LIFECYCLE, "stopped");
		assertFalse(server.isRegistered(name));
	}

	private static void assertNotification(Notification n, String type, String content) {
		assertEquals(type, n.getType());
		assertEquals(content, n.getMessage());
	}
}
