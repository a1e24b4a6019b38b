/*
 * Runtime annotation holding a role string, empty by default; with no @Target it can be placed on
 * declarations of any kind.
 */
package zallarex.mgmt.jmx.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface JMXSecurity {
    String role() default "";
}
