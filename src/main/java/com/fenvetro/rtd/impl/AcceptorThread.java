/*
 * Runs one accept loop per socket address on its own named thread, giving each accepted socket to
 * a ClientListener or closing it when the listener is null. run binds, sets a 500 ms accept
 * timeout, loops until running turns false, then closes the socket if it is still open. shutdown
 * is meant to be called from another thread: it clears the flag and closes the socket so the loop
 * ends. A bind failure is logged and ends the thread.
 */
package com.fenvetro.rtd.impl;

import com.fenvetro.logging.Logging;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 *  A thread listening for incoming client connections
 */
public class AcceptorThread extends Thread {

    private static final Logging log = Logging.getLogging(AcceptorThread.class);

    public interface ClientListener {
        void clientAccepted(Socket s);
    }

    private ServerSocket ss;
    private SocketAddress socketAddress;
    private ClientListener listener;
    /**
     * volatile so the loop on this thread sees the value written by shutdown.
     */
    private volatile boolean running = true;

    public AcceptorThread(SocketAddress socketAddress, ClientListener listener) {
        this.socketAddress = socketAddress;
        this.listener = listener;
        setName(socketAddress.toString() + "-rtd-listener");
    }

    @Override
    public void run() {
        try {
            ss = new ServerSocket();
            ss.bind(socketAddress);
        } catch (IOException e) {
            log.warn("Stopping, can't create socket at " + socketAddress.toString());
            ss = null;
            running = false;
        }

        try {
            if (ss != null) {
                // The timeout lets accept return periodically so running is rechecked even without
                // new connections.
                ss.setSoTimeout(500);
            }
        } catch (SocketException e) {
            log.warn("Can't set socket options, continuing");
        }

        while (running && ss != null) {
            try {
                Socket s = ss.accept();
                if (listener != null) {
                    // Called on this acceptor thread; the listener owns the socket from here on.
                    listener.clientAccepted(s);
                } else {
                    s.close();
                }
            } catch (SocketTimeoutException ignore) {
            } catch (IOException e) {
                // Also reached when shutdown closes ss during accept; running is already false
                // then, so the loop ends.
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
        // Cleared before closing so the failing accept is followed by a loop exit, not another
        // accept.
        this.running = false;
        if (ss != null) {
            try {
                ss.close();
            } catch (IOException ignore) {}
        }
    }
}
