/*
 * Passes each MBeanServer call straight to one wrapped server, so a subclass changes only the
 * calls it overrides and every other call keeps the wrapped server's behaviour. Arguments, return
 * values and exceptions go through unchanged. The class holds no state beyond the reference to the
 * wrapped server, which is set once in the constructor.
 */
package zallarex.mgmt.jmx.server;

import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.loading.ClassLoaderRepository;

/**
 * Hands every MBeanServer call to the wrapped server; subclasses override what they change.
 */
public class MBeanServerWrapper implements MBeanServer {

	/**
	 * Protected so that overriding methods in a subclass can still call the wrapped server
	 * directly. Final, so a wrapper never switches servers after it is built.
	 */
	protected final MBeanServer server;

	/**
	 * There is no null check here: a null server is accepted, and each later call then fails with
	 * a NullPointerException.
	 */
	public MBeanServerWrapper(MBeanServer server) {
		this.server = server;
	}

	/**
	 * The four createMBean overloads differ only in whether a class loader MBean and constructor
	 * arguments are given. Each passes its arguments on in the same order and returns the
	 * ObjectInstance that the wrapped server reports.
	 */
	public ObjectInstance createMBean(String className, ObjectName name) throws ReflectionException,
			InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException {
		return server.createMBean(className, name);
	}

