/*
 * Contract a task meets to be run and stopped through JMX.
 */
package org.galtevio.jmxproxy.task.trace;

public interface LongRunningTask {

    void setParameters(String[] args);

    void setTaskManager(TaskManager taskManager);


    void stopTask();

    void doTask() throws Exception ;
}
