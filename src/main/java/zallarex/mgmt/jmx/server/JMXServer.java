/*
 * Extends the access-control server so that beans carrying a JMXMBean annotation are registered as
 * a dynamic proxy. The proxy implements every interface JMXAnnotationUtil reports for the class,
 * plus DynamicMBean, and its MBeanHandler sends ordinary calls to an AnnotationAclMBean built from
 * the bean. Beans without the annotation fall through to the parent's descriptor-based handling.
 */
package zallarex.mgmt.jmx.server;

import zallarex.mgmt.jmx.annotation.JMXMBean;
import zallarex.mgmt.jmx.util.JMXAnnotationUtil;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.List;

import javax.management.DynamicMBean;
import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

public final class JMXServer extends JMXAccessControlServer implements javax.management.MBeanServer {

	private static final Logger _log = Logger.getLogger(JMXServer.class);

	protected JMXServer(MBeanServer server) throws IOException {

		super(server);
	}

	public ObjectInstance registerMBean(Object object, ObjectName name)
			throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException {
		if (_log.isDebugEnabled()) {
			_log.debug("Register MBean...");
			_log.debug("\t-ObjectName: " + name);
			_log.debug("\t-Class: " + object.getClass().getName());
		}
		JMXMBean bAnn = JMXAnnotationUtil.getJMXMBeanAnnotation(object);
		if (bAnn != null) {
			List<Class<?>> interfaceList = JMXAnnotationUtil.getAllInterfaces(object.getClass());
			if (_log.isDebugEnabled()) {
				_log.debug("\t-Interface(s):");
				for (Class<?> clazz : interfaceList) {
					_log.debug("\t\t" + clazz.getName());
				}
			}
			// DynamicMBean is appended so the server treats the proxy as a dynamic MBean and
			// routes attribute and operation calls to the AnnotationAclMBean; the list is changed
			// in place, so getAllInterfaces must return a mutable list.
			if (!interfaceList.contains(DynamicMBean.class)) {
				interfaceList.add(DynamicMBean.class);
			}
			Class<?>[] interfaces = interfaceList.toArray(new Class[0]);
			MBeanHandler handler = new MBeanHandler(object, name, new AnnotationAclMBean(object), this);
			DynamicMBean dMBean = (DynamicMBean) Proxy.newProxyInstance(object.getClass().getClassLoader(), interfaces,
					handler);

			// superRegisterMBean skips the parent's descriptor inspection of the proxy that was
			// just built.
			return superRegisterMBean(dMBean, name);

		} else {
			if (_log.isDebugEnabled()) {
				_log.debug("Register JDK MBean ...");
			}
			return super.registerMBean(object, name);
		}
	}

	/**
	 * Returns the wrapped server inherited from MBeanServerWrapper, so calls on it bypass all
	 * proxying.
	 */
	public MBeanServer getNativeMBeanServer() {
		return server;
	}

}
