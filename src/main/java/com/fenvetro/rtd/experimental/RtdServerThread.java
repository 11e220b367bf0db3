/*
 * Accepts TCP connections on one socket address in its own thread and passes each accepted socket
 * to a ClientListener, or closes it when no listener is set. run binds a ServerSocket, loops on
 * accept with a 500 ms timeout so the running flag is rechecked, and closes the socket when the
 * loop ends. shutdown, called from another thread, clears the flag and closes the socket so a
 * pending accept fails at once. If binding fails, run logs a warning and returns without accepting
 * anything.
 */
package com.fenvetro.rtd.experimental;

import com.fenvetro.logging.Logging;
import com.fenvetro.rtd.impl.client.ClientTalker;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class RtdServerThread extends Thread implements ClientTalker.ClientEventListener {

    private static final Logging log = Logging.getLogging(RtdServerThread.class);

    private ServerSocket ss;
    private SocketAddress socketAddress;
    private ClientListener listener;
    /**
     * volatile so the write made by shutdown on another thread is seen by the accept loop.
     */
    private volatile boolean running = true;

    public RtdServerThread(SocketAddress socketAddress, ClientListener listener) {
        this.socketAddress = socketAddress;
        this.listener = listener;
    }

    public interface ClientListener {
        void clientAccepted(Socket client);
    }

    @Override
    public void run() {
        try {
            ss = new ServerSocket();
            // A bind failure leaves ss null and running false, so the timeout step and the loop
            // are skipped.
            ss.bind(socketAddress);
        } catch (IOException e) {
            log.warn("Stopping, can't create socket at " + socketAddress.toString());
            ss = null;
            running = false;
        }

        try {
            if (ss != null) {
                // accept then returns every 500 ms with SocketTimeoutException, letting the loop
                // notice running turned false; if this fails, accept blocks until a connection
                // arrives or the socket is closed.
                ss.setSoTimeout(500);
            }
        } catch (SocketException e) {
            log.warn("Can't set socket options, continuing");
        }

        while (running && ss != null) {
            try {
                Socket s = ss.accept();
                if (listener != null) {
                    // Runs on this thread, so a slow listener delays the next accept; the listener
                    // takes over the socket.
                    listener.clientAccepted(s);
                } else {
                    s.close();
                }
            } catch (SocketTimeoutException e) {
                // A timeout is the normal idle case, so it is only logged at debug level.
                log.debug(e.getMessage());
            } catch (IOException e) {
                log.warn(e.getMessage());
            }
        }
        if (ss != null && !ss.isClosed()) {
            try {
                ss.close();
            } catch (IOException ignore) {
            }
        }
    }

    public void shutdown() {
        // The flag is cleared before closing, so when the close makes accept throw, the loop sees
        // false and exits.
        this.running = false;
        if (ss != null) {
            try {
                ss.close();
            } catch (IOException ignore) {}
        }
    }

    @Override
    public void attached(ClientTalker client) {
    }

    @Override
    public void subscribed(ClientTalker client, int topic_id, String topic) {
    }

    @Override
    public void unsubscribed(ClientTalker client, int topic_id) {
    }

    @Override
    public void detached(ClientTalker client) {
    }
}
