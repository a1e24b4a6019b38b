/*
 * Runtime-retained method annotation read by reflection. It carries an alias and a description
 * ("N/A" when unset), a multiple flag defaulting to false, and a filter class defaulting to
 * IMBeanFilter.NoFilter.
 */
package zallarex.mgmt.jmx.annotation;

import zallarex.mgmt.jmx.JMXConstants;
import zallarex.mgmt.jmx.filter.IMBeanFilter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface JMXAttribute {
    String alias() default JMXConstants.ANNOTATION_DEF_STR_VAL;
    String description() default JMXConstants.ANNOTATION_DEF_STR_VAL;
    boolean multiple() default false;
    Class<? extends IMBeanFilter<?>> filter() default IMBeanFilter.NoFilter.class;
}
