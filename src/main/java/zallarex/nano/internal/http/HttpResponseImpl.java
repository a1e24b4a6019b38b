/*
 * Response bound to a client socket that buffers output in memory and writes it to the socket on
 * flush. The first getOutputStream call wraps the socket stream and writes the status header built
 * from the current status and content type, so these must be set before that call. sendError
 * discards buffered data and rewrites the header with the error status. commit flushes and then
 * closes the socket stream.
 */
package zallarex.nano.internal.http;

import zallarex.nano.http.HttpResponse;
import zallarex.nano.internal.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Properties;

import org.apache.log4j.Logger;

public class HttpResponseImpl implements HttpResponse {
	private int status = 200;
	public String contentType = "text/html";

	private BufferedOutputStream out;
	private Properties header = new Properties();
	private Socket socket;
	private String statusMessage;
	
	/**
	 * Flag set once sendError has been called on this response.
	 */
	private boolean hasError = false;

	public HttpResponseImpl(Socket s) {
		this.socket = s;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;

	}

	public Properties getHeader() {
		return header;
	}

	public boolean hasError() {
		return hasError;
	}

	public void addHeader(String name, String value) {
		header.put(name, value);
	}

	public OutputStream getOutputStream() throws IOException {
		return getOutputStream(true);
	}

	/**
	 * Creates the buffer once per response; the header is written only when writeHeader is true,
	 * and sendError passes false so it can write its own header.
	 */
	private BufferedOutputStream getOutputStream(boolean writeHeader)
			throws IOException {
		if (socket == null || socket.isClosed()) {
			throw new IllegalStateException("Socket already closed.");
		}

		if (out == null) {
			out = new BufferedOutputStream(socket.getOutputStream());
			if (writeHeader)
				writeResponseHeader(out);
		}

		return out;
	}

	public void sendError(int code, String message) throws IOException {
		hasError = true;
		BufferedOutputStream out = getOutputStream(false);
		this.setStatus(code, message);
		this.setContentType("text/html");
		// Drops unflushed bytes, including a header written earlier, so the error header and
		// message replace them.
		out.reset();
		writeResponseHeader(out);
		if (statusMessage != null) {
			out.write(statusMessage.getBytes());
		}
	}

	public void commit() throws IOException {
		OutputStream out = null;
		try {
			out = getOutputStream();
			out.flush();
		} finally {
			// Closing a socket's output stream closes the socket itself, so the response cannot be
			// used after commit.
			FileUtil.close(socket.getOutputStream());
		}
	}

	private void writeResponseHeader(OutputStream out) throws IOException {
		String header = HttpUtil.generateResponseHeader(this);
		out.write(header.getBytes());
	}

	public static class BufferedOutputStream extends OutputStream {
		private static Logger logger = Logger.getLogger(BufferedOutputStream.class);
		private OutputStream out = null;
		private ByteArrayOutputStream data = new ByteArrayOutputStream(BUFF_SIZE);
		private static int BUFF_SIZE = 32 * 1024;

		public BufferedOutputStream(OutputStream out) {
			this.out = out;
		}

		@Override
		public synchronized void write(int i) throws IOException {
			// Once 32 KB are held, the buffer is sent before the next byte is taken. Bulk writes
			// inherited from OutputStream also arrive here one byte at a time.
			if (data.size() >= BUFF_SIZE) {
				flush();
			}

			data.write(i);
		}

		public synchronized void reset() {
			data.reset();
		}

		@Override
		public synchronized void flush() throws IOException {
			if (out != null) {
				if (logger.isDebugEnabled()) {
					logger.debug(new String(data.toByteArray()));
				}
				out.write(data.toByteArray());
				out.flush();
			}
			data.reset();
		}

		@Override
		public void close() throws IOException {
			// prevent direct close from client.
		}

	}

	public void setStatus(int status, String statusMessage) {
		this.status = status;
		this.statusMessage = statusMessage;
	}

}
