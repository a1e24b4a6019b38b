/*
 * Wraps another DynamicMBean and gates each access on role lists kept in descriptor fields of the
 * delegate's metadata. Every call fetches the delegate's full MBeanInfo, finds the matching
 * attribute or operation info and runs the read, write or execute check before forwarding; single
 * calls pass throwError true, while the bulk calls drop denied names. getMBeanInfo returns a copy
 * listing only the attributes and operations the caller may use. Infos that expose no descriptor,
 * and descriptors without the relevant field, impose no restriction.
 */
package zallarex.mgmt.jmx.server;

import zallarex.mgmt.jmx.util.JMXAuthorizationHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.Descriptor;
import javax.management.DescriptorAccess;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ReflectionException;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

/**
 * An {@link DynamicMBean} delegate which filters attribute access and
 * operation execution based on the attributes and operation descriptor objects.
 */
class DescriptorAclMBean implements DynamicMBean {
	/**
	 * Delegate that supplies the metadata and receives every permitted call.
	 */
	protected DynamicMBean proxy;

	public DescriptorAclMBean(DynamicMBean proxy) {
		this.proxy = proxy;
	}

	public Object getAttribute(String attribute)
			throws AttributeNotFoundException, MBeanException,
			ReflectionException {
		MBeanInfo info = getFullMBeanInfo();
		for (MBeanAttributeInfo attr : info.getAttributes()) {
			if (attr.getName().equals(attribute)) {
				// Only an exception from the check stops the read; the returned boolean is not
				// used.
				checkReadAccess(attr, info, true);
				return proxy.getAttribute(attribute);
			}
		}
		throw new AttributeNotFoundException("No such attribute: " + attribute);
	}

	public AttributeList getAttributes(String[] attributes) {
		MBeanInfo info = getFullMBeanInfo();
		// A LinkedHashSet keeps the caller's order while dropping duplicate names; names absent
		// from the metadata stay in and are left to the delegate.
		Set<String> attributeList = new LinkedHashSet<String>();
		for (String attr : attributes) {
			attributeList.add(attr);
		}
		for (MBeanAttributeInfo attr : info.getAttributes()) {
			if (attributeList.contains(attr.getName())) {
				try {
					// A false result and a SecurityException both remove the name, so the delegate
					// never sees it.
					if (!checkReadAccess(attr, info, false)) {
						attributeList.remove(attr.getName());
					}
				} catch (SecurityException e) {
					attributeList.remove(attr.getName());
				}
			}
		}
		return proxy.getAttributes(attributeList
				.toArray(new String[attributeList.size()]));
	}

	public MBeanInfo getMBeanInfo() {
		MBeanInfo realInfo = getFullMBeanInfo();
		List<MBeanAttributeInfo> mbeanAttr = new ArrayList<MBeanAttributeInfo>();
		for (MBeanAttributeInfo attr : realInfo.getAttributes()) {
			// An attribute stays visible if it is readable or writable, so a caller with only
			// write roles still sees it.
			if (checkReadAccess(attr, realInfo, false)
					|| checkWriteAccess(attr, realInfo, false)) {
				mbeanAttr.add(attr);
			}
		}
		List<MBeanOperationInfo> mbeanOper = new ArrayList<MBeanOperationInfo>();
		for (MBeanOperationInfo oper : realInfo.getOperations()) {
			if (checkExecuteAccess(oper, realInfo, false)) {
				mbeanOper.add(oper);
			}
		}

		MBeanInfo mbeanInfo;
		// This branch keeps the MBean descriptor and requires every remaining attribute and
		// operation info to be a Model info, since toArray into the Model arrays rejects other
		// types.
		if (realInfo instanceof ModelMBeanInfo) {
			mbeanInfo = new ModelMBeanInfoSupport(realInfo.getClassName(),
					realInfo.getDescription(), mbeanAttr
							.toArray(new ModelMBeanAttributeInfo[0]),
					(ModelMBeanConstructorInfo[]) realInfo
							.getConstructors(),
							mbeanOper
							.toArray(new ModelMBeanOperationInfo[0]),
					(ModelMBeanNotificationInfo[]) realInfo
							.getNotifications(), realInfo.getDescriptor());
		} else {
			// Plain metadata is rebuilt without passing the descriptor.
			mbeanInfo = new MBeanInfo(realInfo.getClassName(), realInfo
					.getDescription(), mbeanAttr
					.toArray(new MBeanAttributeInfo[0]), realInfo
					.getConstructors(), mbeanOper
					.toArray(new MBeanOperationInfo[0]), realInfo
					.getNotifications());
		}
		return mbeanInfo;
	}

	/**
	 * Every entry point calls this first, so each check uses the delegate's metadata as it stands
	 * at call time; subclasses can override it to supply other metadata.
	 */
	protected MBeanInfo getFullMBeanInfo() {
		return proxy.getMBeanInfo();
	}

