/*
 * Exposes an arbitrary object as a JMX dynamic MBean whose attribute and operation metadata comes
 * from an MBeanInfoFactory built over that object. Each read, write and invocation first looks up
 * the factory's per-attribute or per-operation config and passes its roles to
 * JMXAuthorizationHelper.checkPermission before reflecting on the bean. Writes and action-type
 * operations are passed to JMXActionRecorder, and invoke completes the returned audit record with
 * timing, outcome and a trimmed user name in its finally block. getAttributes groups requested
 * names by getter method, so a getter shared by several attributes is checked and run once.
 */
package zallarex.mgmt.jmx.server;

import zallarex.common.CommonUtilities;
import zallarex.mgmt.jmx.annotation.JMXMBean;
import zallarex.mgmt.jmx.util.AuditAppenderFactory;
import zallarex.mgmt.jmx.util.AuditRecord;
import zallarex.mgmt.jmx.util.JMXActionRecorder;
import zallarex.mgmt.jmx.util.JMXAuthorizationHelper;
import zallarex.mgmt.jmx.util.MBeanInfoFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.Descriptor;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;
import javax.management.modelmbean.ModelMBeanInfoSupport;

import org.apache.log4j.Logger;

/**
 * JMX based<br/>
 * 
 * 1.handler invocation of JMX request for specified MBean.<br/>
 * 2.search the specific method in specified MBean<br/>
 * 3.check the roles configured by the method annotations before invoking
 * the method.<br/>
 * 
 * 
 */
final class AnnotationAclMBean implements DynamicMBean {
	/**
	 * the logger for the class.
	 */
	private static final Logger _log = Logger
			.getLogger(AnnotationAclMBean.class);

	/**
	 * The wrapped object; every reflective getter, setter and operation call runs against it.
	 */
	private final Object _bean;

	/**
	 * Built once from the bean in the constructor and consulted on each call for attribute and
	 * operation config, so advertised metadata and enforced roles come from the same source.
	 */
	private final MBeanInfoFactory _factory;

	/**
	 * presentation the simple type map
	 */
	private static Map<String, Class<?>> _clsMap = new HashMap<String, Class<?>>();

	static {
		// Class.forName cannot resolve primitive names, so invoke resolves signature entries
		// through this map first; e.g. "long" maps to long.class while "java.lang.String" falls
		// through to Class.forName.
		_clsMap.put(long.class.getName(), long.class);
		_clsMap.put(int.class.getName(), int.class);
		_clsMap.put(double.class.getName(), double.class);
		_clsMap.put(float.class.getName(), float.class);
		_clsMap.put(char.class.getName(), char.class);
		_clsMap.put(boolean.class.getName(), boolean.class);
		_clsMap.put(short.class.getName(), short.class);
		_clsMap.put(byte.class.getName(), byte.class);
	}

	/**
	 * Constructs a MbeanHandler object for the specified instance handle.
	 * 
	 * @param bean
	 *            the specified instance MBean.
	 */
	protected AnnotationAclMBean(Object bean) {
		if (_log.isDebugEnabled()) {
			_log.debug("Init MBeanHandler...");
			_log.debug("\t-MBean: " + bean.getClass().getName());
		}
		_bean = bean;
		_factory = new MBeanInfoFactory(_bean);
	}

	/**
	 * create the mbean descriptor for the specified MBean object.
	 */
	@Override
	public MBeanInfo getMBeanInfo() {
		try {
			// Attribute and operation info come from the factory; constructors and notifications
			// are passed as null, so the MBean advertises none of either.
			ModelMBeanInfoSupport mbeaninfo = new ModelMBeanInfoSupport(_factory
					.getMBeanClassName(), _factory.getMBeanDescription(),
					_factory.getAttributeInfo(), null, _factory
							.getOperationInfo(), null);
			Descriptor infoDesc = mbeaninfo
					.getMBeanDescriptor();
			// The descriptor is written back with setMBeanDescriptor so the added MBean-level
			// security field takes effect on mbeaninfo; DescriptorAclMBean.hasSecurity looks for
			// this field.
			if (_factory.hasSecurityDefined()) {
				infoDesc.setField(JMXAuthorizationHelper.MBEAN_SECURITY, "true"); 
				mbeaninfo.setMBeanDescriptor(infoDesc); 
			}
			return mbeaninfo;
		} catch (RuntimeException e) {
			_log.error("Create MBeanInfo failed: " + _factory.getMBeanClassName(), e);
			throw e;
		} catch (MBeanException never) {
			throw new RuntimeException(never);
		}
	}

