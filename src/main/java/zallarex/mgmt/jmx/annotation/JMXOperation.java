/*
 * Method-level runtime annotation with a description ("N/A" by default), an integer impact
 * defaulting to 0, and a filter class defaulting to IMBeanFilter.NoFilter.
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
public @interface JMXOperation {
    String description() default JMXConstants.ANNOTATION_DEF_STR_VAL;
    int impact() default JMXConstants.ANNOTATION_DEF_IMPACT;
    Class<? extends IMBeanFilter<?>> filter() default IMBeanFilter.NoFilter.class;
}
