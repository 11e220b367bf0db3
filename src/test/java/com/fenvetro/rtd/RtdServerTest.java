/*
 * Exercises the TCP RTD server over loopback, end to end. Each test opens raw sockets that write
 * protocol lines such as "hello" or "+5:IBM:LAST". The server's events arrive through a listener
 * in the shared events queue, where nextEvent reads them in order. The test then calls postUpdate
 * with the server topic id from the event and reads "clientId=value" lines back from the socket.
 * startServer runs before each test and stopServer after it, closing every socket that connect
 * opened.
 */
package com.fenvetro.rtd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RtdServerTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private int port;
    private RtdServer server;
    private final BlockingQueue<RtdEvent> events = new LinkedBlockingQueue<RtdEvent>();
    private final List<Client> clients = new ArrayList<Client>();

    @Before
    public void startServer() throws IOException {
        // Binding to port 0 makes the OS pick a free port; the probe is closed at once so that the
        // server can bind that same port.
        ServerSocket probe = new ServerSocket(0, 1, LOOPBACK);
        port = probe.getLocalPort();
        probe.close();
        server = RtdServer.createTcpServer(new InetSocketAddress(LOOPBACK, port));
        // Every event lands in this queue in the order the listener receives it, and the tests
        // rely on that order.
        server.addEventListener(events::add);
        server.start();
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
        for (Client client : clients) {
            client.socket.close();
        }
    }

    @Test
    public void subscribeUpdateUnsubscribe() throws Exception {
        // A client subscribes under its own id, 5 here, while the server gives the topic IBM:LAST
        // its own topic id in the SubscriptionEvent. Updates come back keyed by the client's id,
        // as in "5=12.5".
        Client client = connect("hello 1.1", "+5:IBM:LAST");
        assertEquals("RTD SERVER", client.line());
        RtdEvent subscription = nextEvent(SubscriptionEvent.class);
        assertArrayEquals(new String[]{"IBM", "LAST"}, subscription.getValues());
        server.postUpdate(subscription.getTopicId(), "12.5");
        assertEquals("5=12.5", client.update());

        // After "-5", the update posted to the old topic is not delivered, so the next update line
        // read is MSFT's "6=2".
        client.send("-5", "+6:MSFT:LAST");
        assertEquals(subscription.getTopicId(), nextEvent(UnsubscriptionEvent.class).getTopicId());
        int other = nextEvent(SubscriptionEvent.class).getTopicId();
        server.postUpdate(subscription.getTopicId(), "1");
        server.postUpdate(other, "2");
        assertEquals("6=2", client.update());
    }

    @Test
    public void clientsShareTopics() throws Exception {
        // A second client asking for the same values gets the existing topic through a
        // TopicRequestEvent rather than a new subscription. One postUpdate then reaches both
        // clients, each under its own id.
        Client first = connect("hello", "+1:IBM:LAST");
        int topic = nextEvent(SubscriptionEvent.class).getTopicId();
        Client second = connect("hello", "+7:IBM:LAST");
        assertEquals(topic, nextEvent(TopicRequestEvent.class).getTopicId());
        server.postUpdate(topic, "3");
        assertEquals("1=3", first.update());
        assertEquals("7=3", second.update());

        // IBM stays subscribed while the first client holds it: the next event is MSFT's.
        second.send("-7", "+8:MSFT:LAST");
        assertArrayEquals(new String[]{"MSFT", "LAST"}, nextEvent(SubscriptionEvent.class).getValues());

        // A client that just disconnects is noticed when an update to it fails.
        first.socket.close();
        // Posts again every 50 ms, for about 5 seconds at most, because the closed socket shows up
        // only once a write to it fails.
        RtdEvent event = null;
        for (int i = 0; i < 100 && event == null; i++) {
            server.postUpdate(topic, "4");
            event = events.poll(50, TimeUnit.MILLISECONDS);
        }
        // Only the first client still held IBM, because the second dropped it at "-7", so losing
        // that client releases the topic.
        assertTrue(event instanceof UnsubscriptionEvent);
        assertEquals(topic, event.getTopicId());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void deprecatedSubscriptionListener() throws Exception {
        final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
        // The deprecated listener is told the server topic id and the parameters, recorded for
        // example as "+<topic>[IBM, LAST]", and on "-2" just the id.
        server.setSubscriptionListener(new RtdServer.SubscriptionListener() {
            @Override
            public void subscribe(int index, String... parameters) {
                calls.add("+" + index + Arrays.asList(parameters));
            }

            @Override
            public void unsubscribe(int index) {
                calls.add("-" + index);
            }
        });
        connect("hello", "+2:IBM:LAST", "-2");
        int topic = nextEvent(SubscriptionEvent.class).getTopicId();
        assertEquals("+" + topic + "[IBM, LAST]", calls.poll(5, TimeUnit.SECONDS));
        assertEquals("-" + topic, calls.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void everyListenerGetsEveryEvent() throws Exception {
        BlockingQueue<RtdEvent> others = new LinkedBlockingQueue<RtdEvent>();
        // The listener that throws must not stop the queue listeners that come after it. Client
        // ids 1 and 2 share one topic, so the expected sequence is a subscription, a topic request
        // and then an unsubscription.
        server.addEventListener(event -> {
            throw new IllegalStateException("listener failure");
        });
        server.addEventListener(others::add);
        connect("hello", "+1:IBM:LAST", "+2:IBM:LAST", "-1", "-2");
        for (Class<?> type : Arrays.asList(SubscriptionEvent.class, TopicRequestEvent.class, UnsubscriptionEvent.class)) {
            assertTrue(type.isInstance(events.poll(5, TimeUnit.SECONDS)));
            assertTrue(type.isInstance(others.poll(5, TimeUnit.SECONDS)));
        }
    }

    @Test
    public void postUpdateForms() throws Exception {
        Client client = connect("hello", "+5:IBM:LAST");
        int topic = nextEvent(SubscriptionEvent.class).getTopicId();
        // An int and a long are written in full, with 1L << 40 giving 1099511627776. A double is
        // written with ten decimals, so 1/3 becomes 0.3333333333. The (Object) casts choose the
        // Object overload: NaN is sent as "NaN" and null as an empty value.
        server.postUpdate(topic, 42);
        assertEquals("5=42", client.update());
        server.postUpdate(topic, 1L << 40);
        assertEquals("5=1099511627776", client.update());
        server.postUpdate(topic, 1.0 / 3);
        assertEquals("5=0.3333333333", client.update());
        server.postUpdate(topic, (Object) Double.NaN);
        assertEquals("5=NaN", client.update());
        server.postUpdate(topic, (Object) null);
        assertEquals("5=", client.update());
    }

    @Test
    public void protocolRules() throws Exception {
        // The empty line and the bare "-" are ignored, since the later subscription still works.
        // "hello 1.1" is answered with "RTD SERVER" followed by an empty heartbeat line.
        Client client = connect("hello 1.1", "", "-", "+5:IBM:LAST");
        assertEquals("RTD SERVER", client.line());
        assertEquals("heartbeat", "", client.line());
        int topic = nextEvent(SubscriptionEvent.class).getTopicId();
        server.postUpdate(topic, "1");
        assertEquals("5=1", client.update());

        // An unknown command such as "x", or a non-numeric client id, makes the server close the
        // connection, and that releases the client's topics.
        Client unknown = connect("hello", "+3:A:B", "x");
        int unknownTopic = nextEvent(SubscriptionEvent.class).getTopicId();
        unknown.assertClosedByServer();
        assertEquals(unknownTopic, nextEvent(UnsubscriptionEvent.class).getTopicId());

        connect("hello", "+x:A:B").assertClosedByServer();

        // a client that leaves before its hello is detached at once
        Client silent = connect("+4:C:D");
        int silentTopic = nextEvent(SubscriptionEvent.class).getTopicId();
        // No update has to fail here, unlike in clientsShareTopics, because the unsubscription
        // follows the close directly.
        silent.socket.close();
        assertEquals(silentTopic, nextEvent(UnsubscriptionEvent.class).getTopicId());
    }

    @Test
    public void shutdownEndsTheServersThreads() throws Exception {
        // Threads already running, including those of the setUp server, are in this snapshot, so
        // only threads started by the second server are checked for ending within 5 seconds.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        RtdServer other = RtdServer.createTcpServer(new InetSocketAddress(LOOPBACK, 0));
        other.start();
        other.shutdown();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && !thread.isDaemon()) {
                thread.join(5000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }

    private RtdEvent nextEvent(Class<? extends RtdEvent> type) throws InterruptedException {
        // When the poll times out, event is null, so isInstance fails and the message shows "got
        // null".
        RtdEvent event = events.poll(5, TimeUnit.SECONDS);
        assertTrue("expected " + type.getSimpleName() + ", got " + event, type.isInstance(event));
        return event;
    }

    private Client connect(String... lines) throws Exception {
        Client client = new Client(port);
        // The client is registered before anything is sent, so stopServer closes its socket even
        // if sending throws.
        clients.add(client);
        client.send(lines);
        return client;
    }

    private static class Client {
        final Socket socket;
        final BufferedReader in;
        final Writer out;

        Client(int port) throws Exception {
            long deadline = System.currentTimeMillis() + 5000;
            Socket connected = null;
            // Retries a refused connect every 20 ms for about 5 seconds, in case the server is not
            // listening yet.
            while (connected == null) {
                try {
                    connected = new Socket(LOOPBACK, port);
                } catch (ConnectException e) {
                    if (System.currentTimeMillis() > deadline) {
                        throw e;
                    }
                    Thread.sleep(20);
                }
            }
            socket = connected;
            // The read timeout makes a missing line fail the test with SocketTimeoutException
            // instead of blocking it forever.
            socket.setSoTimeout(5000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
        }

        void send(String... lines) throws IOException {
            for (String line : lines) {
                out.write(line + "\n");
            }
            out.flush();
        }

        String line() throws IOException {
            return in.readLine();
        }

        /** The next line that is not a heartbeat. */
        String update() throws IOException {
            String line = in.readLine();
            while (line != null && line.isEmpty()) {
                line = in.readLine();
            }
            // Returns null once the server has closed the stream.
            return line;
        }

        void assertClosedByServer() throws IOException {
            try {
                String line = update();
                assertNull("expected the connection closed, got " + line, line);
            } catch (SocketTimeoutException e) {
                throw e;
            } catch (IOException reset) {
                // closed by the server
            }
        }
    }
}
