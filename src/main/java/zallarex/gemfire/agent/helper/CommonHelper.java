/*
 * Runs shell commands, plain commands and programs fed on standard input through ProcessWrapper.
 * It returns either a text report or only the process output, and adds small string and reflection
 * helpers. Each public execute variant fixes the flags of the general executeCommand. That method
 * derives a working directory, builds a fixed environment, picks the launch form and collects
 * output through a handler while the process runs.
 */
package zallarex.gemfire.agent.helper;

import zallarex.gemfire.Constants;
import zallarex.gemfire.common.util.ProcessWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CommonHelper {

	/**
	 * Calls a public no-argument method by name, found with getMethod so inherited public methods
	 * count; a null object gives null and a blank name falls back to toString.
	 */
	public static Object invokeMethod(Object obj, String methodName) throws IOException, ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		if (obj == null) {
			return null;
		}
		methodName = getReadableMethodName(methodName);
		Method method = obj.getClass().getMethod(methodName);
		return method.invoke(obj);
	}

	private static String getReadableMethodName(String methodName) {
		if (methodName == null || methodName.trim().length() == 0) {
			return "toString";
		}
		else {
			return methodName.trim();
		}
	}

	public static String executeShell(String command, boolean waitForStream, ProcessWrapper.ProcessListener listener) throws Exception {
		// rawOutput is true here, so the result holds only the process lines, without the header
		// or the >>>OUT/>>>ERROR prefixes.
		return executeCommand(command, false, false, null, true, false, waitForStream, listener);
	}

	public static String executeShell(String command, Map<String, String> sysProps, boolean waitForStream, ProcessWrapper.ProcessListener listener) throws Exception {
		return executeCommand(command, false, false, sysProps, true, false, waitForStream, listener);
	}

	public static String executeShellBackGround(String command, ProcessWrapper.ProcessListener listener) throws Exception {
		// Background form: output lines are dropped and streams are not awaited, so the result is
		// just the header report.
		return executeCommand(command, false, false, null, false, true, false, listener);
	}

	public static String executeShellBackGround(String command, Map<String, String> sysProps, ProcessWrapper.ProcessListener listener) throws Exception {
		return executeCommand(command, false, false, sysProps, false, true, false, listener);
	}

	public static String executeCommand(String command, boolean rawOutput) throws Exception {
		// isCommand is set, so no working directory is derived from the command text.
		return CommonHelper.executeCommand(command, false, true, null, rawOutput, false, true, null);
	}
	
	public static String executeProcess(String command, boolean rawOutput) throws Exception {
		// Program form: "prog,some input" runs prog and feeds "some input" on its standard input.
		return CommonHelper.executeCommand(command, true, false, null, rawOutput, false, true, null);
	}


	public static boolean isEmpty(String str) {
		return str == null || "".equals(str);
	}

	/**
	 * Counts non-overlapping matches by resuming after each hit; for example "aaaa" with "aa"
	 * gives 2, not 3.
	 */
	public static int getStrCount(String str, String subStr) {
		if (str == null || subStr == null) return 0;
		int count = 0;
		int index = 0;
		while ((index = str.indexOf(subStr, index)) != -1) {
			count++;
			index += subStr.length();
		}
		return count;
	}

	public static String executeCommand(String command, boolean isAplicaion, boolean isCommand, Map<String, String> sysProps, boolean rawOutput, final boolean background, boolean waitForStream,
			ProcessWrapper.ProcessListener listener) throws IOException {
		final StringWriter buffer = new StringWriter();
		final PrintWriter writer = new PrintWriter(buffer);
		// With rawOutput false the raw writer is the report writer, so process lines land in the
		// same buffer after the header; with true they go to a buffer of their own.
		final StringWriter rawBuffer = rawOutput ? new StringWriter() : buffer;
		final PrintWriter rawWriter = rawOutput ? new PrintWriter(rawBuffer) : writer;

		writer.println("Execute Command: " + command);
		// working dir is derived from the command's path
		String dir = null;
		File file = null;
		if (!isCommand) {
			// For "/opt/app/bin/start.sh -x" the directory is "/opt/app/bin/"; without /bin/ the
			// text before the first space is tried, and its parent is taken only if that file
			// exists.
			int index = command.lastIndexOf("/bin/");
			if (index != -1) {
				dir = command.substring(0, index + "/bin/".length());// include "/bin/"
			}
			else {
				index = command.indexOf(" ");
				if (index != -1) {
					File aFile = new File(command.substring(0, index));
					if (aFile.exists()) {
						dir = aFile.getAbsoluteFile().getParentFile().getAbsolutePath();
					}
				}
			}
		}
		if (!isEmpty(dir)) {
			file = new File(dir);
		}
		writer.println("Dir: " + dir);

		final List<String> envList = new ArrayList<String>();
		// Fixed base environment; sysProps entries are appended after it as KEY=VALUE.
		envList.add("PATH=/usr/local/bin:/usr/kerberos/bin:/usr/bin:/bin");
		envList.add("USER=" + Constants.UID);
		envList.add("LANG=en_US.UTF-8");
		if (sysProps != null && !sysProps.isEmpty()) {
			for (Map.Entry<String, String> pair : sysProps.entrySet()) {
				envList.add(pair.getKey() + "=" + pair.getValue());
			}
		}

		writer.println("Env:");
		for (String e : envList) {
			writer.println("\t" + e);
		}

		writer.println("Execute Result");
		writer.println("-----------------------------------");
		final String[] commands;
		if (isAplicaion) {
			// executable and its input, separated by the first comma
			commands = command.split(",", 2);
		}
		else {
			if (File.separatorChar == '\\') {// for windows
				// On Windows the command always goes through cmd /c, and isCommand is forced true
				// so the array constructor below is chosen.
				isCommand = true;
				commands = new String[] { "cmd", "/c", command };
			}
			else {
				commands = new String[] { "/bin/sh", "-c", command };
			}
		}

		ProcessWrapper processWrapper;
		if (isAplicaion) {
			processWrapper = new ProcessWrapper(commands[0], envList.toArray(new String[0]), file);
			processWrapper.setInputHandler(new ProcessWrapper.ProcessInputHandler() {

				public BufferedReader input() {
					// Whatever follows the first comma is fed to the process as its standard
					// input; a command without a comma has no input.
					StringReader sr = new StringReader(commands.length > 1 ? commands[1] : "");
					return new BufferedReader(sr);
				}
			});
		}
		else {
			// The sh -c or cmd /c array is used only when isCommand is true; otherwise the single
			// command string is handed to ProcessWrapper.
			if (isCommand) {
				processWrapper = new ProcessWrapper(commands, envList.toArray(new String[0]), file);
			}
			else {
				processWrapper = new ProcessWrapper(command, envList.toArray(new String[0]), file);
			}
		}
		processWrapper.registerProcessListener(listener);

		processWrapper.setOutputHandler(new ProcessWrapper.ProcessOutputHandler() {

			public void output(int outputType, String line) {
				// Background runs discard every output line.
				if (!background) {
					if (!rawOutput) {
						if (outputType == ProcessWrapper.ProcessOutputHandler.OUTPUT_TYPE_NORMAL) {
							rawWriter.print(">>>OUT: ");
						}
						else {
							rawWriter.print(">>>ERROR: ");
						}
					}
					rawWriter.println(line);
					rawWriter.flush();
				}
			}
		});

		try {
			processWrapper.start(true, waitForStream);
		}
		catch (IOException e) {
			// In raw mode the report text is never returned, so a failed launch is rethrown;
			// otherwise the stack trace is written into the report.
			if (rawOutput) {
				throw e;
			}
			else {
				writer.println("Failed: Create Proecss Error.");
				e.printStackTrace(writer);
			}
		}
		finally {
			writer.close();
			rawWriter.close();
		}

		if (rawOutput) {
			return rawBuffer.toString();
		}
		else {
			return buffer.toString();
		}
	}

}
