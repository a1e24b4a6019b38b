/*
 * Reads annotations on a bean's interfaces and class, or on a given set of interfaces, and turns
 * them into JMX model MBean attribute and operation metadata. The bean constructor sets the class
 * name and description, then init passes each public method through processAttribute and
 * processOperation. Those fill _atts by attribute name and _ops by Method, and set hasSecurity
 * when any @JMXSecurity is seen. getAttributeInfo and getOperationInfo then keep only entries the
 * caller's roles pass via JMXAuthorizationHelper.checkPermission, and copy the role lists into
 * descriptor fields. XAttribute pairs a getter with a setter plus role lists; XOperation builds
 * its descriptor lazily.
 */
package zallarex.mgmt.jmx.util;

import zallarex.mgmt.jmx.JMXConstants;
import zallarex.mgmt.jmx.annotation.JMXAttribute;
import zallarex.mgmt.jmx.annotation.JMXMBean;
import zallarex.mgmt.jmx.annotation.JMXOperation;
import zallarex.mgmt.jmx.annotation.JMXParameter;
import zallarex.mgmt.jmx.annotation.JMXSecurity;
import zallarex.mgmt.jmx.descripter.IDescripter;
import zallarex.mgmt.jmx.filter.IMBeanFilter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.Descriptor;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

import org.apache.log4j.Logger;

public final class MBeanInfoFactory {
    
    private static final Logger _log = Logger.getLogger(MBeanInfoFactory.class);

    /**
     * Keyed by derived attribute name, so a getter and setter that derive the same name merge into
     * one entry; sub-attributes from multiple-style getters are keyed by map key in the same
     * namespace.
     */
    private Map<String, XAttribute> _atts = new HashMap<String, XAttribute>();
    
    private Map<Method, XOperation> _ops = new HashMap<Method, XOperation>();
    
    private String className;
    private String description;
    private boolean hasSecurity = false;

    public MBeanInfoFactory(Object bean)  {
        if (_log.isDebugEnabled() ) {
            _log.debug("Init MBeanInfoFactory...");
            _log.debug("\t-MBean: "+bean.getClass().getName());
        }
        
        Class<?>[] interfaces = bean.getClass().getInterfaces();
        
        if (_log.isDebugEnabled() ) {
            _log.debug("Interface(s): ");
            for (Class<?> clazz : interfaces)  {
                _log.debug("\t-"+clazz.getName());
            }
        }
        
        // Interfaces come first and the class last, so when two annotated getters derive the same
        // name the later one replaces the getter, while the description from the first stays.
        Class<?>[] allClz = new Class[interfaces.length + 1];
        System.arraycopy(interfaces,0, allClz, 0, interfaces.length);
        allClz[allClz.length - 1] = bean.getClass();
        
        // Only this constructor sets className and description; the interface-only constructor
        // leaves both null.
        initBeanInfo(bean.getClass());
        
        init(allClz, bean);
    }
 
    private void initBeanInfo(Class<?> clz)  {
        String bName = clz.getName();
        String bDesc = JMXConstants.ANNOTATION_DEF_STR_VAL;
        JMXMBean bAnn = JMXAnnotationUtil.getJMXMBeanAnnotationFromClass(clz);
        if (bAnn != null)  {
            bDesc = bAnn.description();
        } 
        if (JMXConstants.ANNOTATION_DEF_STR_VAL.equals(bDesc)) {
            bDesc = bName; 
        }
        className = bName;
        description = bDesc;
    }
    
    public MBeanInfoFactory(Class<?>[] interfaces)  {
        if (_log.isDebugEnabled() ) {
            _log.debug("Init MBeanInfoFactory...");
            _log.debug("\t-Interface(s): ");
            for (Class<?> clazz : interfaces) {
                _log.debug("\t-"+clazz.getName());
            }
        }
        
        init(interfaces, null);
    }
    
    /**
     * _bean is null when built from interfaces alone, so filters receive null and multiple-style
     * attributes are not expanded.
     */
    private void init(Class<?>[] interfaces, Object _bean)  {
        for (Class<?> clazz : interfaces) {
            if (_log.isDebugEnabled() ) {
                _log.debug("Parsing interface: "+clazz.getName());
            }
            // getMethods includes inherited public methods, and a method carrying both annotations
            // becomes both an attribute and an operation.
            for (Method method : clazz.getMethods()) {
                if (_log.isDebugEnabled() ) {
                    _log.debug("Parse method: "+method);
                }
                //parse attribute 
                processAttribute(method, _bean);
                
                //parse operation
                processOperation(method, _bean);
            }
        }
    }
    
