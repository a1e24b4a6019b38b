/*
 * Stand-in for the JDK's internal sun.net.spi.nameservice.dns.DNSNameService, which JDK 17 no
 * longer has. The reverse lookup goes through java.net.InetAddress.
 */
package sun.net.spi.nameservice.dns;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class DNSNameService {

	public String getHostByAddr(byte[] addr) throws UnknownHostException {
		return InetAddress.getByAddress(addr).getCanonicalHostName();
	}
}
