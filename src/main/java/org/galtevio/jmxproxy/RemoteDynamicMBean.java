package org.galtevio.jmxproxy;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.JMException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class RemoteDynamicMBean implements DynamicMBean
{
    /**
     * Fetched once by registerMBean; the broadcaster subclass also reads it for its notification
     * info.
     */
    protected MBeanInfo mBeanInfo = null;
    protected MBeanServerProxy proxy = null;
    /**
     * The remote name, which differs from the local name the mirror is registered under whenever
     * the transformer changes it.
     */
    protected ObjectName name = null;

    public RemoteDynamicMBean(MBeanInfo mBeanInfo, ObjectName name, MBeanServerProxy proxy) throws JMException
    {
        this.mBeanInfo = mBeanInfo;
        this.proxy = proxy;
        this.name = name;
    }

    @Override
    public Object getAttribute(String attr) throws AttributeNotFoundException, MBeanException, ReflectionException
    {
        // Failures surface as whatever MBeanServerProxy.getAttribute lets through.
        return proxy.getAttribute(name, attr);
    }

    @Override
    public void setAttribute(Attribute attr) throws AttributeNotFoundException, InvalidAttributeValueException,
            MBeanException, ReflectionException
    {
        proxy.setAttribute(name, attr);
    }

    @Override
    public AttributeList getAttributes(String[] attrs)
    {
        return proxy.getAttributes(name, attrs);
    }

    @Override
    public AttributeList setAttributes(AttributeList attrs)
    {
        return proxy.setAttributes(name, attrs);
    }

    @Override
    public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException,
            ReflectionException
    {
        return proxy.invoke(name, actionName, params, signature);
    }

    @Override
    public MBeanInfo getMBeanInfo()
    {
        return mBeanInfo;
    }

}