    private void processAttribute(Method method, Object _bean) {
        JMXAttribute attAnn = method.getAnnotation(JMXAttribute.class);
        if (attAnn == null) {
            return;
        }
        
        // The filter class is instantiated per method with its no-arg constructor; a filter
        // returning false drops the attribute, while any exception is swallowed and the attribute
        // is kept.
        try {
            IMBeanFilter filter = attAnn.filter().newInstance();
            if (!(filter instanceof IMBeanFilter.NoFilter))
                if (!filter.filter(_bean))
                    return;
        } catch (Exception e) {
        }
        
        if (_log.isDebugEnabled() ) {
            _log.debug("Find attribute annotation: "+attAnn);
        }
        
        String name = attAnn.alias();
        String dscp = attAnn.description();
        
        String methodName = method.getName();
        // A void return type marks a setter, which must take exactly one parameter; every non-void
        // method is treated as a getter whatever its parameters.
        if (method.getReturnType().equals(void.class))  {
            //set Method
            if (method.getParameterTypes().length != 1) {
                _log.warn("Invalid setter method: [" + method + "], at least one parameter is required.");
                return ;
            } else {
                // Example: setTimeout with no alias gives "Timeout", while a method named timeout
                // keeps "timeout".
                if (JMXConstants.ANNOTATION_DEF_STR_VAL.equals(name)) {
                    if (methodName.startsWith("set")) {
                        name = methodName.substring(3);
                    } else
                        name = methodName;
                }
                
                if (_log.isDebugEnabled() ) {
                    _log.debug("\tAttribute name: "+name);
                    _log.debug("\tAttribute description: "+dscp);
                    _log.debug("\tSet method: "+method);
                }
                
                // If the getter was seen first, the setter joins its entry and the getter's
                // description is kept.
                XAttribute x = _atts.get(name);
                if (x == null) {
                    x = new XAttribute(name, dscp, method, null);
                    _atts.put(name, x);
                } else {
                    x.setSetterMethod(method);
                }
                
                JMXSecurity secAnn = method.getAnnotation(JMXSecurity.class);
                if (secAnn != null) {
                    hasSecurity = true;
                    
                    if (_log.isDebugEnabled() ) {
                        _log.debug("Find security annotation: "+secAnn);
                    }
                    //role
                    if (secAnn.role().trim().length() != 0) {
                        // Example: a role string " admin, ops " adds ADMIN and OPS to the setter
                        // roles.
                        String[] roles = secAnn.role().split(",");
                        for (String role : roles)
                            x.sRoles.add(role.trim().toUpperCase());
                    }
                    if (_log.isDebugEnabled() ) {
                        _log.debug("\tDefined roles: "+x.sRoles);
                    }
                }
                
            }
        } else {
            // Only the "get" prefix is stripped: getCount gives "Count", but isEnabled stays
            // "isEnabled" and will not pair with setEnabled.
            if (JMXConstants.ANNOTATION_DEF_STR_VAL.equals(name)) {
                if (methodName.startsWith("get")) {
                    name = methodName.substring(3);
                } else
                    name = methodName;
            }
            
            if (_log.isDebugEnabled() ) {
                _log.debug("\tAttribute name: "+name);
                _log.debug("\tAttribute description: "+dscp);
                _log.debug("\tGet method: "+method);
            }
            
            XAttribute x = _atts.get(name);
            if (x == null) {
                x = new XAttribute(name, dscp, null, method);
                _atts.put(name, x);
            } else {
                x.setGetterMethod(method);
            }
            
            //Multiple attributes by sub-attribute
            if (attAnn.multiple() && _bean != null && Map.class.isAssignableFrom(method.getReturnType()))  {
                //read the map via reflection
                try {
                    Map<?,?> _subAttrs = (Map<?,?>) method.invoke(_bean);
                    if (_subAttrs != null)  {
                        for (Map.Entry<?, ?> _entry : _subAttrs.entrySet()) {
                            if (_entry.getKey() == null)
                                continue;
                            Class<?> _subAttrType = Object.class;
                            if (_entry.getValue() != null)
                                _subAttrType = _entry.getValue().getClass();
                            String _subAttrName = _entry.getKey().toString();
                            
                            XAttribute _xa = _atts.get(_subAttrName);
                            // An existing attribute with the same name is not replaced, but it is
                            // still linked to this master below.
                            if (_xa == null) {
                                _xa = new XAttribute(_subAttrName, dscp, null, method);
                                _xa.setType(_subAttrType);
                                _atts.put(_subAttrName, _xa);
                            }
                            // Linking shares the master's getter-role list object, so roles the
                            // security block below adds to the master also apply to every
                            // sub-attribute.
                            _xa.setMaster(x);
                        }
                    }
                } catch (Exception e) {
                    if (_log.isDebugEnabled())
                        _log.debug("Inspect multiple-style attribute fail", e);
                }
            }
            
            //Security
            JMXSecurity secAnn = method.getAnnotation(JMXSecurity.class);
            if (secAnn != null) {
                hasSecurity = true;
                
                if (_log.isDebugEnabled() ) {
                    _log.debug("Find security annotation: "+secAnn);
                }
                //role
                if (secAnn.role().trim().length() != 0) {
                    String[] roles = secAnn.role().split(",");
                    for (String role : roles)
                        x.gRoles.add(role.trim().toUpperCase());
                }
                if (_log.isDebugEnabled() ) {
                    _log.debug("\tDefined roles: "+x.gRoles);
                }
            }
        }
    }
    
