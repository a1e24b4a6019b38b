package zallarex.gemfire.agent.helper;

import zallarex.mgmt.jmx.annotation.JMXMBean;

import java.lang.annotation.Annotation;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * The core generator to build object name.
 *
 */
public final class ObjectNameFactory {

	  /**
	   * Lets an instance supply its own name part; a name containing '=' is treated as key
	   * properties, see generateObjectName.
	   */
	  public static interface ObjectNameResolver {  
		    /**  
		     * @return the name part of the ObjectName, or null
		     */  
		    String getName();   
	  } 
  
  /**
   * It will create ObjectName based on the class.
   * @param clz the class
   * @return ObjectName
   * @throws MalformedObjectNameException  
   */
  public static ObjectName resolveFromClass(Class<?> clz) 
                throws MalformedObjectNameException {
    // The annotation is searched for on the class and then on its interfaces, recursively.
    JMXMBean annotation = getAnnotation(clz, JMXMBean.class);
    
    if (annotation != null) {
    	
      return ObjectName.getInstance(
                        defaultValue(annotation.domain(), ""), "name",
                        defaultValue(annotation.name(), "unknown"));
    }
    else {
     // Without the annotation the domain is empty, so the platform server's default domain
     // applies.
     return ObjectName.getInstance("", "type", clz.getName());
    }
  }
  
  /**
   * It will create ObjectName based on the obj.
   * 
   * @param obj the object instance.
   * @return ObjectName 
   * @throws MalformedObjectNameException
   */
  public static ObjectName resolveFromInstance(Object obj) 
           throws MalformedObjectNameException {
    Class<?> clz = obj.getClass();
    
    JMXMBean annotation = getAnnotation(clz, JMXMBean.class);
    if (annotation != null) {
      // An annotation name of "N/A" is not replaced here, unlike the domain.
      String name = annotation.name();
      if (obj instanceof ObjectNameResolver) {
        String anotherName = ((ObjectNameResolver) obj).getName();
        if (anotherName != null) {
          name = anotherName;
        }
      }
      return generateObjectName(defaultValue(annotation.domain(), ""), name);
    }
    else {
      if (obj instanceof ObjectNameResolver) {
        // Except domain, define all in the method getName.
    	  String name = ((ObjectNameResolver) obj).getName();      
        // A null name becomes "unknown" in generateObjectName.
        return generateObjectName("", name);
      }
      else {
        return ObjectName.getInstance("", "type", clz.getName());
      }
    }
  }

  protected static ObjectName generateObjectName(String domainName,
                                                 String name) 
                   throws MalformedObjectNameException {
    if (name == null) {
      name = "unknown";
    }
    // Example: "type=Cache,id=1" under domain "D" becomes "D:type=Cache,id=1"; "X:type=Cache"
    // ignores the domain entirely.
    if (name.indexOf('=') >= 0) {
      // A name with key properties; if it has its own domain it is used as the whole ObjectName.
      if (name.contains(":")) { return new ObjectName(name); }
      else {
        return new ObjectName(domainName + ":" + name);
      }
    }
    return ObjectName.getInstance(domainName, "name", name);
  }

  /**
   * Depth-first: the class itself wins, then each interface in declaration order; superclasses are
   * not searched.
   */
  private static <T extends Annotation> T getAnnotation(Class<?> clz,
                                                        Class<T> annotationClz) {
    T annotation = clz.getAnnotation(annotationClz);
    if (annotation == null) {
      for (Class<?> intf : clz.getInterfaces()) {
        annotation = getAnnotation(intf, annotationClz);
        if (annotation != null) {
          return annotation;
        }
      }

      return null;
    }
    else {
      return annotation;
    }
  }

  private static String defaultValue(String name, String defaultValue) {
    // "N/A" serves as the unset marker in annotation values.
    if (zallarex.mgmt.jmx.JMXConstants.ANNOTATION_DEF_STR_VAL.equals(name)) {
      return defaultValue;
    }
    return name;
  }
}
