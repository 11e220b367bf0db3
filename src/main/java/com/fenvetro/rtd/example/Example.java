/*
 * Runs a real-time-data server on TCP port 12000 and keeps a set of topic ids, adding an id on
 * each subscription event and dropping it on each unsubscription event. Once a second it posts a
 * random double in [0, 1) to every topic still in the set.
 */
package com.fenvetro.rtd.example;

import com.fenvetro.rtd.RtdEvent;
import com.fenvetro.rtd.RtdServer;
import com.fenvetro.rtd.SubscriptionEvent;
import com.fenvetro.rtd.UnsubscriptionEvent;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Example {

    public static void main(String[] args) {
        // A set over ConcurrentHashMap lets the listener change it while the loop below iterates
        // it, because its weakly consistent iterators never throw ConcurrentModificationException.
        final Set<Integer> topics = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());

        RtdServer server = RtdServer.createTcpServer(12000);
        server.start();

        server.addEventListener(new RtdServer.EventListener() {
            @Override
            public void proceedRtdEvent(RtdEvent event) {
                if (event instanceof SubscriptionEvent)
                    topics.add(event.getTopicId());
                else if (event instanceof UnsubscriptionEvent)
                    topics.remove(event.getTopicId());
            }
        });

        try {
            while (true) {
                for (int topic : topics)
                    server.postUpdate(topic, Math.random());
                try {
                    // An interrupt is swallowed, so the loop goes on at the same one-second pace.
                    Thread.sleep(1000);
                } catch (InterruptedException ignore) {}
            }
        } finally {
            server.shutdown();
        }
    }
}
