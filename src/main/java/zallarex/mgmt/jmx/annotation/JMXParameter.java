/*
 * Runtime annotation for method parameters. It gives an alias, a default value and a description,
 * each "N/A" when unset, plus a dyDescription class implementing IDescripter that defaults to
 * DefaultDescripter. IDescripter is used raw there, hence the rawtypes suppression.
 */
package zallarex.mgmt.jmx.annotation;

import zallarex.mgmt.jmx.JMXConstants;
import zallarex.mgmt.jmx.descripter.DefaultDescripter;
import zallarex.mgmt.jmx.descripter.IDescripter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface JMXParameter {	
    String alias() default JMXConstants.ANNOTATION_DEF_STR_VAL;
    String defaultValue() default JMXConstants.ANNOTATION_DEF_STR_VAL;
    @SuppressWarnings("rawtypes")
	Class<? extends IDescripter> dyDescription() default DefaultDescripter.class;
    String description() default JMXConstants.ANNOTATION_DEF_STR_VAL;
}
