/*
 * Maps a JavaBean class to a JMX open type and converts between bean instances and CompositeData.
 * getOpenType lazily builds and caches either a SimpleType for simple classes or a CompositeType
 * named after the class, with one item per readable property, creating a child builder for each
 * property type. Builders made under one root share builderCache, keyed by property class, so
 * conversion in both directions reuses the same child builders. getOpenType must run before
 * conversion, which toCompositeData and toObject ensure, and exclusions must be added before it,
 * since the type is cached.
 */
package zallarex.gemfire.agent.helper;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

public class CompositeTypeBuilder<T> {

  /**
   * Filled from every static SimpleType field and keyed by Java class name, for example
   * java.lang.Integer to SimpleType.INTEGER.
   */
  private static Map<String, SimpleType<?>> knownSimpleTypes = new HashMap<String, SimpleType<?>>();
  
  private Class<? extends T> clz;
  private OpenType<?> type;
  /**
   * Set while createOpenType runs, so a type that needs itself can be detected.
   */
  private boolean building;
  
    /**
     * Shared by the root builder and every builder it creates; the public constructor starts a
     * new, empty one.
     */
    private Map<Class<?>, CompositeTypeBuilder<?>> builderCache = null;
    private List<String> excludedNames = new ArrayList<String>();
    private List<Class<?>> excludedTypes = new ArrayList<Class<?>>();
  private BeanInfo beanInfo;
  static {
    Field[] fields = SimpleType.class.getDeclaredFields();
    for (Field f : fields) {
      
      if (SimpleType.class.isAssignableFrom(f.getType())) {
        SimpleType<?> simpleType;
        try {
          simpleType = (SimpleType<?>)f.get(null);
        }
        catch (Exception e) {
          throw new Error(e);
        }
        
        knownSimpleTypes.put(simpleType.getClassName(), simpleType);
      }
    }
  }
  
  /**
   * Lets primitive property types resolve to the wrapper's simple type: an int property gets
   * SimpleType.INTEGER.
   */
  private static Map<Class<?>, Class<?>> primitiveWrapperMap;
  
  static {
    primitiveWrapperMap = new HashMap<Class<?>, Class<?>>();
    primitiveWrapperMap.put(boolean.class, Boolean.class);
    primitiveWrapperMap.put(byte.class, Byte.class);
    primitiveWrapperMap.put(char.class, Character.class);
    primitiveWrapperMap.put(short.class, Short.class);
    primitiveWrapperMap.put(int.class, Integer.class);
    primitiveWrapperMap.put(long.class, Long.class);
    primitiveWrapperMap.put(double.class, Double.class);
    primitiveWrapperMap.put(float.class, Float.class);
    primitiveWrapperMap.put(void.class, void.class);
    
  }
  
  public CompositeTypeBuilder(Class<? extends T> clz) throws OpenDataException {
    this(clz, new HashMap<Class<?>, CompositeTypeBuilder<?>>());
  }
  
    /**
     * Exclusions apply only to this builder's own properties, since child builders start with
     * empty lists; returns this for chaining.
     */
    public CompositeTypeBuilder<T> excludeItemName(String itemName) {
        excludedNames.add(itemName);
        return this;
    }
    
    public CompositeTypeBuilder<T> excludeItemType(Class<?> itemType) {
        excludedTypes.add(itemType);
        return this;
    }
    
  private CompositeTypeBuilder(Class<? extends T> clz, 
      Map<Class<?>, CompositeTypeBuilder<?>> builderCache) throws OpenDataException {
    this.clz =  clz;
    this.builderCache = builderCache;
    
    try {
      // Introspection happens once here; the property descriptors are reused by type building and
      // by both conversions.
      beanInfo = Introspector.getBeanInfo(clz);
    }
    catch (IntrospectionException e) {
      throw (OpenDataException) new OpenDataException("cannot introspect bean info for " + clz).initCause(e);
    }
    
  }
  
  private static <T> CompositeTypeBuilder<T> createBuilder(Class<? extends T> clz, Map<Class<?>, CompositeTypeBuilder<?>> builderCache) throws OpenDataException {
    return new CompositeTypeBuilder<T>(clz, builderCache);
  }
  
  public Class<? extends T> getObjectType() {
    return clz;
            
  }
  
  public OpenType<?> getOpenType() throws OpenDataException {
    if (type == null) {
      // An open type cannot contain itself, so a bean type reached again while it is being built
      // is refused.
      if (building) {
        throw new OpenDataException("cyclic bean type " + clz);
      }
      building = true;
      try {
        type = createOpenType();
      }
      finally {
        building = false;
      }
    }
    return type;
  }
  
