/*
 * Starts an RtdServerThread on a free loopback port, with a listener that queues each accepted
 * socket. It connects a client and checks that the accepted socket's remote port equals the
 * client's local port, showing that it is the same connection. It then requires the thread to end
 * within 5 seconds of shutdown.
 */
package com.fenvetro.rtd.experimental;

import org.junit.Test;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class RtdServerThreadTest {

    @Test
    public void handsAcceptedSocketsToItsListenerUntilShutdown() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        ServerSocket probe = new ServerSocket(0, 1, loopback);
        int port = probe.getLocalPort();
        probe.close();
        final BlockingQueue<Socket> accepted = new LinkedBlockingQueue<Socket>();
        RtdServerThread thread = new RtdServerThread(new InetSocketAddress(loopback, port), accepted::add);
        thread.start();

        Socket client = null;
        // Allows up to 251 connect attempts 20 ms apart, about 5 seconds, while the thread starts
        // listening.
        for (int i = 0; client == null; i++) {
            try {
                client = new Socket(loopback, port);
            } catch (ConnectException e) {
                if (i == 250) {
                    throw e;
                }
                Thread.sleep(20);
            }
        }
        Socket socket = accepted.poll(5, TimeUnit.SECONDS);
        assertEquals(client.getLocalPort(), socket.getPort());
        socket.close();
        client.close();

        thread.shutdown();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}
