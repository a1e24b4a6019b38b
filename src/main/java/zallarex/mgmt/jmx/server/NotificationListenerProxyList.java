/*
 * Stands between an MBean proxy's listener calls and the real broadcaster, wrapping each listener
 * in a ProxyListener that swaps in the proxy as source when the broadcaster named itself. Wrappers
 * are kept per listener in a WeakHashMap with weak values, so removal can find the same wrapper
 * that was added. MBeanHandler calls setMBean before each listener method so wrappers capture the
 * current proxy.
 */
package zallarex.mgmt.jmx.server;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcaster;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;

class NotificationListenerProxyList implements NotificationEmitter {

	private Map<NotificationListener, WeakReference<ProxyListener>> proxyListenerList = new WeakHashMap<NotificationListener, WeakReference<ProxyListener>>();

	private NotificationBroadcaster broadcaster;

	private Object mbean;

	NotificationListenerProxyList(NotificationBroadcaster broadcaster) {
		this.broadcaster = broadcaster;
	}

	public synchronized void addNotificationListener(NotificationListener listener, NotificationFilter filter,
			Object handback) {
		ProxyListener proxyListener = getProxyListener(listener, true);
		// proxyListener is null only for a null listener; a reused wrapper is also given the
		// latest proxy.
		if (proxyListener != null)
			proxyListener.mbean = mbean;
		broadcaster.addNotificationListener(proxyListener, filter, handback);
	}

	public synchronized void removeNotificationListener(NotificationListener listener) throws ListenerNotFoundException {
		// create is false, so removal never adds a map entry.
		NotificationListener proxyListener = getProxyListener(listener, false);
		broadcaster.removeNotificationListener(proxyListener);
	}

	public synchronized void removeNotificationListener(NotificationListener listener, NotificationFilter filter,
			Object handback) throws ListenerNotFoundException {
		NotificationListener proxyListener = getProxyListener(listener, false);
		((NotificationEmitter) broadcaster).removeNotificationListener(proxyListener, filter, handback);
	}

	public MBeanNotificationInfo[] getNotificationInfo() {
		return broadcaster.getNotificationInfo();
	}

	private class ProxyListener implements NotificationListener {
		NotificationListener stub;

		Object mbean;

		public ProxyListener(NotificationListener stub) {
			this.stub = stub;
		}

		public void handleNotification(Notification notification, Object handback) {
			// Only the broadcaster's own reference is replaced; a source such as an ObjectName
			// passes through unchanged.
			if (notification.getSource() == broadcaster) {
				notification.setSource(mbean);
			}
			stub.handleNotification(notification, handback);
		}
	}

	private ProxyListener getProxyListener(NotificationListener listener, boolean create) {
		if (listener == null)
			return null;
		WeakReference<ProxyListener> ref = proxyListenerList.get(listener);
		ProxyListener proxyListener;
		// A new wrapper is built when there is no entry, the weak value was cleared, or the entry
		// belongs to a different listener object.
		if (ref == null || (proxyListener = ref.get()) == null || proxyListener.stub != listener) {
			proxyListener = new ProxyListener(listener);
			if (create)
				proxyListenerList.put(listener, new WeakReference<ProxyListener>(proxyListener));
		}
		return proxyListener;
	}

	void setMBean(Object mbean) {
		this.mbean = mbean;
	}
}
