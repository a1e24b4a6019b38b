package zallarex.gemfire.security;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.client.ClientCache;
import com.gemstone.gemfire.cache.client.ClientCacheFactory;
import com.gemstone.gemfire.cache.client.ClientRegionShortcut;

/**
 * A GemFire client (run in a child JVM): args port, user, key store key, key store password,
 * log file; puts and gets one entry of region 'secured' and prints the outcome of each.
 */
public class SecureClient {

	public static void main(String[] args) {
		// The password is fixed; only the key store password varies between runs, and the tests
		// assert on that outcome.
		ClientCache cache = new ClientCacheFactory().set("log-file", args[4])
				.set("security-client-auth-init", "zallarex.gemfire.security.ClientAuthInitialize.create")
				.set("security-username", args[1]).set("security-password", "secret")
				.set("security-keystore", args[2]).set("security-keystore-pass", args[3])
				.addPoolServer("localhost", Integer.parseInt(args[0])).create();
		// PROXY keeps nothing locally, so every put and get goes to the server.
		Region<String, String> region = cache.<String, String>createClientRegionFactory(ClientRegionShortcut.PROXY).create("secured");
		// Each operation has its own try block, so a refused put still lets the get run. The
		// parent test looks for these printed lines.
		try {
			region.put("k", "v");
			System.out.println("put ok");
		} catch (Exception e) {
			System.out.println("put refused: " + e.getMessage());
		}
		try {
			System.out.println("get " + region.get("k"));
		} catch (Exception e) {
			System.out.println("get refused: " + e.getMessage());
		}
		cache.close();
	}
}
