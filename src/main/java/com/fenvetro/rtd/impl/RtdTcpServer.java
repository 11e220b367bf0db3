package com.fenvetro.rtd.impl;

import com.fenvetro.logging.Logging;
import com.fenvetro.rtd.NativeApiNotAvailable;
import com.fenvetro.rtd.NativeCallException;
import com.fenvetro.rtd.RtdEvent;
import com.fenvetro.rtd.RtdServer;
import com.fenvetro.rtd.SubscriptionEvent;
import com.fenvetro.rtd.TopicRequestEvent;
import com.fenvetro.rtd.UnsubscriptionEvent;
import com.fenvetro.rtd.impl.client.ClientTalker;
import com.fenvetro.rtd.util.WindowsHelper;
import com.sun.jna.Platform;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Serves RTD clients over TCP, maps each client's topics onto shared server topics, and reports
 * first subscribe and last unsubscribe to listeners.
 */
public class RtdTcpServer extends RtdServer implements AcceptorThread.ClientListener, ClientTalker.ClientEventListener {

    private static final Logging log = Logging.getLogging(RtdTcpServer.class);

    /**
     * Helper class to fire events
     */
    public class ListenerNotifier implements Runnable {
        @Override
        public void run() {
            if (!eventListeners.isEmpty()) {

                // Each pass handles only as many events as were queued at its start, then re-reads
                // the size. This way the loop never chases items added during the pass.
                for (int current_size = event_queue.size() ; current_size != 0 ; current_size = event_queue.size()) {
                    // drain no more than this many of elements to avoid locking the queue indefinitely
                    for (int i = 0; i < current_size; i++) {
                        RtdEvent event = event_queue.poll();
                        if (event == null) {
                            break;
                        }
                        // Each listener gets the event in the order they were added; one that throws
                        // does not keep it from the others.
                        for (EventListener eventListener : eventListeners) {
                            try {
                                eventListener.proceedRtdEvent(event);
                            } catch (Throwable e) {
                                log.warn("Error during RTD event dispatching", e);
                            }
                        }
                    }

                }
            }
        }
    }

    private final List<SocketAddress> socketAddresses;
    private final List<AcceptorThread> listenerThreads;
    private SubscriptionListener subscriptionListener;
    private final List<EventListener> eventListeners = new CopyOnWriteArrayList<EventListener>();
    private final Map<ClientTalker, ClientSubscription> clientSubscriptions = new ConcurrentHashMap<ClientTalker, ClientSubscription>();
    Map<Integer, String> server_topic_values = new HashMap<Integer, String>();
    private ServerSubscription serverSubscription = new ServerSubscription();
    private final DecimalFormat doubleFormatter;
    private final ConcurrentLinkedQueue<RtdEvent> event_queue = new ConcurrentLinkedQueue<RtdEvent>();
    private ScheduledExecutorService eventService;

    /**
     * Creates a server without any socket addresses.
     */
    private RtdTcpServer() {
        DecimalFormatSymbols doubleFormatSymbols = new DecimalFormatSymbols();
        // On Windows the decimal separator comes from the system locale so numbers look right to
        // the client. A native failure or a separator longer than one char keeps the JVM default.
        if (Platform.isWindows()) {
            try {
                String separator = WindowsHelper.getInstance().getLocaleDecimalSeparator();
                if (separator.length() == 1) {
                    doubleFormatSymbols.setDecimalSeparator(separator.charAt(0));
                }
            } catch (NativeCallException ignored) {
            } catch (NativeApiNotAvailable ignored) {}
        }
        log.debug("Using '" + doubleFormatSymbols.getDecimalSeparator() + "' as decimal separator.");
        doubleFormatter = new DecimalFormat();
        doubleFormatter.setDecimalFormatSymbols(doubleFormatSymbols);
        // At most 10 fraction digits, e.g. 1.0/3 formats as 0.3333333333 with a '.' separator.
        doubleFormatter.setMaximumFractionDigits(10);


        socketAddresses = new ArrayList<SocketAddress>();
        listenerThreads = new ArrayList<AcceptorThread>();

    }

