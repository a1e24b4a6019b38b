/*
 * Gives the local name for a remote MBean; null makes the proxy skip it.
 */
package org.galtevio.jmxproxy;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public interface ObjectNameTransformer
{
    public ObjectName transform(ObjectName src) throws MalformedObjectNameException;
}