    private void processOperation(Method method, Object _bean) {
        JMXOperation opAnn = method.getAnnotation(JMXOperation.class);
        if (opAnn == null){
            return;
        }
        try {
            IMBeanFilter filter = opAnn.filter().newInstance();
            if (!(filter instanceof IMBeanFilter.NoFilter))
                if (!filter.filter(_bean))
                    return;
        } catch (Exception e) {}
        
        if (_log.isDebugEnabled() ) {
            _log.debug("Find operation annotation: " + opAnn);
        }
        
        Class<?>[] pTypes = method.getParameterTypes();
        Annotation[][] pAnns = method.getParameterAnnotations();
        // Each parameter starts as alias arg<i> with the alias as its description, then is
        // overridden only by a JMXParameter annotation.
        MBeanParameterInfo[] pInfo = new MBeanParameterInfo[pTypes.length];
        for (int i=0;i<pTypes.length; i++) {
            String pAlias = "arg"+i;
            String pType = pTypes[i].getName();
            String pDesc = pAlias;
            Object pDef = null;
            
            Descriptor descriptor = null;
            // Only the first JMXParameter annotation on a parameter is used; the break skips any
            // others.
            for (int x=0; x<pAnns[i].length;x++) {
                if (pAnns[i][x] instanceof JMXParameter) {
                    JMXParameter pAnn = (JMXParameter) pAnns[i][x];
                    if (_log.isDebugEnabled() ) {
                        _log.debug("Find parameter annotation: " + pAnn);
                    }
                    String value = pAnn.alias();
                    if (!JMXConstants.ANNOTATION_DEF_STR_VAL.equals(value))
                        pAlias = value;
                    pDesc = pAlias;
                    value = pAnn.description();
                    
                    //动态描述
                    try {
                        // A non-null dynamic value replaces the static description; if the
                        // descripter class cannot be instantiated the error is logged and the
                        // static description stays.
                        IDescripter descripter = pAnn.dyDescription().newInstance();
                        if (descripter.getValue() != null) {
                            value = descripter.getValue();
                        }
                    } catch (Exception e) {
                        _log.error("instance not find: "+pAnn.dyDescription());
                    }
                    
                    if (!JMXConstants.ANNOTATION_DEF_STR_VAL.equals(value))
                        pDesc = value;
                    value = pAnn.defaultValue();
                    // The default is converted to the parameter's type. An unsupported type or an
                    // unparsable number throws out of this method and out of the constructor.
                    if (!JMXConstants.ANNOTATION_DEF_STR_VAL.equals(value)) {
                        pDef = valueOf(pTypes[i], value);
                        descriptor = new DescriptorSupport();
                        descriptor.setField("defaultValue", pDef);
                    }
                    if (_log.isDebugEnabled() ) {
                        _log.debug("\t-Param alias: "+pAlias);
                        _log.debug("\t-Para defaultValue: "+pDef);
                        _log.debug("\t-Param type: "+pType);
                        _log.debug("\t-Param description: "+pDesc);
                    }
                    break;
                }
            }
            pInfo[i] = new MBeanParameterInfo(pAlias, pType, pDesc, descriptor);
        }
        // The name is always the Java method name with no alias, so overloads give operations with
        // the same name but separate _ops entries.
        String opName = method.getName();
        String opDesc = opAnn.description();
        if (JMXConstants.ANNOTATION_DEF_STR_VAL.equals(opDesc))
            opDesc = opName;
        int opImpact = opAnn.impact();
        
        if (_log.isDebugEnabled() ) {
            _log.debug("\tOperation name: "+opName);
            _log.debug("\tOperation description: "+opDesc);
            _log.debug("\tOperation impact: "+opImpact);
        }
        
        XOperation x = new XOperation(opName, opDesc, pInfo, opImpact, method);
        
        //security
        JMXSecurity secAnn = method.getAnnotation(JMXSecurity.class);
        if (secAnn != null) {
            hasSecurity = true;
            
            if (_log.isDebugEnabled() ) {
                _log.debug("Find security annotation: "+secAnn);
            }
            
            //role
            if (secAnn.role().trim().length() != 0) {
                String[] roles = secAnn.role().split(",");
                for (String role : roles)
                    x.roles.add(role.trim().toUpperCase());
            }
            
            if (_log.isDebugEnabled() ) {
                _log.debug("\tDefined roles: "+x.roles);
            }
        }
        _ops.put(method, x);
    }
    
