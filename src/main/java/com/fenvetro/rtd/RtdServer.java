package com.fenvetro.rtd;

import com.fenvetro.rtd.impl.RtdTcpServer;

import java.net.SocketAddress;

/**
 * The standalone Excel RTD server.
 */
public abstract class RtdServer {

    /**
     * Starts connector to accept connections.
     */
    public abstract void start();

    /**
     * Sets {@link SubscriptionListener} to be used.
     *
     * @param subscriptionListener subscription listener.
     */
    @Deprecated
    public abstract void setSubscriptionListener(SubscriptionListener subscriptionListener);

    /**
     * Unlike the subscription listener, event listeners are added, not replaced.
     */
    public abstract void addEventListener(EventListener eventListener);

    /**
     * Sends update events.
     *
     * @param topicId index given in the {@link SubscriptionListener#subscribe} method.
     * @param data value to give.
     */
    public abstract void postUpdate(int topicId, int data);

    /**
     * Same as the other postUpdate overloads but for long values.
     */
    public abstract void postUpdate(int topicId, long data);
    
    /**
     * Sends update events.
     *
     * @param topicId index given in the {@link SubscriptionListener#subscribe} method.
     * @param data value to give.
     */
    public abstract void postUpdate(int topicId, double data);

    /**
     * Sends update events.
     *
     * @param topicId index given in the {@link SubscriptionListener#subscribe} method.
     * @param data value to give.
     */
    public abstract void postUpdate(int topicId, String data);

    /**
     * Overload for any other value; how it is encoded is up to the implementation.
     */
    public abstract void postUpdate(int topicId, Object data);

    public abstract void shutdown();

    /**
     * Each port or address given becomes a listening endpoint of the TCP server.
     */
    public static RtdServer createTcpServer(int... listenPorts) {
        return new RtdTcpServer(listenPorts);        
    }

    public static RtdServer createTcpServer(SocketAddress... addrs) {
        return new RtdTcpServer(addrs);
    }

    public static interface SubscriptionListener {

        /**
         * Deliver requested subscription to listener.
         *
         * @param index is index assigned to subscription. It is later
         * given in the {@link RtdServer#postUpdate} method.
         * @param parameters subscription parameters.
         */
        void subscribe(int index, String... parameters);

        /**
         * Deliver removed subscription symbol index.
         *
         * @param index RTD topic index to discard value.
         */
        void unsubscribe(int index);
    }

    /**
     * Receives every RTD event delivered to the server.
     */
    public interface EventListener {
        void proceedRtdEvent(RtdEvent rtdEvent);
    }

}
