/*
 * Mirrors the MBeans of a remote MBean server, reached through a JMX connector, into a local MBean
 * server. start subscribes to the remote delegate's registration notifications and tries to mirror
 * every name the remote server reports at that moment; later registrations and unregistrations
 * arrive through handleNotification. Each mirror is a dynamic MBean that calls back into this
 * proxy, which forwards attribute and operation calls over the connection. Two maps, each locked
 * on itself, link remote names to local names and local names to broadcasting mirrors, and stop
 * uses them to tear everything down.
 */
package org.galtevio.jmxproxy;

import java.io.IOException;
import java.security.AccessController;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.JMException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerNotification;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.security.auth.Subject;

import org.galtevio.jmxremote.common.JMXRemoteUtil;

public class MBeanServerProxy implements NotificationListener
{
    private JMXConnector connector = null;
    private MBeanServer server = null;
    /**
     * Gives the local name for a remote one; null keeps the name unchanged, and a transformer that
     * returns null makes registerMBean skip that MBean.
     */
    private ObjectNameTransformer filter = null;
    /**
     * Keyed by local name and holding only mirrors that got a remote listener, so
     * handleNotification can find whose listeners receive a remote notification.
     */
    private Map<ObjectName, NotificationSender> mBeanMap = new HashMap<ObjectName, NotificationSender>();
    /**
     * Remote name to local name for every mirror registered locally, read by deregisterMBean and
     * stop.
     */
    private Map<ObjectName, ObjectName> nameMap = new HashMap<ObjectName, ObjectName>();
    /**
     * When true, getMBeanServerConnection makes forwarded calls on behalf of the caller's Subject,
     * if there is one.
     */
    private boolean subjectDelegate = true;

    public MBeanServerProxy(JMXConnector connector, MBeanServer server, ObjectNameTransformer filter)
    {
        this.connector = connector;
        this.server = server;
        this.filter = filter;
    }

    public boolean isSubjectDelegate()
    {
        return subjectDelegate;
    }

    public void setSubjectDelegate(boolean subjectDelegate)
    {
        this.subjectDelegate = subjectDelegate;
    }

    /**
     * Routes by handback: the delegate's name marks registration events from the remote server,
     * and any other ObjectName is the local name of a mirror whose listeners get the notification.
     * Anything else, such as the null handback of the connector's connection notifications, is
     * only printed.
     */
    @Override
    public void handleNotification(Notification notification, Object handback)
    {
        System.out.println(notification);
        if (handback != null && handback instanceof ObjectName) {
            if (JMXRemoteUtil.getMBeanServerDelegateObjectName().equals(handback)) {
                if (MBeanServerNotification.REGISTRATION_NOTIFICATION.equals(notification.getType())) {
                    ObjectName name = ((MBeanServerNotification) notification).getMBeanName();
                    try {
                        registerMBean(name);
                    } catch (Exception e) {
                        e.printStackTrace(System.err);
                    }
                } else if (MBeanServerNotification.UNREGISTRATION_NOTIFICATION.equals(notification.getType())) {
                    ObjectName name = ((MBeanServerNotification) notification).getMBeanName();
                    deregisterMBean(name);
                }
            } else {
                // The mirror is looked up under the lock but sent to outside it, so local
                // listeners run without holding mBeanMap.
                NotificationSender mBean = null;
                synchronized (mBeanMap) {
                    mBean = mBeanMap.get(handback);
                }

                // Null when the mirror has been removed or never took a remote listener; the
                // notification is then dropped.
                if (mBean != null) {
                    mBean.sendNotification(notification);
                }
            }
        }
    }