  private OpenType<?> createOpenType() throws OpenDataException {
    SimpleType<?> simpleType = getSimpleType(clz);
    if (simpleType != null) {
      return simpleType;
    }
    
    List<String> itemNames = new ArrayList<String>();
    List<String> itemDescriptions = new ArrayList<String>();
    List<OpenType<?>> itemTypes = new ArrayList<OpenType<?>>();
    
    // A cyclic bean graph ends in an OpenDataException from getOpenType of the builder being
    // built.
    for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {
      Class<?> propertyType = pd.getPropertyType();
      if (isExclude(pd)) {
          continue;
      }
      itemNames.add(pd.getName());
      itemDescriptions.add(pd.getShortDescription());
      
      // Child builders are created once per property class and reused; calling getOpenType on them
      // recurses into nested beans.
      CompositeTypeBuilder<?> theBuilder = builderCache.get(propertyType);
      if (theBuilder == null) {
        theBuilder = createBuilder(propertyType, builderCache);
        builderCache.put(propertyType, theBuilder);
      }
      itemTypes.add(theBuilder.getOpenType());
    }
    
    return new CompositeType(clz.getName(), clz.getName(), 
        itemNames.toArray(new String[itemNames.size()]),
        itemDescriptions.toArray(new String[itemDescriptions.size()]),
        itemTypes.toArray(new OpenType[itemTypes.size()]));
  }
  
    private boolean isExclude(PropertyDescriptor pd) {
        // Drops getClass and other Object getters, and write-only properties, which have no read
        // method.
        if (pd.getReadMethod() == null || pd.getReadMethod().getDeclaringClass() == Object.class) {
            return true;
        }
        
        if (excludedNames.contains(pd.getName())) {
            return true;
        }
        if (excludedTypes.contains(pd.getPropertyType())) {
            return true;
        }
        
        return false;
    }
  public CompositeData toCompositeData(T instance) throws OpenDataException {
    // Builds the type first, so that builderCache holds a builder for every included property
    // before any values are read.
    getOpenType();
    return (CompositeData) toOpenData(instance);
  }
  private SimpleType<?> getSimpleType(Class<?> theClz) {
    // Primitives are swapped for their wrapper first, so the lookup by class name finds, for
    // example, java.lang.Long for long.
    if (theClz.isPrimitive()) {
      theClz = primitiveWrapperMap.get(theClz);
    }
    return knownSimpleTypes.get(theClz.getName());
  }
  
  private Object toOpenData(Object data) throws OpenDataException {
    // A null bean-typed property stays null in the composite data.
    if (getSimpleType(clz) != null || data == null) {
      return data;
    }
    
    Map<String, Object> items = new LinkedHashMap<String, Object>();
    
    for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {
        if (isExclude(pd)) {
            continue;
        }
      Class<?> propertyType = pd.getPropertyType();
      
      CompositeTypeBuilder<?> theBuilder = builderCache.get(propertyType);
      
      // After getOpenType every included property has a cached builder; items keep property order
      // and match the composite type's item names.
      if (theBuilder != null) {
        try {
          // Reads the property through its getter and converts it with the builder for its type; a
          // simple value passes through unchanged.
          items.put(pd.getName(), theBuilder.toOpenData(pd.getReadMethod().invoke(data)));
        }
        catch (Exception e) {
          throw (OpenDataException) new OpenDataException(
              "cannot compose data for " + clz + " item " + pd.getName()).initCause(e);
        }
      }
    }
    return new CompositeDataSupport((CompositeType)getOpenType(), items);
  }
  
  public T toObject(CompositeData openData, T instance) throws OpenDataException {
    getOpenType();
    CompositeType compositeType = openData.getCompositeType();
    // The composite type name is the bean class name, so data built for another class is refused.
    if (!clz.getName().equals(compositeType.getTypeName())) {
      throw new OpenDataException("not expected " + clz + ", but it is " + openData.getCompositeType().getTypeName());
    }
    
    try {
        
      for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {
          
        // Read-only properties are skipped, as are items absent from the data, so a partial
        // composite sets only what it carries.
        if (pd.getWriteMethod() == null) {
            continue;
        }
        Class<?> propertyType = pd.getPropertyType();
        
        if (isExclude(pd)) {
            continue;
        }
        String itemName = pd.getName();
        if (!compositeType.containsKey(itemName)) {
          continue;
        }
        OpenType<?> openType = compositeType.getType(itemName);
        Object value = openData.get(itemName);
        
        // Nested composites are converted by the cached builder; if none exists the property is
        // left unset rather than assigning raw CompositeData. A null composite is set as null.
        if (openType instanceof CompositeType && value != null) {
          CompositeTypeBuilder<?> theBuilder = builderCache.get(propertyType);
          if (theBuilder == null) {
              continue;
          }
          value = theBuilder.toObject((CompositeData) value);
        }
        pd.getWriteMethod().invoke(instance, value);
      }
      return instance;
    }
    catch (Exception e) {
      throw (OpenDataException) new OpenDataException("prepare data error").initCause(e);
    }
    
  }
  
  public T toObject(CompositeData openData) throws OpenDataException {
    try {
      // Needs an accessible no-argument constructor; any failure, including one from the
      // conversion, is wrapped as "create instance error".
      return toObject(openData, clz.newInstance());
    }
    catch (Exception e) {
      throw (OpenDataException) new OpenDataException("create instance error").initCause(e);
    }
    
  }
  
  
}