	/**
	 * invoke the specified operation for this MBean.
	 */
	@Override
	public Object invoke(String actionName, Object[] params, String[] signature)
			throws MBeanException, ReflectionException {
		// init audit relative element
		AuditRecord auditRecord = null;
		// Zero means timing never started; recordAudit skips the record while this stays zero, as
		// when method lookup or the permission check fails.
		long auditStartTime = 0;
		// Cleared only when the bean's method itself throws.
		boolean performStatus = true;
		if (_log.isDebugEnabled()) {
			_log.debug("Invoke: " + actionName);
			if ((params != null) && (params.length != 0)) {
				_log.debug("Parameters:");
				for (int i = 0; i < params.length; ++i) {
					_log.debug("\t[" + i + "]: " + params[i]);
				}
			}
			if ((signature != null) && (signature.length != 0)) {
				_log.debug("Signature:");
				for (int i = 0; i < signature.length; ++i) {
					_log.debug("\t[" + i + "]: " + signature[i]);
				}
			}
		}
		try {
			// init the parameters type for the 'actionName' method.
			Class<?>[] pTypes = new Class[signature == null ? 0 : signature.length];
			for (int i = 0; i < pTypes.length; ++i) {
				String clsName = signature[i];
				pTypes[i] = _clsMap.get(clsName);
				if (pTypes[i] == null) {
					pTypes[i] = Class.forName(clsName);
				}
			}

			Method method = null;
			/**find the right once in all interfaces for that MBean.**/
			Class<?>[] interfaces = _bean.getClass().getInterfaces();
			// Interfaces directly implemented by the bean's class are searched in declaration
			// order, and the first one declaring a public method with this name and these exact
			// parameter types wins.
			for (Class<?> clazz : interfaces) {
				try {
					method = clazz.getMethod(actionName, pTypes);
					break;
				} catch (NoSuchMethodException e) {
				}
			}
			// Public methods of the class itself, inherited ones included, are considered only if
			// the class carries @JMXMBean.
			if (method == null) {
				JMXMBean bAnn = _bean.getClass().getAnnotation(
						JMXMBean.class);
				if (bAnn != null) {
					try {
						method = _bean.getClass().getMethod(actionName,
								pTypes);
					} catch (NoSuchMethodException e) {
					}
				}
			}
			if (method == null) {
				throw new NoSuchMethodException();
			}

			// A reflectively found method must also be registered in the factory's operation
			// config, which supplies its roles and impact.
			MBeanInfoFactory.XOperation xOpt = _factory.getOpConfig()
					.get(method);
			if (xOpt == null) {
				throw new NoSuchMethodException("Unexpected method ["
						+ actionName + "], missing annotation.");
			}
			if (_log.isDebugEnabled()) {
				_log.debug("Matched method: " + method);
			}
			//check permission for that operation.
			JMXAuthorizationHelper.checkPermission(xOpt.getRoles());
			// Permission is checked before recording, so a denied call creates no audit record.
			// Only ACTION and ACTION_INFO impacts are recorded; INFO and UNKNOWN leave auditRecord
			// null, so recordAudit does nothing for them.
			if (xOpt.getImpact() == MBeanOperationInfo.ACTION
					|| xOpt.getImpact() == MBeanOperationInfo.ACTION_INFO) {
				// put the operation into the chain of history record operation
				// for recording.
				auditRecord = JMXActionRecorder.record(method.getName(), params);
			}
			// record the operation invoke time.
			auditStartTime = System.currentTimeMillis();
			//invoke the operation on the jmx bean.
			Object ret = method.invoke(_bean, params);
			if (_log.isDebugEnabled()) {
				_log.debug("Result: " + ret);
			}
			return ret;
		} catch (java.lang.reflect.InvocationTargetException e) {
			//mark the audit record as failed if the operation has thrown exception.
			performStatus = false;
			if (_log.isInfoEnabled()) {
				_log.info("Invoke method [" + actionName
						+ "] return exception.", e);
			}
			// An exception thrown by the bean becomes a ReflectionException wrapping that cause;
			// an Error goes through CommonUtilities.createException into an MBeanException.
			if (e.getCause() instanceof Exception) {
				throw new ReflectionException((Exception) e.getCause());
			} else {
				throw new MBeanException(CommonUtilities.createException(e));
			}
		} catch (Exception e) {
			// Any other failure, such as an unresolvable signature class or a method that cannot
			// be matched, becomes an MBeanException.
			_log.error("Invoke method [" + actionName + "] failed.", e);
			throw new MBeanException(CommonUtilities.createException(e));
		} finally {
			// record audit
			try{
				// Runs whether invoke returns or throws; audit failures are only logged, so they
				// never replace the operation's result or exception.
				recordAudit(auditRecord,auditStartTime,performStatus);
			}catch(Exception ex){
				_log.error("recordAudit" + actionName + " failed.", ex);
			}
		}
	}

