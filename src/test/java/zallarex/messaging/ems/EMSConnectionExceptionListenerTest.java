/*
 * Starts an embedded, non-persistent ActiveMQ broker and connects to it over the in-VM transport.
 * It checks that a listener added through addEMSExceptionListener, on a connection that already
 * has an EMSConnectionExceptionListener, receives a JMSException when the broker stops.
 */
package zallarex.messaging.ems;

import static org.junit.Assert.assertNotNull;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

public class EMSConnectionExceptionListenerTest {

	@Test
	public void addedListenerHearsConnectionException() throws Exception {
		BrokerService broker = new BrokerService();
		broker.setBrokerName("ems13");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();
		// create=false makes the connection use the broker started above rather than start a new
		// one.
		Connection conn = new ActiveMQConnectionFactory("vm://ems13?create=false").createConnection();
		try {
			conn.setExceptionListener(new EMSConnectionExceptionListener());
			conn.start();
			final BlockingQueue<JMSException> heard = new ArrayBlockingQueue<JMSException>(10);
			EMSMessengerListenerHelp.addEMSExceptionListener(conn, heard::add);
			broker.stop();
			// poll waits up to 10 seconds and returns null on timeout, which fails the assertion.
			assertNotNull(heard.poll(10, TimeUnit.SECONDS));
		} finally {
			conn.close();
			// Stops the broker again in case an earlier step threw before the stop above.
			broker.stop();
		}
	}
}
