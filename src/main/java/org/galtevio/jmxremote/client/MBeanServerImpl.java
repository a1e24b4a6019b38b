/*
 * Holds an MBeanServerConnection together with the ObjectName of one adapter MBean. invoke passes
 * each call straight to the connection, and the adapter name is only kept for callers to read.
 */
package org.galtevio.jmxremote.client;

import java.io.IOException;

import javax.management.JMException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

/**
 * the client's side of the remote MBean server and its adapter MBean
 * 
 */
public class MBeanServerImpl {
	private MBeanServerConnection connection;

	private ObjectName adapterName;

	public MBeanServerImpl(MBeanServerConnection connection, ObjectName adapterName) {
		this.connection = connection;
		this.adapterName = adapterName;
	}

	public ObjectName getAdapterName() {
		return adapterName;
	}

	public Object invoke(ObjectName name, String operationName, Object[] params, String[] signature)
			throws JMException, IOException {
		// Any JMException or IOException from the connection reaches the caller unchanged.
		return connection.invoke(name, operationName, params, signature);
	}
}
