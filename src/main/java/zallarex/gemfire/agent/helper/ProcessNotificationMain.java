package zallarex.gemfire.agent.helper;

import zallarex.gemfire.Constants;
import zallarex.gemfire.common.util.ProcessWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.BasicConfigurator;

/**
 * Notifies the agent that the VM's status changes.
 */
public class ProcessNotificationMain {

    private static String mainClassName;
    private static String[] inputArgs;
    private static String jmxUrl;
    private static boolean verbose = false;
    private static final ProcessNotificationMain instance = new ProcessNotificationMain();

    public static ProcessNotificationMain getInstance() {
        return instance;
    }


    // Options (-jmx <url>, -verbose) are consumed first; the first other argument names the main class,
    // the rest are passed to its main method after the notification has been sent.
    public static void main(String[] args) throws Throwable {
        // basic console logging
        BasicConfigurator.configure();
        // startIndex always points at the next unread argument; after the loop everything from it
        // onward goes to the real main method.
        int startIndex = 0;
        ProcessNotificationMain mainInstance = ProcessNotificationMain.getInstance();
        String clzName;
        Class<?> clz;
        // Each pass reads one argument: an option (with its value) is consumed and the loop goes
        // on, a class name ends the loop. Naming this class again is skipped, so
        // "ProcessNotificationMain -jmx url ProcessNotificationMain App" still starts App.
        do {
            if (args.length <= startIndex) {
                // A positive index means options or a self reference were consumed but no class
                // name followed.
                if (startIndex > 0) {
                    throw noStackTrace(new IllegalArgumentException("no main class name after " + startIndex + " nested call"));
                }
                throw noStackTrace(new IllegalArgumentException("the first argument should be main class name"));
            }
            final String theArg = args[startIndex++];
            clzName = theArg;
            // The index has already moved past theArg, so expectOption sees the position of the
            // option's value.
            int optionArgCount = ProcessNotificationMain.expectOption(theArg, args, startIndex);
            // an option and its arguments, go on with the next argument
            if (optionArgCount >= 0) {
                startIndex += optionArgCount;
                continue;
            }

            try {
                // load without initializing the class
                clz = Class.forName(clzName, false, mainInstance.getClass().getClassLoader());
                // skip self
                if (clz != mainInstance.getClass()) {
                    break;
                }
                continue;
            } catch (ClassNotFoundException e) {
                throw noStackTrace(new NoClassDefFoundError(clzName));
            }
        } while (true);
        final Method mainMethod;
        try {
            // args.getClass() is String[], so only the main(String[]) signature matches.
            mainMethod = clz.getMethod("main", new Class<?>[]{args.getClass()});
        } catch (NoSuchMethodException e) {
            throw noStackTrace(new NoSuchMethodError("main"));
        }
        // getMethod also returns public instance methods, so a non-static main is rejected here
        // with the same error.
        if (!Modifier.isPublic(mainMethod.getModifiers()) || !Modifier.isStatic(mainMethod
                .getModifiers())) {
            throw noStackTrace(new NoSuchMethodError("main"));
        }
        // the remaining arguments are passed to the real main method
        final String[] newArgs = new String[args.length - startIndex];
        for (int i = 0; i < newArgs.length; i++) {
            newArgs[i] = args[i + startIndex];
        }
        mainClassName = clzName;
        // inputArgs keeps its own copy, so the command recorded in the notifications is not
        // affected if the target main changes its array.
        inputArgs = newArgs.clone();
        // The start notification and the shutdown hook are set up before the target runs, because
        // the target's main may never return.
        mainInstance.preInvokeMain();

        mainInstance.invokeMain(mainMethod, newArgs);

    }


