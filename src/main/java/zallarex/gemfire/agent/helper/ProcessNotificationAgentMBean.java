/*
 * Management interface of the process-notification agent. Its JMX annotations give the MBean
 * domain and name and, for each attribute and operation, a description and the roles allowed to
 * call it. ObjectNameFactory searches implemented interfaces for @JMXMBean, so an agent instance
 * can take its name from this interface.
 */
package zallarex.gemfire.agent.helper;

import zallarex.gemfire.common.util.ProcessWrapper;
import zallarex.mgmt.jmx.annotation.JMXAttribute;
import zallarex.mgmt.jmx.annotation.JMXMBean;
import zallarex.mgmt.jmx.annotation.JMXOperation;
import zallarex.mgmt.jmx.annotation.JMXParameter;
import zallarex.mgmt.jmx.annotation.JMXSecurity;

import java.util.List;
import java.util.Map;

import javax.management.openmbean.OpenDataException;

@JMXMBean(domain = "ProcessStatus",
        name     = "ProcessNotification",
        description = "Monitor internal process in execute shell or other related functions.")
public interface ProcessNotificationAgentMBean {

  @JMXSecurity(role = "admin, support, operator")
  @JMXOperation(description = "Clear process notification history")
  public List<String> clearHistory();

  @JMXSecurity(role = "admin, support")
  @JMXAttribute(description = "set/get history max size")
  public int getHistoryMaxSize();

  /**
   * The setter also allows operator, while the getter lists only admin and support.
   */
  @JMXSecurity(role = "admin, support, operator")
  @JMXAttribute(description = "set/ger history max size")
  public void setHistoryMaxSize(int size);

  @JMXSecurity(role = "admin, support, operator")
  @JMXOperation(description = "Get latest finished process command by the specified string")
  public List<String> getLatestFinished(@JMXParameter (alias = "textInCommand") String textInCommand);

  @JMXSecurity(role = "admin, support, operator")
  @JMXAttribute(description = "ger peak count for in progress processes")
  public int getPeakCount();

  @JMXSecurity(role = "admin, support, operator")
  @JMXAttribute(description = "get remaining running process count")
  public int getRemainingCount();

  @JMXSecurity(role = "admin, support, operator")
  @JMXAttribute(description = "get remaining running process information")
  public Map<String, String> getRemainingInfo();

  @JMXSecurity(role = "admin, support")
  @JMXOperation(description = "Clearn remaining running process information")
  public void clearRemaining();

  @JMXSecurity(role = "admin, support, operator")
  @JMXOperation(description = "Lookup the process command by the regular expression in command.")
  public List<String> lookupRemainingProcess(@JMXParameter (alias = "regex", description = "regex of process", defaultValue = ".*") String regex,
      @JMXParameter (alias = "top", description = "specified return size", defaultValue = "20") int top);

  /**
   * Each call can change the remaining map or the history as well as broadcast a notification, so
   * this is the operation that records new and finished processes.
   */
  @JMXSecurity(role = "admin, support")
  @JMXOperation(description = "Send process notification")
  public void sendProcessNotification(@JMXParameter (alias = "processEvent", description = "process event") ProcessWrapper.ProcessEvent processEvent)
      throws OpenDataException;

  /**
   * The implementing method carries these same annotations on itself.
   */
  @JMXSecurity(role = "admin, support")
  @JMXOperation(description = "list process execute history")
  public List<String> listHistory();

}
