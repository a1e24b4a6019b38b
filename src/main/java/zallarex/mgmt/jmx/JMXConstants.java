/*
 * Shared constants: "N/A" is the default for every string element of the JMX annotations, 0 is the
 * default operation impact, and the rest are jmx.security.* names.
 */
package zallarex.mgmt.jmx;

public class JMXConstants
{
    public static final String ANNOTATION_DEF_STR_VAL ="N/A";
    public static final int ANNOTATION_DEF_IMPACT = 0;
    public static final String JMX_SECURITY_ENABLE ="jmx.security.enable";
    public static final String JMX_SECURITY_AUTHENTICATOR ="jmx.security.authenticator";
    public static final String JMX_SECURITY_AUTHORIZER ="jmx.security.authorizer";
    public static final String JMX_SECURITY_CONFIG ="jmx.security.config";
}