    /**
     * Creates a server and prepares it for listening at given {@code localports}. The actual start is
     * done in {@code start()} method.
     *
     * @param localports local loopback socket addresses to listen at in the format <b>port</b>
     */
    public RtdTcpServer(int ... localports) {
        this();
        try {
            for (InetAddress address : InetAddress.getAllByName("localhost")) {
                for (int localport : localports) {
                    socketAddresses.add(new InetSocketAddress(address, localport));
                }
            }
        } catch (UnknownHostException e) {
            log.warn("Unable to resolve any localhost address", e);
        }
    }

    /**
     * Creates a server and prepares it for listening at given {@code socketAddresses}. The actual start is
     * done in {@code start()} method.
     *
     * @param socketAddresses socket addresses to listen at
     */
    public RtdTcpServer(SocketAddress ... socketAddresses) {
        this();
        for (SocketAddress socketAddress : socketAddresses) {
            this.socketAddresses.add(socketAddress);
        }

    }

    /**
     * Starts listener threads itself, does not wait for acceptance
     */
    @Override
    public void start() {
        if (!socketAddresses.isEmpty()) {
            for (SocketAddress socketAddress : socketAddresses) {
                log.info("RtdTcpServer starting at " + socketAddress.toString());
                AcceptorThread listenerThread = new AcceptorThread(socketAddress, this);
                listenerThread.start();
                listenerThreads.add(listenerThread);
            }
            // Events are queued by client threads and delivered from this single thread every 100
            // ms, until shutdown() stops it.
            eventService = Executors.newSingleThreadScheduledExecutor();
            eventService.scheduleWithFixedDelay(new ListenerNotifier(), 100, 100, TimeUnit.MILLISECONDS);

        } else {
            log.error("Can't start RtdTcpServer, no usable addresses found");
        }
    }

    /**
     * Shuts down listener threads and all client connections
     */
    @Override
    public void shutdown() {
        log.info("RtdTcpServer shutdown");
        for (AcceptorThread listenerThread : listenerThreads) {
            listenerThread.shutdown();
        }
        // Clients stay in the map until they detach, so every connected client is shut down here.
        for (ClientTalker client : clientSubscriptions.keySet()) {
            client.shutdown();
        }
        if (eventService != null && !eventService.isShutdown()) {
            // one last pass delivers the events of the clients just shut down
            eventService.execute(new ListenerNotifier());
            eventService.shutdown();
        }
    }

    /**
     * Posts the update (sends to all subscribed clients)
     *
     * @param topic the topic id
     * @param value the new value
     */
    @Override
    public void postUpdate(int topic, int value) {
        postUpdate(topic, Integer.toString(value));
    }

    /**
     * Posts the update (sends to all subscribed clients)
     *
     * @param topic the topic id
     * @param value the new value
     */
    @Override
    public void postUpdate(int topic, long value) {
        postUpdate(topic, Long.toString(value));
    }

    /**
     * Posts the update (sends to all subscribed clients).
     * Values are formatted with at most 10 fraction digits; NaN is sent as "NaN".
     *
     * @param topic the topic id
     * @param value the new value
     */
    @Override
    public void postUpdate(int topic, double value) {
        postUpdate(topic, (Object) value);
    }

    /**
     * Posts the update (sends to all subscribed clients)
     *
     * @param topic the topic id
     * @param value the new value
     */
    @Override
    public void postUpdate(int topic, Object value) {
        if (value instanceof Integer) {
            postUpdate(topic, Integer.toString((Integer) value));
        } else if (value instanceof Long) {
            postUpdate(topic, Long.toString((Long) value));
        } else if (value instanceof Double) {
            Double doubleValue = (Double) value;
            // NaN is sent as the literal "NaN" rather than passed to the formatter.
            if (doubleValue.isNaN()) {
                postUpdate(topic, "NaN");
            } else {
                postUpdate(topic, doubleFormatter.format(value));
            }
        } else if (value instanceof String) {
            postUpdate(topic, (String) value);
        } else {
            // A null value is sent as an empty string.
            postUpdate(topic, value != null ? value.toString() : "");
        }
    }

    /**
     * Posts the update (sends to all subscribed clients)
     *
     * @param topic the topic id
     * @param value the new value
     */
    @Override
    public void postUpdate(int topic, String value) {
        // Each client may subscribe the same server topic under several client ids, so each of
        // them gets the value.
        for (ClientTalker client : clientSubscriptions.keySet()) {
            ClientSubscription subscription = clientSubscriptions.get(client);
            if (subscription != null) {
                int[] clientTopicIds = subscription.getClientTopics(topic);
                for (int clientTopicId : clientTopicIds) {
                    client.updateTopic(clientTopicId, value);
                }
            }
        }
    }

