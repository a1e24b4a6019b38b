/*
 * Tracks external processes reported through sendProcessNotification and republishes each report
 * as a JMX notification. A start event is stored in the remaining map under its pid and raises
 * peakCount when the map grows. A shutdown event removes that pid and appends its command to the
 * history list, which is trimmed to historyMaxSize from the oldest end. The list-building queries
 * read remaining and history under the instance lock. Every event, whatever its type, is then
 * handed to the NotificationBroadcasterSupport that the listener methods also use.
 */
package zallarex.gemfire.agent.helper;

import zallarex.gemfire.common.util.ProcessWrapper;
import zallarex.mgmt.jmx.annotation.JMXOperation;
import zallarex.mgmt.jmx.annotation.JMXSecurity;

import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.OpenDataException;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

public class ProcessNotificationAgent
        implements ProcessNotificationAgentMBean, NotificationEmitter {

  /**
   * Notification sequence numbers, starting at 1; incremented once per call for every event type.
   */
  private AtomicLong notificationSeq   = new AtomicLong();
  private int        historyMaxSize = 20;
  /**
   * Commands of finished processes, oldest first.
   */
  private LinkedList<String> history = new LinkedList<String>();
  private int peakCount = 0;
  /**
   * Insertion order is start order, which getRemainingInfo and lookupRemainingProcess reverse to
   * list the newest first.
   */
  private Map<String, ProcessWrapper.ProcessEvent> remaining = new LinkedHashMap<String, ProcessWrapper.ProcessEvent>();
  private NotificationBroadcasterSupport support;
  private Object source;

  public ProcessNotificationAgent() {
    this(null, new NotificationBroadcasterSupport());
    // this cannot be passed in the constructor call above, so the source is set to the agent
    // itself afterwards.
    source = this;
  }

  public ProcessNotificationAgent(Object source,
                                  NotificationBroadcasterSupport support) {
    this.source = source;
    this.support = support;
  }

  public synchronized List<String> clearHistory() {
    // Returns a copy of the history taken before clearing it.
    List<String> cache = new ArrayList<String> (history);
    history.clear();
    return cache;
  }

  @Override
  public int getHistoryMaxSize() {
    return historyMaxSize;
  }

  public void setHistoryMaxSize(int size) {
    // A smaller size takes effect only at the next shutdown event, which trims the history; a
    // negative size is treated as 0.
    this.historyMaxSize = size;
  }

  public synchronized List<String> getLatestFinished(String textInCommand) {
    // Matching is a case-insensitive substring test, so an empty text returns the whole history
    // and a null text throws NullPointerException.
    textInCommand = textInCommand.toLowerCase();
    List<String> ret = new ArrayList<String>();
    for (String cmd: history) {
      if (cmd.toLowerCase().contains(textInCommand))
        ret.add(cmd);
    }
    return ret;
  }

  @Override
  public int getPeakCount() {
    return peakCount;
  }

  public String getProcessCommand(String pid) {
    ProcessWrapper.ProcessEvent event = remaining.get(pid);
    return event == null ? null : event.getCmd();
  }

  @Override
  public int getRemainingCount() {
    return remaining.size();
  }


  /**
   * Reads the map under the same lock that sendProcessNotification changes it with.
   */
  @Override
  public synchronized Map<String, String> getRemainingInfo() {
    Map<String, String> ret = new LinkedHashMap<String, String>();
    List<String> pidList = new ArrayList<String> (remaining.keySet());
    // Reversed so the most recently started pid comes first; for example, starts of 10, 11 and 12
    // give 12, 11, 10.
    Collections.reverse(pidList);
    for (String pid: pidList) {
      ProcessWrapper.ProcessEvent event = remaining.get(pid);
      if (event != null)
        ret.put(pid, event.getCmd());
    }
    return ret;
  }

  public synchronized void clearRemaining() {
    remaining.clear();
  }

  @Override
  public synchronized List<String> lookupRemainingProcess(String regex, int top) {
    List<String> ret = new ArrayList<String>();

    // Iterates over a copy made under the lock that starts and shutdowns change the map with.
    LinkedHashMap<String, ProcessWrapper.ProcessEvent> copy =
        new LinkedHashMap<String, ProcessWrapper.ProcessEvent>(remaining);
    for (String pId: copy.keySet()) {
      ProcessWrapper.ProcessEvent event = copy.get(pId);
      // String.matches needs the whole command to match, so the regex java matches only a command
      // equal to java, while .* matches every entry.
      if (event.getCmd().matches(regex))
        ret.add("PId : "+event.getPid() + "; commdand : " + getProcessCommand(event.getPid()));
    }
    Collections.reverse(ret);
    List<String> retList = new ArrayList<String>();
    // Keeps the newest top entries, and a top of 0 or less returns an empty list; for example,
    // five matches with top 3 give the three newest.
    top = top <= 0 ? 0 : top;
    int maxSize = Math.min(top, ret.size());
    for (int i=0; i<maxSize; i++)
      retList.add(ret.get(i));
    return retList;
  }

  @Override
  public void sendProcessNotification(ProcessWrapper.ProcessEvent processEvent) throws OpenDataException {

    // The notification is built before the maps change, so a sequence number is taken for every
    // event type. Only start and shutdown types, compared case-insensitively, change remaining or
    // history.
    final Notification jmxNotification = new Notification(
            processEvent.getType(),
            this.source,
            notificationSeq.incrementAndGet(),
            System.currentTimeMillis(),
            processEvent.getCmd());
    jmxNotification.setUserData(processEvent.toCompositeData());
    if (ProcessWrapper.ProcessEvent.PROCESS_START.equalsIgnoreCase(processEvent.getType())) {
      synchronized (this) {
        remaining.put(processEvent.getPid(), processEvent);
        peakCount = Math.max(peakCount, remaining.size());
      }
    }
    else if (ProcessWrapper.ProcessEvent.PROCESS_SHUTDOWN.equalsIgnoreCase(processEvent.getType())) {
      synchronized (this) {
        ProcessWrapper.ProcessEvent old = remaining.remove(processEvent.getPid());
        // A shutdown for a pid not in remaining leaves history unchanged but is still broadcast.
        if (old != null) {
          history.add(old.getCmd());
          // Drops the oldest entries until the size fits; for example, with a limit of 20 the 21st
          // finished command removes the first.
          while (history.size() > Math.max(0, historyMaxSize))
            history.removeFirst();
        }
      }
    }
    // Sent outside the lock, so listeners run without holding the agent's monitor.
    support.sendNotification(jmxNotification);
  }

  @Override
  public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
          throws IllegalArgumentException {
    support.addNotificationListener(listener, filter, handback);
  }

  @Override
  public MBeanNotificationInfo[] getNotificationInfo() {
    // Advertises no notification types to JMX clients.
    return new MBeanNotificationInfo[0];
  }

  @Override
  public void removeNotificationListener(NotificationListener listener)
          throws ListenerNotFoundException {
    support.removeNotificationListener(listener);
  }

  @Override
  public void removeNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
          throws ListenerNotFoundException {
    support
            .removeNotificationListener(listener, filter, handback);
  }

  public static void main(String[] args) throws Exception {
    // Starts an RMI registry and connector server on port 12334, registers a default agent under a
    // test ObjectName, then returns.
    LocateRegistry.createRegistry(12334);
    MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
    JMXServiceURL serviceURL = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:12334/testProcess");
    JMXConnectorServer connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(serviceURL, null,
            mbeanServer);
    connectorServer.start();

    mbeanServer.registerMBean(new ProcessNotificationAgent(), new ObjectName("test:name=processnotification"));
  }

  @JMXSecurity(role = "admin, support")
  @JMXOperation(description = "list process execute history")
  public synchronized List<String> listHistory() {
    // Returns a copy so that callers cannot change the history.
    return new ArrayList<String>(history);
  }
}