    /**
     * The delegate listener is added before the name query, so an MBean registered in between is
     * not missed; it may then reach registerMBean twice, and the second attempt fails on the
     * already taken local name and is printed.
     */
    public void start() throws IOException, JMException
    {
        MBeanServerConnection conn = connector.getMBeanServerConnection();
        System.out.println(conn);

        // Connection notifications carry a null handback, so handleNotification only prints them.
        connector.addConnectionNotificationListener(this, null, null);

        // The delegate name doubles as handback, which is how handleNotification tells
        // registration events apart from notifications to mirror.
        conn.addNotificationListener(JMXRemoteUtil.getMBeanServerDelegateObjectName(), this, null, JMXRemoteUtil.getMBeanServerDelegateObjectName());

        Set<ObjectName> names = conn.queryNames(null, null);
        for (ObjectName name : names) {
            // one MBean that cannot be mirrored does not keep the others from being mirrored
            try {
                registerMBean(name);
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }
        }
    }

    /**
     * Reverses start: removes both listeners and unregisters every mirror along with its remote
     * listener, swallowing each failure so teardown goes on, for instance when the connection is
     * already closed.
     */
    public void stop()
    {
        try {
            connector.removeConnectionNotificationListener(this);
        } catch (Exception e) {
        }

        Set<ObjectName> srcObjNames = null;
        synchronized (nameMap) {
            // Copied because deregisterMBean removes entries from nameMap while the loop runs.
            srcObjNames = new HashSet<ObjectName>(nameMap.keySet());
        }
        for (ObjectName name : srcObjNames) {
            deregisterMBean(name);
        }

        try {
            MBeanServerConnection conn = connector.getMBeanServerConnection();
            conn.removeNotificationListener(JMXRemoteUtil.getMBeanServerDelegateObjectName(), this);
        } catch (Exception e) {
        }
    }

    /**
     * Mirrors one remote MBean: computes the local name, tries to listen on the remote MBean,
     * builds a broadcaster mirror if that worked and a plain one otherwise, registers it locally
     * and only then records it in the maps. Fetching the info or registering can throw to the
     * caller.
     */
    protected void registerMBean(ObjectName name) throws IOException, JMException
    {
        ObjectName targetObjName = name;
        boolean isNotificationBroadcaster = false;
        if (filter != null) {
            targetObjName = filter.transform(name);
        }
        if (targetObjName != null) {
            System.out.println(targetObjName);
            // the target name is passed as handback so notifications can be routed to the local MBean
            try {
                // Success here is the only test of whether the remote MBean broadcasts; any
                // exception counts as not a broadcaster.
                connector.getMBeanServerConnection().addNotificationListener(name, this, null, targetObjName);
                isNotificationBroadcaster = true;
            } catch (Exception e) {

            }
            // Fetched once and kept by the mirror, so later changes to the remote MBeanInfo do not
            // show up locally.
            MBeanInfo mBeanInfo = connector.getMBeanServerConnection().getMBeanInfo(name);

            DynamicMBean mBeanInst = null;
            if (isNotificationBroadcaster) {
                mBeanInst = new RemoteDynamicBroadcasterMBean(mBeanInfo, name, this);
            } else {
                mBeanInst = new RemoteDynamicMBean(mBeanInfo, name, this);
            }
            // the maps take the mirror only once it is registered, so a failed registration leaves
            // them and the remote listener as they were
            try {
                server.registerMBean(mBeanInst, targetObjName);
            } catch (JMException e) {
                try {
                    if (isNotificationBroadcaster) {
                        connector.getMBeanServerConnection().removeNotificationListener(name, this, null, targetObjName);
                    }
                } catch (Exception e1) {
                }
                throw e;
            }
            if (isNotificationBroadcaster) {
                synchronized (mBeanMap) {
                    mBeanMap.put(targetObjName, (NotificationSender) mBeanInst);
                }
            }
            synchronized (nameMap) {
                nameMap.put(name, targetObjName);
            }
        }
    }

