/*
 * Type-level runtime annotation giving domain, name and description, each "N/A" when not set.
 * @Inherited makes subclasses of an annotated class report it as well.
 */
package zallarex.mgmt.jmx.annotation;

import zallarex.mgmt.jmx.JMXConstants;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface JMXMBean {
    String domain() default JMXConstants.ANNOTATION_DEF_STR_VAL;
    String name() default JMXConstants.ANNOTATION_DEF_STR_VAL;
    String description() default JMXConstants.ANNOTATION_DEF_STR_VAL;
}
