/*
 * ClientSubscription maps a server topic to the client ids that hold it. insert takes the topic
 * and an id, and remove takes the id and returns its topic. ServerSubscription hands out topic ids
 * by topic name.
 */
package com.fenvetro.rtd.impl;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SubscriptionTest {

    @Test
    public void clientSubscriptionMapsClientIdsToServerTopics() {
        ClientSubscription subscription = new ClientSubscription(null);
        // The test expects -1 and 200000 to be ignored in either position; the later isEmpty check
        // also covers insert(200000, 1).
        subscription.insert(1, -1);
        subscription.insert(1, 200000);
        subscription.insert(200000, 1);
        assertFalse(subscription.contains(1));
        assertNull(subscription.remove(200000));

        // one server topic under two client ids
        subscription.insert(3, 10);
        subscription.insert(3, 11);
        assertArrayEquals(new int[]{10, 11}, subscription.getClientTopics(3));
        assertEquals(Integer.valueOf(3), subscription.remove(10));
        assertArrayEquals(new int[]{11}, subscription.getClientTopics(3));
        subscription.remove(11);
        assertFalse(subscription.contains(3));
        assertTrue(subscription.getServerTopics().isEmpty());

        // a client id held twice and removed once
        subscription.insert(4, 7);
        subscription.insert(4, 8);
        subscription.insert(4, 7);
        subscription.remove(7);
        assertArrayEquals(new int[]{8, 7}, subscription.getClientTopics(4));
    }

    @Test
    public void serverSubscriptionGivesStableIds() {
        // Ids start at 1, and equal text gets the same id even from a distinct String object. add
        // and remove only toggle isSubscribed and free no id, so GOOG gets 3.
        ServerSubscription subscription = new ServerSubscription();
        assertEquals(1, subscription.registerTopic("IBM:LAST"));
        assertEquals(2, subscription.registerTopic("MSFT:LAST"));
        assertEquals(1, subscription.registerTopic(new String("IBM:LAST")));
        subscription.add(2);
        assertTrue(subscription.isSubscribed(2));
        subscription.remove(2);
        assertFalse(subscription.isSubscribed(2));
        assertEquals(3, subscription.registerTopic("GOOG:LAST"));
    }

    @Test
    public void serverSubscriptionGivesOneIdToATopicRegisteredByTwoThreads() throws Exception {
        final ServerSubscription subscription = new ServerSubscription();
        // Both threads register the same 20000 names at once and must get identical ids. If no id
        // was skipped or handed out twice, the next new name gets 20001.
        final int[][] ids = new int[2][20000];
        Thread[] threads = new Thread[2];
        for (int t = 0; t < 2; t++) {
            final int[] own = ids[t];
            threads[t] = new Thread(() -> {
                for (int i = 0; i < own.length; i++) {
                    own[i] = subscription.registerTopic("T" + i);
                }
            });
        }
        for (Thread thread : threads) {
            thread.start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertArrayEquals(ids[0], ids[1]);
        assertEquals(20001, subscription.registerTopic("last"));
    }
}