	public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName)
			throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException,
			NotCompliantMBeanException, InstanceNotFoundException {
		return server.createMBean(className, name, loaderName);
	}

	public ObjectInstance createMBean(String className, ObjectName name, Object params[], String signature[])
			throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException,
			NotCompliantMBeanException {
		return server.createMBean(className, name, params, signature);
	}

	public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName, Object params[],
			String signature[]) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException,
			MBeanException, NotCompliantMBeanException, InstanceNotFoundException {
		return server.createMBean(className, name, loaderName, params, signature);
	}

	/**
	 * The MBean is registered in the wrapped server. isRegistered, queryNames and getMBeanCount on
	 * this wrapper therefore see it, because they forward to that same server.
	 */
	public ObjectInstance registerMBean(Object object, ObjectName name)
			throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException {
		return server.registerMBean(object, name);
	}

	/**
	 * Names reach the wrapped server unchanged. A subclass that changes names in registerMBean
	 * must change them the same way here and in the other methods that take a name, or the wrapped
	 * server throws InstanceNotFoundException for the caller's name.
	 */
	public void unregisterMBean(ObjectName name) throws InstanceNotFoundException, MBeanRegistrationException {
		server.unregisterMBean(name);
	}

	public ObjectInstance getObjectInstance(ObjectName name) throws InstanceNotFoundException {
		return server.getObjectInstance(name);
	}

	/**
	 * Both queries return the wrapped server's set as it is. By the MBeanServer contract, a null
	 * name together with a null query matches every registered MBean.
	 */
	public Set<ObjectInstance> queryMBeans(ObjectName name, QueryExp query) {
		return server.queryMBeans(name, query);
	}

	public Set<ObjectName> queryNames(ObjectName name, QueryExp query) {
		return server.queryNames(name, query);
	}

	public boolean isRegistered(ObjectName name) {
		return server.isRegistered(name);
	}

	public Integer getMBeanCount() {
		return server.getMBeanCount();
	}

	public Object getAttribute(ObjectName name, String attribute) throws MBeanException, AttributeNotFoundException,
			InstanceNotFoundException, ReflectionException {
		return server.getAttribute(name, attribute);
	}

	/**
	 * By the MBeanServer contract, getAttributes and setAttributes return only the attributes that
	 * succeeded. A missing attribute therefore shows up as a shorter list, not as an exception.
	 */
	public AttributeList getAttributes(ObjectName name, String[] attributes)
			throws InstanceNotFoundException, ReflectionException {
		return server.getAttributes(name, attributes);
	}

	public void setAttribute(ObjectName name, Attribute attribute) throws InstanceNotFoundException,
			AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
		server.setAttribute(name, attribute);
	}

	public AttributeList setAttributes(ObjectName name, AttributeList attributes)
			throws InstanceNotFoundException, ReflectionException {
		return server.setAttributes(name, attributes);
	}

	/**
	 * params and signature are handed on as the same arrays, so they must stay parallel:
	 * signature[i] names the type of params[i], as in invoke(name, "add", {5}, {"int"}).
	 */
	public Object invoke(ObjectName name, String operationName, Object params[], String signature[])
			throws InstanceNotFoundException, MBeanException, ReflectionException {
		return server.invoke(name, operationName, params, signature);
	}

	public String getDefaultDomain() {
		return server.getDefaultDomain();
	}

	public String[] getDomains() {
		return server.getDomains();
	}

	/**
	 * The listener is attached inside the wrapped server, so notifications reach it from there
	 * without passing back through this wrapper.
	 */
	public void addNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter,
			Object handback) throws InstanceNotFoundException {
		server.addNotificationListener(name, listener, filter, handback);
	}

	public void addNotificationListener(ObjectName name, ObjectName listener, NotificationFilter filter,
			Object handback) throws InstanceNotFoundException {
		server.addNotificationListener(name, listener, filter, handback);
	}

	public void removeNotificationListener(ObjectName name, ObjectName listener)
			throws InstanceNotFoundException, ListenerNotFoundException {
		server.removeNotificationListener(name, listener);
	}

	public void removeNotificationListener(ObjectName name, ObjectName listener, NotificationFilter filter,
			Object handback) throws InstanceNotFoundException, ListenerNotFoundException {
		server.removeNotificationListener(name, listener, filter, handback);
	}

	/**
	 * By the MBeanServer contract, removal must name the same listener that was added, and in the
	 * four-argument forms the same filter and handback too. Otherwise the wrapped server throws
	 * ListenerNotFoundException.
	 */
	public void removeNotificationListener(ObjectName name, NotificationListener listener)
			throws InstanceNotFoundException, ListenerNotFoundException {
		server.removeNotificationListener(name, listener);
	}

	public void removeNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter,
			Object handback) throws InstanceNotFoundException, ListenerNotFoundException {
		server.removeNotificationListener(name, listener, filter, handback);
	}

	public MBeanInfo getMBeanInfo(ObjectName name)
			throws InstanceNotFoundException, IntrospectionException, ReflectionException {
		return server.getMBeanInfo(name);
	}

	public boolean isInstanceOf(ObjectName name, String className) throws InstanceNotFoundException {
		return server.isInstanceOf(name, className);
	}

	/**
	 * By the MBeanServer contract, instantiate only creates the object through the wrapped
	 * server's class loading and does not register it; registerMBean is a separate call.
	 */
	public Object instantiate(String className) throws ReflectionException, MBeanException {
		return server.instantiate(className);
	}

	public Object instantiate(String className, ObjectName loaderName)
			throws ReflectionException, MBeanException, InstanceNotFoundException {
		return server.instantiate(className, loaderName);
	}

	public Object instantiate(String className, Object params[], String signature[])
			throws ReflectionException, MBeanException {
		return server.instantiate(className, params, signature);
	}

	public Object instantiate(String className, ObjectName loaderName, Object params[], String signature[])
			throws ReflectionException, MBeanException, InstanceNotFoundException {
		return server.instantiate(className, loaderName, params, signature);
	}

	/**
	 * Class loader lookups also go to the wrapped server, so the only class loaders found are
	 * those it knows.
	 */
	public ClassLoader getClassLoaderFor(ObjectName mbeanName) throws InstanceNotFoundException {
		return server.getClassLoaderFor(mbeanName);
	}

	public ClassLoader getClassLoader(ObjectName loaderName) throws InstanceNotFoundException {
		return server.getClassLoader(loaderName);
	}

	public ClassLoaderRepository getClassLoaderRepository() {
		return server.getClassLoaderRepository();
	}
}
