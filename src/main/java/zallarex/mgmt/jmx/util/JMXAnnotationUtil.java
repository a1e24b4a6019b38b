/*
 * Reflection helpers that find the JMXMBean annotation on an MBean's type and collect every
 * interface a class implements.
 */
package zallarex.mgmt.jmx.util;

import zallarex.mgmt.jmx.annotation.JMXMBean;

import java.util.ArrayList;
import java.util.List;

public class JMXAnnotationUtil 
{ 
	static public JMXMBean getJMXMBeanAnnotation(Object mbean) {
		Class<?> clazz = mbean.getClass();
		return getJMXMBeanAnnotationFromClass(clazz);
	}

	/**
	 * Search order: the class itself, then its direct interfaces in declaration order, first match
	 * winning, then the superclass by the same rule. Superinterfaces of interfaces are not
	 * searched. Returns null when nothing matches.
	 */
	static public JMXMBean getJMXMBeanAnnotationFromClass(Class<?> mbeanClass) {

		JMXMBean bAnn = mbeanClass.getAnnotation(JMXMBean.class);
		if (bAnn == null) {

			Class<?>[] interfaces = mbeanClass.getInterfaces();
			for (Class<?> interf : interfaces) {
				bAnn = interf.getAnnotation(JMXMBean.class);
				if (bAnn != null)
					break;
			}

			Class superclas = mbeanClass.getSuperclass();
			if ((bAnn == null) && (superclas != null))
				bAnn = getJMXMBeanAnnotationFromClass(mbeanClass.getSuperclass());
		}
		return bAnn;
	}

	/**
	 * Walks up the superclass chain, adding each direct interface and then, by recursion, its
	 * superinterfaces. contains drops repeats, keeping first-seen order. Gives null for null input
	 * and an empty list for a class without interfaces.
	 */
	public static List<Class<?>> getAllInterfaces(Class<?> cls) {
		if (cls == null) {
			return null;
		}
		List<Class<?>> list = new ArrayList<Class<?>>();
		while (cls != null) {
			Class<?>[] interfaces = cls.getInterfaces();
			for (Class<?> interf : interfaces) {
				if (!list.contains(interf))
					list.add(interf);
				List<Class<?>> superInterfaces = getAllInterfaces(interf);
				for (Class<?> i : superInterfaces) {
					if (!list.contains(i))
						list.add(i);
				}
			}
			cls = cls.getSuperclass();
		}
		return list;
	}
}