    /**
     * Undoes registerMBean for a remote name; a name never mirrored, or already removed, finds no
     * nameMap entry and nothing happens. Every failure is swallowed.
     */
    protected void deregisterMBean(ObjectName name)
    {
        try {
            ObjectName targetName = null;
            synchronized (nameMap) {
                // Taking the entry out under the lock means that of two concurrent calls for one
                // name only one gets a non-null target and unregisters it.
                targetName = nameMap.remove(name);
            }
            if (targetName != null) {
                NotificationSender mBean = null;
                synchronized (mBeanMap) {
                    mBean = mBeanMap.remove(targetName);
                }
                server.unregisterMBean(targetName);
                // drops the listener that registerMBean added on the remote MBean (which fails, and is
                // ignored, when the remote MBean is gone already)
                if (mBean != null) {
                    connector.getMBeanServerConnection().removeNotificationListener(name, this, null, targetName);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Forwards to the remote MBean by its remote name; exceptions the signature declares pass
     * through unchanged, and any other failure, such as an IOException from the connection, goes
     * to JMXRemoteUtil.throwJMException.
     */
    public Object getAttribute(ObjectName name, String attribute) throws AttributeNotFoundException,
            MBeanException, ReflectionException
    {
        try {
            return getMBeanServerConnection().getAttribute(name, attribute);
        } catch (AttributeNotFoundException e) {
            throw e;
        } catch (MBeanException e) {
            throw e;
        } catch (ReflectionException e) {
            throw e;
        } catch (Throwable e) {
            JMXRemoteUtil.throwJMException("Error when getAttribute", e);
            return null;
        }
    }

    /**
     * This signature declares no checked exceptions, so every failure is handed to
     * JMXRemoteUtil.throwJMException.
     */
    public AttributeList getAttributes(ObjectName name, String[] attributes)
    {
        try {
            return getMBeanServerConnection().getAttributes(name, attributes);
        } catch (Throwable e) {
            JMXRemoteUtil.throwJMException("Error when getAttributes", e);

            return null;
        }
    }

    public Object invoke(ObjectName name, String actionName, Object[] params, String[] signature)
            throws MBeanException, ReflectionException
    {
        try {
            return getMBeanServerConnection().invoke(name, actionName, params, signature);
        } catch (MBeanException e) {
            throw e;
        } catch (ReflectionException e) {
            throw e;
        } catch (Throwable e) {
            JMXRemoteUtil.throwJMException("Error when invoke", e);

            return null;
        }
    }

    public void setAttribute(ObjectName name, Attribute attribute) throws AttributeNotFoundException,
            InvalidAttributeValueException, MBeanException, ReflectionException
    {
        try {
            getMBeanServerConnection().setAttribute(name, attribute);
        } catch (AttributeNotFoundException e) {
            throw e;
        } catch (InvalidAttributeValueException e) {
            throw e;
        } catch (MBeanException e) {
            throw e;
        } catch (ReflectionException e) {
            throw e;
        } catch (Throwable e) {
            JMXRemoteUtil.throwJMException("Error when setAttribute", e);
        }
    }

    public AttributeList setAttributes(ObjectName name, AttributeList attributes)
    {
        try {
            return getMBeanServerConnection().setAttributes(name, attributes);
        } catch (Throwable e) {
            JMXRemoteUtil.throwJMException("Error when setAttributes", e);

            return null;
        }
    }

    /**
     * Picks the connection each forwarded call uses: with delegation on and a Subject on the
     * current access-control context, the connector's connection for that Subject; otherwise its
     * default connection. For example, a local client authenticated as Subject S reading a
     * mirror's attribute makes the remote read on behalf of S.
     */
    protected MBeanServerConnection getMBeanServerConnection() throws IOException
    {
        MBeanServerConnection connection = null;
        if (!subjectDelegate) {
            connection = connector.getMBeanServerConnection();
        } else {
            Subject subject = Subject.getSubject(AccessController.getContext());
            if (subject == null) {
                connection = connector.getMBeanServerConnection();
            } else {
                connection = connector.getMBeanServerConnection(subject);
            }
        }
        return connection;
    }
}
