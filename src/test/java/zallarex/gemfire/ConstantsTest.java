/*
 * Checks that Constants holds this machine's host address, a non-null host name, the OS user name
 * and the current process id as a decimal string.
 */
package zallarex.gemfire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.net.InetAddress;

import org.junit.Test;

public class ConstantsTest {

	@Test
	public void hostIdentityIsFilled() throws Exception {
		assertEquals(InetAddress.getLocalHost().getHostAddress(), Constants.HOST);
		assertNotNull(Constants.HOSTFQDN);
		assertEquals(System.getProperty("user.name"), Constants.UID);
		assertEquals(String.valueOf(ProcessHandle.current().pid()), Constants.PID);
	}
}
