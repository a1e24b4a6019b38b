package org.galtevio.jmxproxy.resourceconnector.ext;

import org.galtevio.jmxproxy.resourceconnector.Resource;

/**
 * ResourceExt is an extension of {@link Resource}
 * 
 *
 */
public interface ResourceExt<T> extends Resource<T>
{
    /**
     * <code>isConnectException</code> will check if the throwable is raised
     * when connecting error
     * @param t the throwable raised when occurring exception. Do not raise <code>Error</code>
     * & <code>RuntimeException</code>
     * @return whether the error is connecting error
     */
    boolean isConnectException(Throwable t);
}
