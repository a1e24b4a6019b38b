package zallarex.messaging.ems;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

/**
 * Installed as a JMS connection's exception listener; hands each exception the connection reports
 * to every listener added through addListener.
 */
public class EMSConnectionExceptionListener implements ExceptionListener {

	/**
	 * Copy-on-write, so addListener is allowed while onException iterates. A listener added during
	 * a call is not heard in that call.
	 */
	private final List<ExceptionListener> listeners = new CopyOnWriteArrayList<ExceptionListener>();

	public void addListener(ExceptionListener listener) {
		listeners.add(listener);
	}

	public void onException(JMSException exception) {
		for (ExceptionListener listener : listeners) {
			// An exception thrown by one listener keeps the later ones from hearing this one.
			listener.onException(exception);
		}
	}
}