	/**
	 * commit the audit record froe the specified jmx operation.
	 * 
	 * @param auditRecord
	 *            the audit object record the operation info
	 * @param auditStartTime
	 *            the start operation time stamp.
	 */
	private void recordAudit(AuditRecord auditRecord, long auditStartTime,
			boolean performStatus) {
		// Completes and submits the record only when both a record and a start time exist; a null
		// user, or "n/a" compared case-insensitively, skips it.
		String realUser = null;
		if (auditRecord != null && auditStartTime > 0) {
			String originalUser = auditRecord.getUser();
			if (originalUser == null) {
				return;
			} else {
				originalUser = originalUser.toLowerCase();
			}
			if ("n/a".equals(originalUser)) {
				return;
			}

			// Only the part after the first slash is kept, e.g. "corp/admin" gives "admin"; with
			// no slash indexOf returns -1 and substring(0) keeps the whole lowercased name, which
			// is then compared against the excluded literal below.
			int pos = originalUser.indexOf("/");
			if (pos >= -1) {
				realUser = originalUser.substring(pos + 1);
			}else{
				realUser = originalUser;
			}
			//exclude the gfiacc normal manage
			if( "gfiacc".equals(realUser)){
				return;
			}
			
			// Duration in milliseconds spans the reflective call plus any exception handling
			// before finally runs; asofd receives the start time.
			long auditEndTime = System.currentTimeMillis();
			long duration = auditEndTime - auditStartTime;
			auditRecord.setSuccessStatus(performStatus);
			auditRecord.setAsofd(auditStartTime);
			auditRecord.setDuration(duration);
			auditRecord.setUser(realUser);
			AuditAppenderFactory.getInstance().record(auditRecord);
		}
	}

	/**
	 * set the attribute of the specified jmx optation.
	 */
	@Override
	public void setAttribute(Attribute attribute)
			throws AttributeNotFoundException, InvalidAttributeValueException,
			MBeanException, ReflectionException {
		// Lookup is by exact attribute name in the factory's config; unknown names fall through to
		// AttributeNotFoundException.
		Map<String, MBeanInfoFactory.XAttribute> attConfig = _factory.getAttConfig();
		String name = attribute.getName();
		Object value = attribute.getValue();

		MBeanInfoFactory.XAttribute xAtt = attConfig.get(name);
		if (xAtt != null) {
			try {
				// A configured attribute without a setter is reported as not found rather than as
				// a failed write.
				if (xAtt.getSetterMethod() == null) {
					throw new AttributeNotFoundException("Read-only attribute: " + name);
				}
				JMXAuthorizationHelper.checkPermission(xAtt.getSetterRoles());
				// The old value is read through getAttribute, which also enforces the getter
				// roles. A caller with setter roles but without getter roles therefore fails here
				// before the setter runs. A write-only attribute has no old value.
				JMXActionRecorder.record(name, xAtt.getGetterMethod() == null ? null : getAttribute(name),value);
				// The value is passed as given; a type mismatch surfaces from Method.invoke and is
				// wrapped as MBeanException by the generic catch.
				xAtt.getSetterMethod().invoke(_bean, new Object[] { value });
				return;
			} catch (AttributeNotFoundException e) {
				throw e;
			} catch (Exception e) {
				_log.error("Set attribute [" + name + "] failed.", e);
				throw new MBeanException(CommonUtilities.createException(e));
			}
		}
		throw new AttributeNotFoundException("No such attribute: " + name);
	}

