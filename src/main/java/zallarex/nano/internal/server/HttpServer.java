/*
 * Each instance owns one listening socket. startup opens the socket and a cached thread pool, then
 * starts a dedicated thread that accepts connections and hands each socket to a
 * WebAppRequestHandler on a pool thread. shutDown closes the socket, which ends the accept loop,
 * and stops the pool from taking new work. A static field points to the most recently started
 * server and is cleared only when that same server shuts down.
 */
package zallarex.nano.internal.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * Accepts connections on a port and hands each to the web application's request handler on a
 * worker thread. The server last started is the running instance.
 */
public class HttpServer
{
    private static Logger logger = Logger.getLogger(HttpServer.class);
    /**
     * Volatile, so a thread other than the one that called startup or shutDown reads the latest
     * value without taking a lock.
     */
    private static volatile HttpServer runningInstance = null;

    private int port;
    private ServerSocket serverSocket;
    private ExecutorService workers;
    private HttpRequestHandler handler;

    private HttpServer(int port)
    {
        this.port = port;
    }

    public static HttpServer create(int port)
    {
        return new HttpServer(port);
    }

    public static HttpServer getRunningInstance()
    {
        return runningInstance;
    }

    public synchronized void startup() throws IOException
    {
        handler = new WebAppRequestHandler();
        // If the port is in use, this throws before the pool is created and before the running
        // instance is set.
        serverSocket = new ServerSocket(port);
        workers = Executors.newCachedThreadPool();
        runningInstance = this;
        new Thread("HttpServer-" + port) {
            public void run()
            {
                acceptConnections();
            }
        }.start();
        logger.info("HTTP server started on port " + port);
    }

    private void acceptConnections()
    {
        // The loop ends when shutDown closes the socket: accept then throws, this check finds the
        // socket closed, and the error is not logged.
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                workers.execute(new Runnable() {
                    public void run()
                    {
                        // Each connection runs on a pool thread. The cached pool reuses idle
                        // threads and otherwise creates new ones as needed.
                        handler.handleRequest(socket);
                    }
                });
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    logger.error("Failed to accept connection:", e);
                }
            }
        }
    }

    /**
     * Stops accepting; requests already taken, such as the one asking for the shut down, finish.
     */
    public synchronized void shutDown() throws IOException
    {
        // The shared field is cleared only if it still points to this server, so shutting down an
        // older server leaves a newer running one in place.
        if (runningInstance == this) {
            runningInstance = null;
        }
        serverSocket.close();
        // shutdown lets tasks already submitted run to completion and does not interrupt them.
        workers.shutdown();
        logger.info("HTTP server on port " + port + " shut down");
    }
}
