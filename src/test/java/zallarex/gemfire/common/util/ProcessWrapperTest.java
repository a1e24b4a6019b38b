/*
 * Runs a shell command through ProcessWrapper and checks the start and shutdown events it sends to
 * a listener, with pid, return code and command text, and the output lines passed to the handler.
 * Two CommonHelper tests check that executeCommand returns a command's output and that a failed
 * executeShell names the folder it ran in.
 */
package zallarex.gemfire.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import zallarex.gemfire.agent.helper.CommonHelper;

public class ProcessWrapperTest {

	@Test
	public void reportsStartAndShutdownWithPidReturnCodeAndOutput() throws Exception {
		ProcessWrapper wrapper = new ProcessWrapper(new String[] { "sh", "-c", "echo hello; exit 3" }, null, null);
		final List<ProcessWrapper.ProcessEvent> events = new ArrayList<ProcessWrapper.ProcessEvent>();
		final List<String> output = new ArrayList<String>();
		wrapper.registerProcessListener(new ProcessWrapper.ProcessListener() {
			public void onEvent(ProcessWrapper.ProcessEvent event) {
				events.add(event);
			}
		});
		wrapper.setOutputHandler(new ProcessWrapper.ProcessOutputHandler() {
			public void output(int outputType, String line) {
				output.add(outputType + ":" + line);
			}
		});
		// The checks right after show that with these arguments start returns only once the
		// process has ended and both events and the output were delivered.
		wrapper.start(true, true);

		assertEquals(2, events.size());
		assertEquals(ProcessWrapper.ProcessEvent.PROCESS_START, events.get(0).getType());
		assertEquals(ProcessWrapper.ProcessEvent.PROCESS_SHUTDOWN, events.get(1).getType());
		// Throws, and fails the test, unless the pid is a decimal number.
		Long.parseLong(wrapper.getPID());
		assertEquals(wrapper.getPID(), events.get(0).getPid());
		assertEquals(wrapper.getPID(), events.get(1).getPid());
		assertEquals(3, events.get(1).getRetCode());
		// The command text quotes every argument after the first.
		assertEquals("sh \"-c\" \"echo hello; exit 3\"", events.get(1).getCmd());
		// The single stdout line arrives with output type 1.
		assertEquals("[1:hello]", output.toString());
	}

	@Test
	public void executeCommandReturnsTheOutput() throws Exception {
		assertEquals(System.getProperty("user.name"), CommonHelper.executeCommand("/usr/bin/whoami", true).trim());
	}

	@Test
	public void executeShellRunsInTheFolderOfARelativeFile() throws Exception {
		// pom.xml is in the working directory and is no program
		try {
			CommonHelper.executeShell("pom.xml -v", true, null);
			fail();
		} catch (IOException e) {
			// The message names the working directory, which is the folder of the relative path
			// pom.xml.
			assertTrue(e.getMessage(), e.getMessage().contains("(in directory \"" + new File("").getAbsolutePath() + "\")"));
		}
	}
}
