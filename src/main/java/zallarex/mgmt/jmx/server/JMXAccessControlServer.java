/*
 * Wraps another MBeanServer and steps in at registration time. A dynamic MBean whose model
 * descriptor passes DescriptorAclMBean.hasSecurity is replaced by a DescriptorAclMBean before it
 * reaches the inherited registerMBean. A bean that also implements MBeanRegistration or
 * NotificationBroadcaster is instead exposed through an MBeanHandler proxy, which keeps those
 * callbacks on the original object and sends other calls to the chosen MBean. The createMBean
 * overloads instantiate through the inherited instantiate methods and all lead into
 * registerMBeanForCreation. superRegisterMBean lets subclasses register without this wrapping.
 */
package zallarex.mgmt.jmx.server;

import javax.management.DynamicMBean;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationBroadcaster;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.modelmbean.ModelMBeanInfo;

import org.apache.log4j.Logger;

public class JMXAccessControlServer extends MBeanServerWrapper implements javax.management.MBeanServer {
	private static final Logger logger = Logger.getLogger(JMXAccessControlServer.class);

	public JMXAccessControlServer(MBeanServer server) {
		super(server);
	}

	public ObjectInstance registerMBean(Object object, ObjectName name)
			throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException {
		// Only dynamic MBeans are inspected; a standard MBean passes to the inherited registration
		// unchanged.
		if (object instanceof DynamicMBean) {
			DynamicMBean mbean = (DynamicMBean) object;

			MBeanInfo mBeanInfo = mbean.getMBeanInfo();
			// Only model MBeans carry the descriptor used for the check; any other dynamic MBean
			// keeps mbean as the original object.
			if (mBeanInfo instanceof ModelMBeanInfo) {
				try {
					if (DescriptorAclMBean.hasSecurity(((ModelMBeanInfo) mBeanInfo).getMBeanDescriptor())) {
						if (logger.isDebugEnabled())
							logger.debug("prepare access control dynamic mbean: " + name);
						mbean = new DescriptorAclMBean(mbean);
					}
				} catch (MBeanException e) {
					// A descriptor failure is logged and the bean stays unwrapped, so registration
					// still goes ahead.
					logger.warn("cannot get mbean descriptor for " + name, e);
				}
			}

			// A DescriptorAclMBean does not expose the original's registration callbacks or
			// listener methods, so the proxy routes those to the original object. MBeanHandler
			// also receives this server, so that preRegister sees the wrapper rather than the
			// native server.
			if (object instanceof MBeanRegistration || object instanceof NotificationBroadcaster) {
				MBeanHandler handler = new MBeanHandler(object, name, mbean, this);

				object = handler.newProxyInstance();
			} else {
				object = mbean;
			}

		}

		return super.registerMBean(object, name);
	}

	/**
	 * Registers without the descriptor inspection above; JMXServer uses it for a proxy it has
	 * already built.
	 */
	protected ObjectInstance superRegisterMBean(Object object, ObjectName name)
			throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException {
		return super.registerMBean(object, name);
	}

	public ObjectInstance createMBean(String className, ObjectName name, Object params[], String signature[])
			throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException,
			NotCompliantMBeanException {
		// instantiate only creates the object; registration, with any wrapping, happens in
		// registerMBeanForCreation.
		Object object = instantiate(className, params, signature);
		return registerMBeanForCreation(object, name);
	}

	public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName, Object params[],
			String signature[]) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException,
			MBeanException, NotCompliantMBeanException, InstanceNotFoundException {
		Object object = instantiate(className, loaderName, params, signature);
		return registerMBeanForCreation(object, name);
	}

	public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName)
			throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException,
			NotCompliantMBeanException, InstanceNotFoundException {
		Object object = instantiate(className, loaderName);
		return registerMBeanForCreation(object, name);
	}

	public ObjectInstance createMBean(String className, ObjectName name) throws ReflectionException,
			InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException {
		Object object = instantiate(className);
		return registerMBeanForCreation(object, name);
	}

	protected ObjectInstance registerMBeanForCreation(Object object, ObjectName name)
			throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException {
		// Non-dynamic beans skip the descriptor check entirely.
		if (!(object instanceof DynamicMBean)) {
			if (object instanceof MBeanRegistration) {
				ObjectInstance objectInstance = super.registerMBean(object, name);

				// After the inherited registration, the deregister pair is called to undo that
				// registration's callback effects, and then preRegister is replayed with this
				// server as the argument.
				MBeanRegistration registration = (MBeanRegistration) object;
				// clear pre rigstration side-effects
				try {
					registration.preDeregister();
				} catch (Exception ignored) {
					ignored.printStackTrace();

				} finally {
					registration.postDeregister();
				}

				// postRegister always receives whether preRegister returned normally. An exception
				// from preRegister is swallowed, and the already registered instance is still
				// returned.
				boolean success = false;
				try {
					registration.preRegister(this, name);
					success = true;
				} catch (Exception ignored) {
					return objectInstance;
				} finally {
					registration.postRegister(success);
				}
				return objectInstance;
			}
			return super.registerMBean(object, name);
		}

		// registerMBean is virtual, so on a JMXServer this call goes through its annotation check
		// first.
		return registerMBean(object, name);
	}
}
