/*
 * Writes one-line audit messages for JMX operations and attribute changes to a dedicated log4j
 * logger. Each message carries the current user, the RMI client host and the target MBean name.
 * The name comes from a per-thread holder that callers fill with setMBeanName beforehand. The
 * operation variant also returns a partly filled AuditRecord.
 */
package zallarex.mgmt.jmx.util;

import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;

import javax.management.ObjectName;

import org.apache.log4j.Logger;

public class JMXActionRecorder {
	private static final Logger _log = Logger.getLogger("JMXActionRecorder");

	private static final String UNKNOWN_IPADDRESS = "Unknown";

	static
	{
		// Messages go only to appenders attached to this logger, not to those of its ancestors.
		_log.setAdditivity(false);
	}

	/**
	 * Never cleared here, so a thread keeps its last name until setMBeanName is called again.
	 */
	private static ThreadLocal<ObjectName> mBeanNameHolder = new ThreadLocal<ObjectName>();

	public static AuditRecord record(String action, Object[] parameters) {
		String ip = UNKNOWN_IPADDRESS;
		try {
			// Throws ServerNotActiveException when the thread is not serving an RMI call, leaving
			// "Unknown".
			ip = RemoteServer.getClientHost();
		} catch (ServerNotActiveException e) {
			// fail silently
		}

		String user = JMXAuthorizationHelper.getCurrentUsr();
		String objectName = getObjectName();

		// combine the params to a string(e.g.: [20100101, zzz, yyy, qqq])
		StringBuilder message = new StringBuilder();
		message.append(">>> User [").append(user).append(":").append(ip).append(
				"] > Target [").append(objectName).append("] > Action [")
				.append(action).append("] > Parameters [");
		// E.g. {20100101, "zzz"} gives "Parameters [20100101, zzz]"; null or empty gives
		// "Parameters []".
		if (parameters != null && parameters.length > 0) {
			for (int i = 0; i < parameters.length; i++) {
				if (i == parameters.length - 1) {
					message.append(parameters[i]);
				} else {
					message.append(parameters[i] + ", ");
				}
			}
		}
		message.append("]");
		_log.info(message.toString());
		// asofd and duration are 0 and success is false; callers fill these in.
		return new AuditRecord(user,ip,0,objectName,action);
	}

	public static void record(String attribute, Object oldValue, Object newValue) {
		String ip = UNKNOWN_IPADDRESS;
		try {
			ip = RemoteServer.getClientHost();
		} catch (ServerNotActiveException e) {
			// fail silently
		}

		StringBuffer sb = new StringBuffer();
		sb.append(">>> User [").append(JMXAuthorizationHelper.getCurrentUsr())
				.append(":").append(ip).append("] > Target [").append(
						getObjectName()).append("] > Attribute [").append(
						attribute).append("] > Old Value [").append(oldValue)
				.append("] > New Value [").append(newValue).append("]");
		_log.info(sb.toString());
	}

	public static void setMBeanName(ObjectName objName) {
		mBeanNameHolder.set(objName);
	}

	private static String getObjectName() {
		ObjectName objName = mBeanNameHolder.get();
		// Falls back to the same "Unknown" string when no name was set on this thread.
		return objName == null ? UNKNOWN_IPADDRESS : objName.toString();
	}
}
