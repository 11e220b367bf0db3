/*
 * Gives each distinct aggregated topic string a server id and tracks which server ids are
 * currently subscribed. Ids come from a counter starting at 1 and are never reused; a string
 * registered again gets its first id back. The subscribed set is kept apart from the lookup table,
 * so removing an id leaves its string mapped.
 */
package com.fenvetro.rtd.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class ServerSubscription {
    private final Map<String,Integer> topicLookupTable = new HashMap<String, Integer>();

    private final Set<Integer> serverSubscription = new HashSet<Integer>();

    /**
     * incrementAndGet on 0 makes the first id 1.
     */
    AtomicInteger last_id = new AtomicInteger(0);

    public synchronized int registerTopic(String aggregatedTopic) {
        Integer serverInt = topicLookupTable.get(aggregatedTopic);
        int serverId;
        // Only a string not seen before advances the counter, so ids stay dense and stable per
        // string.
        if (serverInt == null) {
            serverId = last_id.incrementAndGet();
            topicLookupTable.put(aggregatedTopic, serverId);
        } else {
            serverId = serverInt;
        }
        return serverId;
    }

    public boolean isSubscribed(int serverTopicId) {
        return serverSubscription.contains(serverTopicId);
    }

    public void add(int serverTopicId) {
        serverSubscription.add(serverTopicId);
    }

    public void remove(int serverTopicId) {
        serverSubscription.remove(serverTopicId);
    }
}