	public Object invoke(String actionName, Object[] params, String[] signature)
			throws MBeanException, ReflectionException {
		MBeanInfo info = getFullMBeanInfo();
		for (MBeanOperationInfo oper : info.getOperations()) {
			MBeanParameterInfo[] parameterInfos = oper.getSignature();
			// Name and parameter count must both match, with a null signature counting as zero
			// parameters; overloads are tried in metadata order and the first exact type match is
			// checked and forwarded.
			if (oper.getName().equals(actionName)
					&& (signature == null ? 0 : signature.length) == parameterInfos.length) {
				// only an exact signature match selects this operation
				boolean matches = true;
				for (int i = 0; i < parameterInfos.length; i++) {
					MBeanParameterInfo param = parameterInfos[i];
					// Type names are compared as exact strings, so "int" and "java.lang.Integer"
					// do not match.
					if (!param.getType().equals(signature[i])) {
						matches = false;
						break;
					}
				}
				if (matches) {
					checkExecuteAccess(oper, info, true);
					return proxy.invoke(actionName, params, signature);
				}
			}
		}
		// Operations absent from the metadata are never forwarded, even if the delegate could run
		// them.
		throw new ReflectionException(new NoSuchMethodException(actionName),
				"The operation with name " + actionName + " could not be found");
	}

	public void setAttribute(Attribute attribute)
			throws AttributeNotFoundException, InvalidAttributeValueException,
			MBeanException, ReflectionException {
		MBeanInfo info = getFullMBeanInfo();
		for (MBeanAttributeInfo attr : info.getAttributes()) {
			if (attr.getName().equals(attribute.getName())) {
				// As in getAttribute, only an exception from the check prevents the write.
				checkWriteAccess(attr, info, true);
				proxy.setAttribute(attribute);
				return;
			}
		}
		throw new AttributeNotFoundException("No such attribute: " + attribute);
	}

	public AttributeList setAttributes(AttributeList attributes) {
		MBeanInfo info = getFullMBeanInfo();
		// Keyed by name in first-seen order; a later attribute with the same name replaces the
		// earlier value but keeps its position.
		Map<String, Attribute> attributeMap = new LinkedHashMap<String, Attribute>();
		for (Object attributeObj : attributes) {
			Attribute attr = (Attribute) attributeObj;
			attributeMap.put(attr.getName(), attr);
		}
		// Only names known to the metadata are checked, so unknown names are forwarded unchanged.
		for (MBeanAttributeInfo attr : info.getAttributes()) {
			if (attributeMap.containsKey(attr.getName())
					&& !checkWriteAccess(attr, info, false)) {
				attributeMap.remove(attr.getName());
			}
		}
		AttributeList attributeList = new AttributeList();
		for (Attribute attr : attributeMap.values()) {
			attributeList.add(attr);
		}
		// Denied attributes are never passed to the delegate.
		return proxy.setAttributes(attributeList);
	}

	protected boolean checkReadAccess(MBeanAttributeInfo attr, MBeanInfo info,
			boolean throwError) throws SecurityException {
		// Infos without a descriptor impose no read restriction.
		if (attr instanceof DescriptorAccess) {
			return checkAccessOn(((DescriptorAccess) attr).getDescriptor(),
					JMXAuthorizationHelper.ATTRIBUTE_READ_SECURITY, throwError);
		} else {
			return true;
		}
	}

	private boolean checkAccessOn(Descriptor descriptor,
			String securityFieldName, boolean throwError)
			throws SecurityException {
		// The field holds comma-separated role names, e.g. "admin,ops" gives two roles; split does
		// not trim, so "admin, ops" yields " ops" with its space. An absent field allows access.
		Object securityValue = descriptor.getFieldValue(securityFieldName);
		if (securityValue != null) {
			String[] securityRoles = securityValue.toString().split(",");
			return JMXAuthorizationHelper.hasPermission(Arrays.asList(securityRoles), throwError);
		} else {
			return true;
		}
	}

	protected boolean checkExecuteAccess(MBeanOperationInfo oper,
			MBeanInfo info, boolean throwError) throws SecurityException {
		if (oper instanceof DescriptorAccess) {
			return checkAccessOn(((DescriptorAccess) oper).getDescriptor(),
					JMXAuthorizationHelper.OPERATION_SECURITY, throwError);
		} else {
			return true;
		}
	}

	protected boolean checkWriteAccess(MBeanAttributeInfo attr,
			MBeanInfo info, boolean throwError) throws SecurityException {
		if (attr instanceof DescriptorAccess) {
			return checkAccessOn(((DescriptorAccess) attr).getDescriptor(),
					JMXAuthorizationHelper.ATTRIBUTE_WRITE_SECURITY, throwError);
		} else {
			return true;
		}
	}

	/**
	 * True if any of the four security fields is present in the descriptor, whatever its value.
	 */
	static boolean hasSecurity(Descriptor descriptor) {
		for (String securityName : new String[] {JMXAuthorizationHelper.MBEAN_SECURITY, JMXAuthorizationHelper.ATTRIBUTE_READ_SECURITY,
				JMXAuthorizationHelper.ATTRIBUTE_WRITE_SECURITY, JMXAuthorizationHelper.OPERATION_SECURITY, }) {
			Object securityValue = descriptor.getFieldValue(securityName);
			if (securityValue != null) {
				return true;
			}
		}
		return false;
	}
}