    /**
     * Check whether the option appears.
     *
     * @param theArg     the current argument
     * @param args       an array of input
     * @param startIndex the index of input args for the possible option argument
     * @return negative if the argument is not one of possible options, otherwise the number
     * of option arguments that follow it
     */
    private static int expectOption(final String theArg, final String[] args,
                                    final int startIndex) {
        if ("-jmx".equalsIgnoreCase(theArg)) {
            if (startIndex >= args.length) {
                throw noStackTrace(new IllegalArgumentException(
                        "expect jmx url after option '-jmx'"));
            }
            jmxUrl = args[startIndex];
            return 1;
        } else if ("-verbose".equals(theArg)) {
            verbose = true;
            return 0;
        }
        return -1;
    }


    private void invokeMain(final Method mainMethod, final String[] newArgs) throws Throwable {
        try {
            mainMethod.invoke(null, (Object) newArgs);
        } catch (IllegalArgumentException e) {
            throw new Error(e);
        } catch (IllegalAccessException e) {
            throw new Error(e);
        } catch (InvocationTargetException e) {
            // The target's own exception is rethrown unwrapped, so it looks the same as if the
            // target had been started directly.
            throw e.getCause();
        }
    }


    /**
     * Connects to the JMX receiver if one is given, sends the "process started" notification
     * and registers a shutdown hook that sends the "process shutdown" notification.
     */
    private void preInvokeMain() {
        if (jmxUrl == null) {
            // no JMX connector, no notification
            if (verbose) {
                System.err.println("No notification receiver is specified, such as -jmx <JMXURL>. No process notification functionality");
            }
        } else {
            try {
                JMXServiceURL serviceURL = new JMXServiceURL(jmxUrl);
                Map<String, Object[]> env = new HashMap<String, Object[]>();
                // The JMX credentials are the current user name with an empty password.
                env.put(JMXConnector.CREDENTIALS, new Object[]{System.getProperty("user.name"), ""});
                connector = JMXConnectorFactory.connect(serviceURL, env);
                MBeanServerConnection conn = connector.getMBeanServerConnection();
                eventListener = new AgentProcessEventListener(conn);
            } catch (Exception e) {
                System.err.println("Error when create MBeanServerConnection");
                e.printStackTrace(System.err);
            }
        }
        ProcessWrapper.ProcessEvent notification = new ProcessWrapper.ProcessEvent(ProcessWrapper.ProcessEvent.PROCESS_START);
        String command = createCommand();
        notification.setCmd(command);
        notification.setPid(Constants.PID);
        sendProcessNotification(notification);

        // notify the shutdown and close the connector when the VM exits
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                ProcessWrapper.ProcessEvent notification = new ProcessWrapper.ProcessEvent(ProcessWrapper.ProcessEvent.PROCESS_SHUTDOWN);
                notification.setCmd(command);
                notification.setPid(Constants.PID);
                sendProcessNotification(notification);
                close();
            }

        }));
    }


    /**
     * Builds the main class name and its arguments joined by single spaces, for example "App a b";
     * arguments that contain spaces are not quoted.
     */
    private String createCommand() {
        StringBuilder commandBuilder = new StringBuilder();
        commandBuilder.append(mainClassName);
        for(String arg : inputArgs ) {
            commandBuilder.append(' ').append(arg);
        }
        return commandBuilder.toString();
    }


    private JMXConnector connector;
    private AgentProcessEventListener eventListener = null;


    /**
     * Does nothing when no listener exists, for example when no -jmx was given or the connection
     * failed.
     */
    public void sendProcessNotification(ProcessWrapper.ProcessEvent notification) {
        if (eventListener != null) {
            eventListener.onEvent(notification);
        }
    }


    private void close() {
        try {
            if (connector != null) {
                connector.close();
            }
        } catch (Throwable th) {
            // Errors while closing during shutdown are printed only in verbose mode.
            if (verbose) {
                System.err.println("Error for process notifcation: ");
                th.printStackTrace();
            }
        }

    }

    /**
     * Usage errors are reported without a stack trace, since the trace would point into this
     * launcher and not the user's code.
     */
    private static <T extends Throwable> T noStackTrace(final T throwable) {
        throwable.setStackTrace(new StackTraceElement[0]);
        return throwable;
    }

}
