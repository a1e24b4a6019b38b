package zallarex.messaging.ems;

import javax.jms.Connection;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;

/**
 * Registration relies on the connection's exception listener being an
 * EMSConnectionExceptionListener; any other listener type, or none, fails the cast.
 */
public class EMSMessengerListenerHelp {
	
	/**
	 * Register ExceptionListener for ems messenger
	 * @param conn
	 * @param listener
	 * @throws JMSException
	 */
	public static void addEMSExceptionListener(Connection conn, ExceptionListener listener) throws JMSException {
		((EMSConnectionExceptionListener) conn.getExceptionListener()).addListener(listener);
	}

}