    /**
     * Sets a subscription listener, notified on subscription and unsubscription events
     *
     * @param subscriptionListener the subscription listener
     * @deprecated see {@link #addEventListener(EventListener eventListener)}
     */
    @Override
    @Deprecated
    public void setSubscriptionListener(SubscriptionListener subscriptionListener) {
        this.subscriptionListener = subscriptionListener;
    }

    /**
     * Adds an event listener, notified on subscription and unsubscription events
     * @param eventListener the event listener
     */
    @Override
    public void addEventListener(EventListener eventListener) {
        this.eventListeners.add(eventListener);
    }

    @Override
    public void clientAccepted(Socket s) {
        log.info("RtdTcpServer client accepted :" + s.toString());
        // The ClientTalker is not stored here; it joins clientSubscriptions only when it calls
        // attached().
        new ClientTalker(s, this);
    }

    @Override
    public void attached(ClientTalker client) {
        clientSubscriptions.put(client, new ClientSubscription(client));
    }

    @Override
    public synchronized void subscribed(ClientTalker client, int topic_id, String aggregatedTopic) {
        // Equal topic strings from different clients get the same server id, so their
        // subscriptions are shared.
        int serverTopicId = serverSubscription.registerTopic(aggregatedTopic);

        log.debug(client + " " + aggregatedTopic + " client[" + topic_id + "] -> server[" + serverTopicId + "]");

        ClientSubscription clientSubscription = clientSubscriptions.get(client);
        if (clientSubscription == null) {
            return;
        }
        clientSubscription.insert(serverTopicId, topic_id);

        // Only the first subscription of a server topic raises SubscriptionEvent and subscribe;
        // later ones only queue a TopicRequestEvent.
        if (!serverSubscription.isSubscribed(serverTopicId)) {
            serverSubscription.add(serverTopicId);

            if (!eventListeners.isEmpty()) {
                RtdEvent event = new SubscriptionEvent(serverTopicId, topic_id, aggregatedTopic);
                event_queue.add(event);
            }

            if (subscriptionListener != null) {
                // The deprecated listener gets the topic split on ':' into its parts.
                String[] topicStrings = aggregatedTopic.split(":");
                subscriptionListener.subscribe(serverTopicId, topicStrings);
            }
        } else {
            if (!eventListeners.isEmpty()) {
                RtdEvent event = new TopicRequestEvent(serverTopicId, topic_id, aggregatedTopic);
                event_queue.add(event);
            }
        }
    }

    @Override
    public synchronized void unsubscribed(ClientTalker client, int topic_id) {
        log.debug(client + ": - " + topic_id);
        ClientSubscription clientSubscription = clientSubscriptions.get(client);
        if (clientSubscription == null) {
            return;
        }
        Integer serverTopicId = clientSubscription.remove(topic_id);
        if (serverTopicId == null) {
            return;
        }
        doUnsubscribe(serverTopicId);
    }

    private void doUnsubscribe(int serverId) {
        // The server topic is dropped only when it is subscribed and no client still maps to it.
        boolean unsubscribeServer = serverSubscription.isSubscribed(serverId);
        // keep the server topic while any client still holds it
        if (unsubscribeServer) {
            for (ClientSubscription subscription : clientSubscriptions.values()) {
                if (subscription.contains(serverId)) {
                    unsubscribeServer = false;
                    break;
                }
            }
        }

        if (unsubscribeServer) {
            serverSubscription.remove(serverId);

            if (!eventListeners.isEmpty()) {
                RtdEvent event = new UnsubscriptionEvent(serverId);
                event_queue.add(event);
            }

            if (subscriptionListener != null) {
                subscriptionListener.unsubscribe(serverId);
            }
        }
    }

    @Override
    public synchronized void detached(ClientTalker client) {
        log.debug("Client " + client + " detached");
        // Removing the client first keeps doUnsubscribe from counting its own subscriptions as
        // still held.
        ClientSubscription subscription = clientSubscriptions.remove(client);
        if (subscription != null) {
            // Each server topic the client held is checked against the remaining clients.
            for (Integer serverTopicId : subscription.getServerTopics()) {
                doUnsubscribe(serverTopicId);
            }
        }
    }

}
