/*
 * Serves as the invocation handler behind the MBean proxies made by JMXServer,
 * JMXAccessControlServer and createJMXMBean. Before each call it records the MBean name with
 * JMXActionRecorder. It then picks a target by testing the method against cached sets of public
 * methods of Object, MBeanRegistration, NotificationEmitter and DynamicMBean. Listener calls pass
 * through a NotificationListenerProxyList, which rewrites notification sources to the proxy.
 */
package zallarex.mgmt.jmx.server;

import zallarex.mgmt.jmx.annotation.JMXMBean;
import zallarex.mgmt.jmx.util.JMXActionRecorder;
import zallarex.mgmt.jmx.util.JMXAnnotationUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.DynamicMBean;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.NotificationBroadcaster;
import javax.management.NotificationEmitter;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

/**
 * Proxy handler: Object, MBeanRegistration and NotificationEmitter calls go to the original
 * bean or its listener list; everything else goes to the wrapper MBean.
 */
public final class MBeanHandler implements InvocationHandler {
	private static final Logger _log = Logger.getLogger(MBeanHandler.class);

	private final Object _bean;
	private final MBeanServer _server;
	private ObjectName _objName;
	/**
	 * Set only when the bean is a NotificationBroadcaster, which is the same condition the invoke
	 * branch using it checks.
	 */
	private NotificationListenerProxyList _notificationProxy;
	private final Object _mbeanWrapper;

	/**
	 * Looked up once so that invoke can screen for preRegister by hash code before the full equals
	 * check.
	 */
	private static Method methodPreRegister;

	static {
		try {
			methodPreRegister = MBeanRegistration.class.getMethod("preRegister", MBeanServer.class, ObjectName.class);
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		}
	}

	public static Object createJMXMBean(Object object, ObjectName objName) {
		JMXMBean bAnn = JMXAnnotationUtil.getJMXMBeanAnnotation(object);
		if (bAnn != null) {
			// A null server means a proxy made here hands preRegister its server argument
			// unchanged.
			MBeanHandler handler = new MBeanHandler(object, objName, new AnnotationAclMBean(object), null);
			return handler.newProxyInstance();
		}else
			return object;
	}

	protected Object newProxyInstance() {
		List<Class<?>> interfaceList = JMXAnnotationUtil.getAllInterfaces(_bean.getClass());
		if (!interfaceList.contains(DynamicMBean.class)) {
			interfaceList.add(DynamicMBean.class);
		}
		Class<?>[] interfaces = interfaceList.toArray(new Class[0]);
		// The bean's class loader defines the proxy, so every reported interface must be visible
		// to it.
		return Proxy.newProxyInstance(_bean.getClass().getClassLoader(), interfaces, this);
	}

	protected MBeanHandler(Object bean, ObjectName objName, Object wrapperMBean, MBeanServer server) {
		if (_log.isDebugEnabled()) {
			_log.debug("Init MBeanHandler...");
			_log.debug("\t-MBean: " + bean.getClass().getName());
		}
		_bean = bean;
		_server = server;
		_mbeanWrapper = wrapperMBean;
		_objName = objName;
		if (bean instanceof NotificationBroadcaster) {
			_notificationProxy = new NotificationListenerProxyList((NotificationBroadcaster) bean);
		}
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		JMXActionRecorder.setMBeanName(_objName);
		if (_log.isDebugEnabled()) {
			_log.debug("Invoking Method: " + method + " on [" + _objName + "]");
			if (args != null && args.length != 0) {
				_log.debug("Arguments:");
				for (int i = 0; i < args.length; i++) {
					_log.debug("\t[" + i + "]: " + args[i]);
				}
			}
		}

		final Object result;
		final int methodHashCode = method.hashCode();

		// Object methods such as toString and equals reach the original bean, not the wrapper.
		if (isMethodFor(Object.class, method)) {
			result = method.invoke(_bean, args);

			// preRegister receives the wrapping server instead of the native one
		} else if (_bean instanceof MBeanRegistration && methodHashCode == methodPreRegister.hashCode()
				&& method.equals(methodPreRegister)) {
			if (args.length == 2) {
				if (_server != null) {
					// Swapping the first argument makes the bean hold the wrapping server, so
					// servers it later calls through apply the wrapping registration logic.
					args[0] = _server;
				}
				result = method.invoke(_bean, args);
			} else {
				throw new IllegalArgumentException();
			}

			// standard registration interface methods
		} else if (_bean instanceof MBeanRegistration && isMethodFor(MBeanRegistration.class, method)) {
			result = method.invoke(_bean, args);

		} else if (_bean instanceof NotificationBroadcaster && isMethodFor(NotificationEmitter.class, method)) {
			// The source rewrite needs the proxy, which is only known per call, so it is set
			// before every listener method.
			_notificationProxy.setMBean(proxy);
			result = method.invoke(_notificationProxy, args);

		} else {
			result = invokeMBeanMethod(method, args);
		}
		return result;
	}

	protected Object invokeMBeanMethod(Method method, Object[] args)
			throws IllegalAccessException, Throwable, NoSuchMethodException {
		Object result = null;

		// local invocation to a Dynamic MBean interface
		if (_mbeanWrapper instanceof DynamicMBean) {
			// A DynamicMBean wrapper takes only DynamicMBean methods; any other interface method
			// of the bean is rejected with NoSuchMethodException.
			if (isMethodFor(DynamicMBean.class, method)) {
				try {
					result = method.invoke(_mbeanWrapper, args);
				} catch (InvocationTargetException t) {
					// Unwrapping rethrows the target's own exception, for example an
					// MBeanException from invoke, rather than the reflection wrapper.
					throw t.getCause();
				}
			} else
				throw new NoSuchMethodException("Unexpected method: " + method);

			// local invocation to the mbean
		} else {
			try {
				// The wrapper is called with the proxied method directly, so that method's
				// declaring type must be implemented by the wrapper or reflection throws
				// IllegalArgumentException.
				result = method.invoke(_mbeanWrapper, args);
			} catch (InvocationTargetException t) {
				throw t.getCause();
			}
		}
		return result;
	}

	/**
	 * Copy-on-write cache: readers use the volatile map without locking, and writers replace the
	 * whole map under the class lock, so a reader never sees a half-filled map.
	 */
	private static volatile Map<Class<?>, Set<Method>> methodsCache = new HashMap<Class<?>, Set<Method>>();

	private boolean isMethodFor(Class<?> clz, Method method) {
		Set<Method> methodPool = methodsCache.get(clz);
		if (methodPool == null) {
			// Two threads can both build the set for the same class; the later put just replaces
			// it with an equal set.
			synchronized (MBeanHandler.class) {
				// set new method
				methodPool = new HashSet<Method>();
				for (Method m : clz.getMethods()) {
					methodPool.add(m);
				}

				// update cache
				Map<Class<?>, Set<Method>> _cache = new HashMap<Class<?>, Set<Method>>(methodsCache);
				_cache.put(clz, methodPool);
				methodsCache = _cache;
			}
		}
		return methodPool.contains(method);
	}

}