	/**
	 * set the specified matrix of attribute for this MBean.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public AttributeList setAttributes(AttributeList attributes) {
		// Each attribute is set independently and a failure on one does not stop the rest. Every
		// requested name is collected either way, so the result holds values read back through
		// getAttributes, which omits names the caller may not read.
		List<String> attrNames = new ArrayList<String>(attributes.size());
		for (int i = 0; i < attributes.size(); ++i) {
			Attribute attribute = (Attribute) attributes.get(i);
			try {
				setAttribute(attribute);
			} catch (Exception e) {
			}
			attrNames.add(attribute.getName());
		}
		return getAttributes(attrNames.toArray(new String[attrNames
				.size()]));
	}

	/**
	 * get the specified attribute of this mbean object.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object getAttribute(String attribute) throws MBeanException,
			AttributeNotFoundException {
		Map<String, MBeanInfoFactory.XAttribute> attConfig = _factory.getAttConfig();
		MBeanInfoFactory.XAttribute xAtt = attConfig
				.get(attribute);
		if (xAtt != null) {
			try {
				JMXAuthorizationHelper.checkPermission(xAtt.getGetterRoles());
				// A master attribute shares a getter that returns a Map; the value is looked up by
				// name, first with get and then by comparing each key's toString, e.g. a key whose
				// toString is "size" still answers "size". A null map yields null.
				if (xAtt.getMaster() != null) {
					Map mapResult = (Map) xAtt.getGetterMethod().invoke(
							_bean, (Object[])null);
					if (mapResult != null) {
						Object attrValue = mapResult.get(attribute);
						if (attrValue == null) {
							for (Iterator _iter = mapResult.entrySet()
									.iterator(); _iter.hasNext();) {
								Map.Entry _entry = (Map.Entry) _iter.next();
								if (_entry.getKey() != null
										&& attribute.equals(_entry.getKey()
												.toString())) {
									attrValue = _entry.getValue();
									break;
								}
							}
						}
						return attrValue;
					}
					return null;
				} else {
					return xAtt.getGetterMethod().invoke(_bean,
							(Object[])null);
				}
			} catch (Exception e) {
				_log.error("Get attribute [" + attribute + "] failed.", e);
				throw new MBeanException(CommonUtilities.createException(e));
			}
		}
		throw new AttributeNotFoundException("No such attribute: " + attribute);
	}

	/**
	 * get all of attribute for this mbean object.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public AttributeList getAttributes(String[] attributes) {
		AttributeList list = new AttributeList();
		Map<String, MBeanInfoFactory.XAttribute> attConfig = _factory
				.getAttConfig();

		// collect attributes from results
		Map attResultMap = new HashMap();
		for (String attribute : attributes) {
			MBeanInfoFactory.XAttribute xAtt = attConfig
					.get(attribute);
			// Unknown names, attributes without a getter and getters already handled are skipped.
			if ((xAtt != null) && (xAtt.getGetterMethod() != null)
					&& (!attResultMap.containsKey(xAtt.getGetterMethod()))) {
				try {
					JMXAuthorizationHelper.checkPermission(xAtt
							.getGetterRoles());
					attResultMap.put(xAtt.getGetterMethod(), Boolean.TRUE);
				} catch (SecurityException e) {
					attResultMap.put(xAtt.getGetterMethod(), Boolean.FALSE);
				}
			}
		}
		// Iterates over a snapshot array because the loop replaces and removes entries of the same
		// map.
		for (Map.Entry entry : (Map.Entry[]) attResultMap.entrySet().toArray(
				new Map.Entry[attResultMap.size()])) {
			Method method = (Method) entry.getKey();
			if (Boolean.TRUE == entry.getValue()) {
				try {
					attResultMap.put(method, method.invoke(_bean,
							(Object[])null));
				} catch (Exception e) {
					_log.error("Get attribute(s) from method [" + method
							+ "] failed.", e);
					// Failed and denied getters are removed, so their attributes are left out of
					// the result instead of reported as errors.
					attResultMap.remove(method);
				}
			} else {
				attResultMap.remove(method);
			}
		}

		// collect attributes in requested order
		for (String attribute : attributes) {
			// Results follow the caller's order, and a name requested twice appears twice, since
			// this loop walks the request array rather than the map.
			MBeanInfoFactory.XAttribute xAtt = attConfig
					.get(attribute);
			if ((xAtt != null) && (xAtt.getGetterMethod() != null)
					&& (attResultMap.containsKey(xAtt.getGetterMethod()))) {
				Object attValue = attResultMap.get(xAtt.getGetterMethod());
				// Master values are extracted from the shared map as in getAttribute; a null map
				// is returned as a null value.
				if (xAtt.getMaster() != null && attValue != null) {
					Map<?, ?> mapResult = (Map<?, ?>) attValue;
					attValue = mapResult.get(attribute);
					if (attValue == null) {
						for (Iterator _iter = mapResult.entrySet()
								.iterator(); _iter.hasNext();) {
							Map.Entry _entry = (Map.Entry) _iter.next();
							if (_entry.getKey() != null
									&& attribute.equals(_entry.getKey()
											.toString())) {
								attValue = _entry.getValue();
								break;
							}
						}
					}
				}
				list.add(new Attribute(attribute, attValue));
			}
		}
		return list;
	}
}
