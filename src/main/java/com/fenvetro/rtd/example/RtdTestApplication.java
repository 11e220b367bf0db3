/*
 * Runs a TCP RTD server on port 12000 whose listener prints each subscription with its topic id
 * and values and keeps the set of subscribed ids. Every 200 ms the main loop rebuilds nine sample
 * strings and posts them to the subscribed topics in turn, cycling through the nine. It then logs
 * a timestamp and the topic count if any topic is subscribed.
 */
package com.fenvetro.rtd.example;

import com.fenvetro.rtd.RtdEvent;
import com.fenvetro.rtd.RtdServer;
import com.fenvetro.rtd.SubscriptionEvent;
import com.fenvetro.rtd.UnsubscriptionEvent;
import com.fenvetro.rtd.impl.RtdTcpServer;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RtdTestApplication {

    public static void main(String[] args) {

        // Concurrent set, so the listener can add and remove ids while the main loop iterates it
        // without ConcurrentModificationException.
        final Set<Integer> topics = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());

        RtdServer server = new RtdTcpServer(12000);
        server.start();

        server.addEventListener(new RtdServer.EventListener() {
            public void proceedRtdEvent(RtdEvent event) {
                if (event instanceof SubscriptionEvent) {
                    System.out.print("Subscribed: ");
                    System.out.print(event.getTopicId());
                    System.out.print(" with :");
                    String[] topic = event.getValues();
                    for (int i = 0; i < topic.length; i++) {
                        if (i != 0)
                            System.out.print(",");
                        System.out.print(topic[i]);
                    }
                    System.out.println();
                    topics.add(event.getTopicId());
                    int k = 0;
                    for (int i = 0; i < 1000; i++)
                        k ^= i;

                } else if (event instanceof UnsubscriptionEvent) {
                    // Only ids that are multiples of 1000 are logged, such as 2000 but not 2001,
                    // yet every id is removed.
                    if (event.getTopicId() % 1000 == 0) {
                        System.out.print("Unsubscribed: ");
                        System.out.print(event.getTopicId());
                        System.out.println(); }
                    topics.remove(event.getTopicId());
                }
            }
        });

        // Number of sample values; it is also the length of values and the point where the posting
        // cycle wraps.
        int MODULE = 9;

        String[] values = new String[MODULE];
        for (int i = 0; i < values.length; i++)
            values[i] = "";
        // Uses the default locale, so decimal separators and the NaN and infinity symbols follow
        // the JVM's locale.
        NumberFormat numberFormat = NumberFormat.getInstance();
        while (true) {

            for (int i = 0; i < values.length; i++) {
                String topicValue = null;
                // i stays below MODULE, so i % MODULE equals i and the default branch is not
                // reached.
                switch (i % MODULE) {
                    case 0: topicValue = "\u0420\u045f\u0421\u0402\u0420\u0451\u0420\u0406\u0420\u00b5\u0421\u201a + \u0432\u20ac\u045b\u0432\u20ac\u045b"; break;
                    // Milliseconds mod 100000, divided by 1000, give seconds within a 100-second
                    // window; a time ending in 12345 gives 12.345.
                    case 1: topicValue = numberFormat.format(System.currentTimeMillis() % 100000 / 1000.0); break;
                    case 2: topicValue = numberFormat.format(Double.NaN); break;
                    case 3: topicValue = numberFormat.format(Double.NEGATIVE_INFINITY); break;
                    case 4: topicValue = numberFormat.format(Double.POSITIVE_INFINITY); break;
                    case 5: topicValue = numberFormat.format(System.currentTimeMillis() % 100000 / 1000.0); break;
                    // Produces, for example, 6=42: the slot index and the current milliseconds mod
                    // 100.
                    case 6: topicValue = "" + i + "=" + (System.currentTimeMillis() % 100); break;
                    // Fixed comma strings, posted as text without parsing.
                    case 7: topicValue = "78,1%"; break;
                    case 8: topicValue = "78,5"; break;
                    default: topicValue = ""; break;
                }
                values[i] = topicValue;
            }

            // Topics take values in the set's iteration order and wrap after nine, so with 11
            // topics the last two get slots 0 and 1 again.
            int i = 0;
            for (int topic : topics) {
                server.postUpdate(topic, values[i++]);
                if (i >= MODULE)
                    i = 0;
            }

            long time = System.currentTimeMillis();
            if (topics.size() != 0) {
                System.out.print(time + ":");
                System.out.println(topics.size() + " topics updated.");
            }
            try {
                // An interrupt is swallowed, so the loop keeps its 200 ms pace and ends only with
                // the process.
                Thread.sleep(200);
            } catch (InterruptedException ignore) {}
        }
    }
}