    /**
     * Example: ("42", int.class) gives Integer 42, ("", char.class) gives null, and ("yes",
     * boolean.class) gives false, since Boolean.valueOf accepts only "true" ignoring case.
     */
    private Object valueOf(Class<?> type, String value)  {
        if (String.class == type)
            return value;
        if (int.class == type || Integer.class == type)
            return Integer.valueOf(value);
        if (long.class == type || Long.class == type)
            return Long.valueOf(value);
        if (short.class == type || Short.class == type)
            return Short.valueOf(value);
        if (byte.class == type || Byte.class == type)
            return Byte.valueOf(value);
        if (double.class == type || Double.class == type)
            return Double.valueOf(value);
        if (float.class == type || Float.class == type)
            return Float.valueOf(value);
        if (char.class == type || Character.class == type)
            return value.length()>=1? Character.valueOf(value.charAt(0)) : null;
        if (boolean.class == type || Boolean.class == type)
            return Boolean.valueOf(value);
        
        throw new IllegalArgumentException("not support value:"+value);
    }
    
    public String getMBeanClassName() {
        return className;
    }

    public String getMBeanDescription() {
        return description;
    }
    
    public boolean hasSecurityDefined()  {
        return hasSecurity;
    }
    
    /**
     * Order follows the HashMap and is not sorted, unlike operations. Setter-only entries have no
     * getter and are left out with a warning.
     */
    public ModelMBeanAttributeInfo[] getAttributeInfo() {
        List<ModelMBeanAttributeInfo> attInfo = new ArrayList<ModelMBeanAttributeInfo>();
        for (String name : _atts.keySet()) {
            XAttribute xAtt = _atts.get(name);
            if (xAtt.gMethod == null) {
                _log.warn("Can not find get method for attribute: "+name);
                continue;
            }
            boolean writable = false;
            if (xAtt.sMethod != null)
                writable = true;
            // Every attribute is checked against its getter roles, and writable ones also against
            // setter roles, so a caller lacking either loses even read access. A failed check
            // hides the attribute.
            try {
                //check permission
                //check read permission;
                JMXAuthorizationHelper.checkPermission(xAtt.gRoles);
                if (writable)
                    //check write permission
                    JMXAuthorizationHelper.checkPermission(xAtt.sRoles);
                // Readable is always true and isIs false; the type comes from the getter, or from
                // the map value for sub-attributes.
                ModelMBeanAttributeInfo attr = new ModelMBeanAttributeInfo(name,
                        xAtt.getType(), xAtt.description, true, writable, false);
                
                Descriptor descriptor = attr.getDescriptor();
                // Role lists are joined into comma-separated strings so JMXAuthorizationHelper can
                // read them back from the descriptor.
                if (!xAtt.sRoles.isEmpty())
                    descriptor.setField(JMXAuthorizationHelper.ATTRIBUTE_WRITE_SECURITY, toRoleString(xAtt.sRoles));
                if (!xAtt.gRoles.isEmpty())
                    descriptor.setField(JMXAuthorizationHelper.ATTRIBUTE_READ_SECURITY, toRoleString(xAtt.gRoles));
                attr.setDescriptor(descriptor);
                attInfo.add(attr);
            } catch (SecurityException e){}
        }
        return attInfo.toArray(new ModelMBeanAttributeInfo[0]);
    }

