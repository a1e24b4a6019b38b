package zallarex.gemfire.agent.helper;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import lad.LADServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SoeidEmailCache names laml.example:81, so a child JVM resolves that name to this machine through
 * a hosts file and runs the directory stand-in on port 81.
 */
public class SoeidEmailCacheTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Child JVM: looks up an e-mail, stops the directory, looks it up again. */
	public static void main(String[] args) throws Exception {
		LADServer server = new LADServer(args[0]);
		server.start(81);
		String first = SoeidEmailCache.getInstance().getEmail("user01");
		server.stop();
		System.out.println(first + " " + SoeidEmailCache.getInstance().getEmail("user01"));
	}

	@Test
	public void secondLookUpComesFromCache() throws Exception {
		File directory = tmp.newFile("directory.txt");
		Files.write(directory.toPath(), LAMLClientUtilTest.DIRECTORY.getBytes("UTF-8"));
		File hosts = tmp.newFile("hosts");
		Files.write(hosts.toPath(), "127.0.0.1 laml.example\n".getBytes("UTF-8"));
		File out = tmp.newFile("out.txt");
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djdk.net.hosts.file=" + hosts, "-cp", System.getProperty("java.class.path"),
				SoeidEmailCacheTest.class.getName(), directory.getPath())
				.redirectError(ProcessBuilder.Redirect.INHERIT).redirectOutput(out).start();
		assertEquals(0, child.waitFor());
		assertEquals("user01@example.com user01@example.com",
				new String(Files.readAllBytes(out.toPath()), "UTF-8").trim());
	}
}
