/*
 * Starts an LADServer on port 18181 from a temporary directory file before each test and stops it
 * after, and checks LAMLClientUtil against it. Each user line gives a user id, a numeric id, a
 * mail address, a dash and comma-separated groups; the first line holds the log-in that connect
 * accepts. The tests cover mail and group look-ups, look-ups by either id type, a null result for
 * an unknown user and a failed connect with a wrong password.
 */
package zallarex.gemfire.agent.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import lad.LADServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zallarex.lamlclnt.LAMLException;

public class LAMLClientUtilTest {

	static final String DIRECTORY = "<app-user> - - <password> -\n"
			+ "user01 100001 user01@example.com - grpA,grpB\n"
			+ "user02 100002 user02@example.com - grpB\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private LADServer server;
	/**
	 * The client's base URL must use the same port as server.start below.
	 */
	private LAMLClientUtil client = new LAMLClientUtil("http://127.0.0.1:18181");

	@Before
	public void startDirectory() throws Exception {
		File file = tmp.newFile("directory.txt");
		Files.write(file.toPath(), DIRECTORY.getBytes("UTF-8"));
		server = new LADServer(file.getPath());
		server.start(18181);
	}

	@After
	public void stopDirectory() {
		server.stop();
	}

	@Test
	public void looksUpEmailAndGroupMembers() throws Exception {
		client.connect("<app-user>", "<password>", "app");
		assertEquals("user01@example.com", client.getUserEmail("user01"));
		// Group members come back in the order of the directory file.
		assertEquals(Arrays.asList("user01", "user02"), client.getGroupUserList("grpB"));
		assertEquals(Arrays.asList("user01"), client.getGroupUserList("grpA"));
	}

	@Test
	public void findsUserBySoeIdAndRitsId() throws Exception {
		client.connect("<app-user>", "<password>", "app");
		Map user = client.findUserByID("user02", LAMLClientUtil.SOE_ID_TYPE);
		assertEquals("100002", user.get("ritsid"));
		assertEquals("user02@example.com", user.get("mail"));
		// A look-up by RITS_ID_TYPE takes the numeric id and gives back the record with its uid.
		assertEquals("user02", client.findUserByID("100002", LAMLClientUtil.RITS_ID_TYPE).get("uid"));
		assertEquals("100001", client.getUserRITSID("user01"));
		assertEquals("user01", client.getUserSOEID("100001"));
	}

	@Test
	public void unknownUserGivesNull() throws Exception {
		client.connect("<app-user>", "<password>", "app");
		assertNull(client.findUserByID("nobody", LAMLClientUtil.SOE_ID_TYPE));
		assertNull(client.getUserEmail("nobody"));
		// After the null results, the reason field holds the server's failure text.
		assertEquals("No such user", client.reason);
	}

	@Test
	public void wrongLogInFailsConnect() throws Exception {
		try {
			// A wrong password makes connect throw LAMLException; no exception fails the test.
			client.connect("<app-user>", "wrong", "app");
			fail("connect accepted a wrong password");
		} catch (LAMLException expected) {
		}
	}
}