    /**
     * Operations whose roles fail checkPermission are silently omitted.
     */
    public ModelMBeanOperationInfo[] getOperationInfo()  {
        List<ModelMBeanOperationInfo> opInfo = new ArrayList<ModelMBeanOperationInfo>(_ops.size());
        for (XOperation op : _ops.values())  {
            try {
                JMXAuthorizationHelper.checkPermission(op.getRoles());
                opInfo.add(op.getMBeanOperationInfo());
            } catch (SecurityException e) {}
        }
        // Sorted by name, so the result has a stable order and overloads sit next to each other.
        Collections.sort(opInfo, new Comparator<MBeanOperationInfo>() {

            public int compare(MBeanOperationInfo o1, MBeanOperationInfo o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        return opInfo.toArray(new ModelMBeanOperationInfo[opInfo.size()]);
    }
    
    /**
     * Returns the internal map itself, so changes made by callers alter this factory's state.
     */
    public Map<String, XAttribute> getAttConfig() {
        return _atts;
    }
    
    public Map<Method, XOperation> getOpConfig() {
        return _ops;
    }
    
    /**
     * Holds one attribute's accessors and roles. type is the getter's return type name unless
     * setType overrides it for a sub-attribute, and stays null for setter-only entries.
     */
    public static class XAttribute {
        private final String name;
        private String description;
        private Method gMethod;
        private Method sMethod;
        private List<String> gRoles = new ArrayList<String>();
        private List<String> sRoles = new ArrayList<String>();
        
        private XAttribute masterAttribute;
        
        private String type;
        
        protected XAttribute(String name, String description, Method sMethod, Method gMethod) {
            this.name = name;
            this.description = description;
            // The setter is set before the getter so setGetterMethod can set type; for
            // sub-attributes, setType is called after construction and wins.
            setSetterMethod(sMethod);
            setGetterMethod(gMethod);
        }
        
        public String getName() {
            return name;
        }
        public String getDescription() {
            return description;
        }
        public Method getGetterMethod() {
            return gMethod;
        }
        public Method getSetterMethod() {
            return sMethod;
        }
        private void setSetterMethod(Method method) {
            this.sMethod = method;
        }
        private void setGetterMethod(Method method) {
            this.gMethod = method;
            if (gMethod != null)
                this.type = gMethod.getReturnType().getName();
        }
        private void setType(Class<?> type) {
            this.type = type.getName();
        }
        public String getType() {
            return this.type;
        }
        public List<String> getGetterRoles() {
            return gRoles;
        }
        public List<String> getSetterRoles() {
            return sRoles;
        }
        /**
         * Replaces this attribute's getter-role list with the master's own list object rather than
         * copying it; setter roles are not shared.
         */
        private void setMaster(XAttribute mAttr){
            masterAttribute = mAttr;
            this.gRoles = mAttr.gRoles;
        }
        public XAttribute getMaster()  {
            return masterAttribute;
        }
    }
    
    /**
     * Holds one operation and its roles. processOperation adds roles after construction, so the
     * descriptor is filled on the first getMBeanOperationInfo call.
     */
    public static class XOperation {
        private String name;
        private String description;
        private int impact;
        private Method method;
        private List<String> roles = new ArrayList<String>();
        private ModelMBeanOperationInfo opInfo;
        /**
         * Once true, roles added later are not written into the cached descriptor.
         */
        private boolean roleInited = false;
        
        protected XOperation(String name, String description, MBeanParameterInfo[] paramInfo, int impact, Method method) {
            this.name = name;
            this.description = description;
            this.impact = impact;
            this.method = method;
            // The return type is the method's return type name, and the parameter infos come from
            // processOperation.
            this.opInfo = new ModelMBeanOperationInfo(name, description, paramInfo, method.getReturnType().getName(), impact);
            this.roleInited = false;
        }
        
        public String getName() {
            return name;
        }
        public String getDescription() {
            return description;
        }
        public int getImpact() {
            return impact;
        }
        
        public Method getMethod() {
            return method;
        }
        
        public List<String> getRoles() {
            return roles;
        }
        public ModelMBeanOperationInfo getMBeanOperationInfo() {
            if (!roleInited) {
                Descriptor descriptor = opInfo.getDescriptor();
                if (!getRoles().isEmpty())
                    descriptor.setField(JMXAuthorizationHelper.OPERATION_SECURITY, toRoleString(getRoles()));
                opInfo.setDescriptor(descriptor);
                roleInited = true;
            }
            return opInfo;
        }
    }

    /**
     * Example: [ADMIN, OPS] gives "ADMIN,OPS"; the trailing comma is removed, and an empty list
     * gives "".
     */
    protected static String toRoleString(List<String> roles) {
        StringBuilder builder = new StringBuilder();
        for(String r: roles) builder.append(r).append(',');

        if (builder.length() > 0) builder.deleteCharAt(builder.length() - 1);

        return builder.toString();
    }
}
