package org.galtevio.jmxproxy.resourceconnector;

/**
 * <code>Resource</code> is an connected resource. for example, RMIServer , JMXServer etc.
 * 
 *
 */
public interface Resource<T>
{

    /**
     * <code>connect</code> will build connect to a resource.
     * 
     * @return New Connection
     * @throws ResourceConnectionException will be raised when can not connect to resource 
     */
    T connect() throws ResourceConnectionException;
    
    /**
     * <code>check</code> will check whether the resource is actived,
     * should not throw exception
     * 
     * @return true when resource is actived, false otherwise
     */
    boolean check();
    
    /**
     * <code>close</code> will close the connection of resource
     * 
     * @throws ResourceConnectionException will be raised when can not close resource 
     */
    void close() throws ResourceConnectionException;

}
