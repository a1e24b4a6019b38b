/*
 * Stand-in for the directory server (LAD) that zallarex.gemfire.agent.helper.LAMLClientUtil reaches
 * over HTTP. It answers the client's requests /CON (log-in), /XPS (log-out), /SFU (find user by uid
 * or ritsid) and /LUG (list the users of a group) from a directory file, one user a line:
 *   uid ritsid e-mail password groups(comma-separated)     ("-" for none; "#" starts a comment)
 * Log-in and log-out check uid and password against the file and refuse a wrong one with HTTP 401;
 * look-ups need a session from /CON. Every reply is <result><status>..</status>..</result>, the
 * status "OK" followed by the data, or "ERROR" followed by the reason.
 */
package lad;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class LADServer {

	private final Map<String, String[]> users = new LinkedHashMap<String, String[]>();
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	private HttpServer server;

	public LADServer(String directoryFile) throws IOException {
		for (String line : Files.readAllLines(Paths.get(directoryFile), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#"))
				continue;
			String[] user = line.split("\\s+");
			if (user.length != 5)
				throw new IOException("Directory line needs 5 columns: " + line);
			users.put(user[0], user);
		}
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String command = exchange.getRequestURI().getPath();
		StringBuilder data = new StringBuilder();
		String error = null;
		if (command.equals("/CON") || command.equals("/XPS")) {
			String[] user = users.get(query.get("uid"));
			if (user == null || user[3].equals("-") || !user[3].equals(query.get("pwd"))) {
				send(exchange, 401, "");
				return;
			}
			if (command.equals("/CON")) {
				String session = UUID.randomUUID().toString();
				sessions.put(session, user[0]);
				element(data, "session", session);
			} else {
				sessions.values().removeIf(user[0]::equals);
			}
		} else if (command.equals("/SFU") || command.equals("/LUG")) {
			if (!sessions.containsKey(String.valueOf(query.get("app")))) {
				error = "Invalid session";
			} else if (command.equals("/SFU")) {
				String[] found = null;
				for (String[] user : users.values()) {
					if (user[0].equals(query.get("uid")) || user[1].equals(query.get("ritsid")))
						found = user;
				}
				if (found == null) {
					error = "No such user";
				} else {
					element(data, "uid", found[0]);
					element(data, "ritsid", found[1]);
					element(data, "mail", found[2]);
				}
			} else {
				List<String> members = new ArrayList<String>();
				for (String[] user : users.values()) {
					if (("," + user[4] + ",").contains("," + query.get("grp") + ","))
						members.add(user[0]);
				}
				if (members.isEmpty())
					error = "No such group";
				for (String member : members)
					element(data, "uid", member);
			}
		} else {
			send(exchange, 404, "");
			return;
		}
		StringBuilder reply = new StringBuilder("<?xml version=\"1.0\"?><result>");
		if (error == null) {
			element(reply, "status", "OK");
			reply.append(data);
		} else {
			element(reply, "status", "ERROR");
			element(reply, "reason", error);
		}
		send(exchange, 200, reply.append("</result>").toString());
	}

	private static void element(StringBuilder out, String name, String value) {
		if (value.equals("-"))
			return;
		out.append('<').append(name).append('>')
			.append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
			.append("</").append(name).append('>');
	}

	private static void send(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** Arguments: port and directory file. */
	public static void main(String[] args) throws IOException {
		LADServer server = new LADServer(args[1]);
		server.start(Integer.parseInt(args[0]));
		System.out.println("Directory stand-in on port " + args[0] + " with " + server.users.size() + " users from " + args[1]);
	}
}
