/*
 * Parses an HTTP request from a stream into a method, a decoded path and a map of decoded query
 * parameters. It also builds the text of an HTTP/1.0 response header. Only the request line is
 * kept: header lines are read and dropped, and no body is read.
 */
package zallarex.nano.internal.http;

import zallarex.nano.http.HttpRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class HttpUtil {
	/**
	 * Reads the request line and the header lines; the path and the query parameters come from
	 * the request line. A malformed request line is an IllegalArgumentException.
	 */
	public static HttpRequest parseRequest(InputStream in) {
		try {
			// ISO-8859-1 maps each byte to one char, so reading the request line never fails on
			// decoding. Percent-escapes are decoded later as UTF-8.
			BufferedReader reader = new BufferedReader(new InputStreamReader(in,
					StandardCharsets.ISO_8859_1));
			String line = reader.readLine();
			// If the stream ends before any line arrives, the array is empty; it fails the length
			// check below and is reported as malformed.
			String[] parts = line == null ? new String[0] : line.split(" ");
			// The request line must split into exactly three parts on single spaces. "GET /a?x=1
			// HTTP/1.1" passes, but two spaces in a row yield an empty part and four parts, so
			// that line fails.
			if (parts.length != 3 || !parts[1].startsWith("/")
					|| !parts[2].startsWith("HTTP/")) {
				throw new IllegalArgumentException("Malformed request line: " + line);
			}
			// the headers are read off so that the client gets the response before the close.
			String header = line;
			// Reading stops at the blank line that ends the headers, or at the end of the stream.
			while (header != null && header.length() > 0) {
				header = reader.readLine();
			}

			String uri = parts[1];
			int q = uri.indexOf('?');
			Map<String, String> params = new HashMap<String, String>();
			if (q >= 0) {
				// Pairs come from the text after the first '?'. "x=1&y&&z=" maps x to "1", y to ""
				// and z to ""; the empty pair is skipped. For a repeated name, the last value
				// wins.
				for (String pair : uri.substring(q + 1).split("&")) {
					int eq = pair.indexOf('=');
					if (pair.length() > 0) {
						params.put(decode(eq < 0 ? pair : pair.substring(0, eq)),
								eq < 0 ? "" : decode(pair.substring(eq + 1)));
					}
				}
				// The path is decoded only after the query is cut off, so an encoded '?' (%3F)
				// stays part of the path.
				uri = uri.substring(0, q);
			}
			return new Request(parts[0], decode(uri), params);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static String decode(String s) {
		// URLDecoder also turns '+' into a space, in the path as well as in parameters. A bad
		// percent-escape throws IllegalArgumentException.
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/**
	 * Status line, content type and the response's headers, ended by the blank line.
	 */
	public static String generateResponseHeader(HttpResponseImpl res) {
		// The status line always says HTTP/1.0, whatever version the request used.
		StringBuilder sb = new StringBuilder("HTTP/1.0 ").append(res.getStatus()).append(' ')
				.append(reason(res.getStatus())).append("\r\n");
		sb.append("Content-Type: ").append(res.getContentType()).append("\r\n");
		for (String name : res.getHeader().stringPropertyNames()) {
			sb.append(name).append(": ").append(res.getHeader().getProperty(name)).append("\r\n");
		}
		return sb.append("\r\n").toString();
	}

	private static String reason(int status) {
		switch (status) {
		case 200:
			return "OK";
		case 400:
			return "Bad Request";
		case 404:
			return "Not Found";
		case 500:
			return "Internal Server Error";
		default:
			// Any other status gets an empty reason phrase, so 302 gives "HTTP/1.0 302 ".
			return "";
		}
	}

	private static class Request implements HttpRequest {
		private String method;
		private String path;
		private Map<String, String> parameters;

		Request(String method, String path, Map<String, String> parameters) {
			this.method = method;
			this.path = path;
			this.parameters = parameters;
		}

		public String getMethod() {
			return method;
		}

		public String getPath() {
			return path;
		}

		public Map<String, String> getParameters() {
			return parameters;
		}
	}
}
