/*
 * Runs HttpService on its own and as an MBean, talking to it over raw sockets on port 8090 and
 * then 8091. useTestPort gives the service a config carrying that port and sets the workspace.
 * send writes one request line and a Host header, then reads until the server closes;
 * assertRefused waits for the port to stop accepting. The first test checks pages, status codes
 * and /shutdown; the second stops the MBean and starts it again on another port.
 */
package zallarex.mgmt.jmx.daemon.services.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import zallarex.gemfire.agent.helper.ObjectNameFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;

public class HttpServiceTest {
	/**
	 * The MBean test restarts on PORT + 1, 8091.
	 */
	private static final int PORT = 8090;

	/**
	 * MisConfigUtil reads MiscConfig.xml through the context class loader: it gets the class
	 * path's file with the email group's link.Port set to this test's port.
	 */
	@BeforeClass
	public static void useTestPort() throws Exception {
		ClassLoader cl = HttpServiceTest.class.getClassLoader();
		// Group 1 keeps name="link.Port" value=" and only the digits after it are replaced, at
		// every match; value="17" would become value="8090".
		final byte[] xml = new String(cl.getResourceAsStream("MiscConfig.xml").readAllBytes(),
				StandardCharsets.UTF_8).replaceAll("(name=\"link\\.Port\"\\s+value=\")\\d+", "$1" + PORT)
				.getBytes(StandardCharsets.UTF_8);
		// The override answers only the exact name MiscConfig.xml, with a new stream each call, so
		// repeated reads all get the full bytes; every other lookup goes to the parent.
		Thread.currentThread().setContextClassLoader(new ClassLoader(cl) {
			@Override
			public InputStream getResourceAsStream(String name) {
				return "MiscConfig.xml".equals(name) ? new ByteArrayInputStream(xml)
						: super.getResourceAsStream(name);
			}
		});
		// The workspace also shapes the RootPath, archive/GFI_DEV_NY.
		System.setProperty("workspace", "GFI_DEV_NY");
	}

	private static String send(int port, String requestLine) throws Exception {
		try (Socket s = new Socket("localhost", port)) {
			OutputStream out = s.getOutputStream();
			// CRLF ends the request line and the header, and the blank line ends the headers;
			// ISO-8859-1 maps each char to one byte.
			out.write((requestLine + "\r\nHost: localhost\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			// Reading until end of stream relies on the server closing the connection after its
			// response.
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	/**
	 * An accept already under way when the server socket closes may still take one connection,
	 * so the port is given a moment to go.
	 */
	private static void assertRefused(int port) throws Exception {
		// Up to 20 tries 100 ms apart, about 2 s.
		for (int i = 0; i < 20; i++) {
			try {
				// A connection that succeeds means the port is still open, so it is closed and
				// retried.
				new Socket("localhost", port).close();
			} catch (ConnectException expected) {
				return;
			}
			Thread.sleep(100);
		}
		fail("port " + port + " still open");
	}

	@Test
	public void servesPagesOnLinkPort() throws Exception {
		// Constructing the service is enough for it to serve on the configured port.
		HttpService service = new HttpService();
		try {
			// %20 decodes to a space and the bare x parameter is tolerated. The reply uses
			// HTTP/1.0 even for an HTTP/1.1 request.
			String page = send(PORT, "GET /hello?name=Ann%20B&x HTTP/1.1");
			assertTrue(page, page.startsWith("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n"));
			assertTrue(page, page.contains("<h1>Hello Ann B</h1>") && page.contains("GET /hello"));
			assertTrue(send(PORT, "GET /index.html HTTP/1.0").contains("<h1>HTTP service</h1>"));
			assertTrue(send(PORT, "GET /nothing HTTP/1.1").startsWith("HTTP/1.0 404 "));
			// A request line with no version gets 400.
			assertTrue(send(PORT, "GET /hello").startsWith("HTTP/1.0 400 "));
			// /shutdown still answers 200 before the port closes.
			assertTrue(send(PORT, "GET /shutdown HTTP/1.1").startsWith("HTTP/1.0 200 "));
			assertRefused(PORT);
		} finally {
			service.stop();
		}
	}

	@Test
	public void mbeanRestartsOnAnotherPort() throws Exception {
		MBeanServer server = MBeanServerFactory.newMBeanServer();
		ObjectName name = ObjectNameFactory.resolveFromClass(HttpService.class);
		server.registerMBean(new HttpService(), name);
		try {
			// Ready is true straight after registration, as the constructor already started the
			// server.
			assertEquals(true, server.getAttribute(name, "Ready"));
			assertEquals(PORT, server.getAttribute(name, "HttpPort"));
			assertEquals("archive/GFI_DEV_NY", server.getAttribute(name, "RootPath"));
			assertEquals(true, server.invoke(name, "stop", null, null));
			assertEquals(false, server.getAttribute(name, "Ready"));
			assertRefused(PORT);
			// start takes the port as an int and returns true once serving on 8091.
			assertEquals(true, server.invoke(name, "start", new Object[] { PORT + 1 }, new String[] { "int" }));
			assertEquals(PORT + 1, server.getAttribute(name, "HttpPort"));
			assertTrue(send(PORT + 1, "GET /hello?name=again HTTP/1.1").contains("Hello again"));
		} finally {
			server.invoke(name, "stop", null, null);
		}
	}
}
