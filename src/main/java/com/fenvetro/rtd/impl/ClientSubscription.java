/*
 * Keeps one client's topic subscriptions as two array indexes: client topic id to server topic id,
 * and server topic id to the client topic ids subscribed under it. A set mirrors which server ids
 * currently have at least one client id, so callers can list them without scanning the arrays.
 * insert and remove update all three structures together; ids outside 0 to 199999 are ignored.
 * Server-side arrays are replaced, never changed in place, so an array already returned stays
 * unchanged.
 */
package com.fenvetro.rtd.impl;

import com.fenvetro.rtd.impl.client.ClientTalker;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ClientSubscription {

    private ClientTalker client;
    /**
     * Each instance allocates both tables at full size, 200000 ints and 200000 array references.
     */
    private static final int MAX_CLIENT_TOPIC_ID = 200000;
    private static final int MAX_SERVER_TOPIC_ID = 200000;

    // server -> client subscription
    private int[][] server2client = new int[MAX_SERVER_TOPIC_ID][];
    // inverse client -> server subscription
    private int[] clientToServer = new int[MAX_CLIENT_TOPIC_ID];

    /**
     * Holds exactly the server ids whose client-id array is non-empty.
     */
    private Set<Integer> subscribedServerTopics = new HashSet<Integer>();

    public ClientSubscription(ClientTalker client) {
        this.client = client;
        Arrays.fill(clientToServer, -1);
        // All slots share one empty array; it is safe to share because slots are replaced, not
        // written into.
        Arrays.fill(server2client, new int[0]);
    }

    public ClientTalker getClient() {
        return client;
    }

    private boolean isValidClientId(int clientId) {
        return clientId >= 0 && clientId < clientToServer.length;
    }

    private boolean isValidServerId(int serverId) {
        return serverId >= 0 && serverId < server2client.length;
    }

    public void insert(int serverId, int clientId) {
        if (!isValidClientId(clientId) || !isValidServerId(serverId)) {
            return;
        }
        clientToServer[clientId] = serverId;
        int[] clientIds = server2client[serverId];
        // Grows by one with a copy, e.g. [4] plus client id 7 gives [4, 7].
        int[] new_clientIds = new int[clientIds.length + 1];
        System.arraycopy(clientIds, 0, new_clientIds, 0, clientIds.length);
        new_clientIds[clientIds.length] = clientId;
        server2client[serverId] = new_clientIds;
        // A previous length of 0 means this is the first client id for the server id, so it joins
        // the set.
        if (clientIds.length == 0) {
            subscribedServerTopics.add(serverId);
        }
    }

    public boolean contains(int serverId) {
        return isValidServerId(serverId) && server2client[serverId].length > 0;
    }

    public Collection<Integer> getServerTopics() {
        // Returns the live set, which changes with later insert and remove calls.
        return subscribedServerTopics;
    }

    public Integer remove(int clientId) {
        if (!isValidClientId(clientId)) {
            return null;
        }
        // serverId is read before the slot is reset so it can be returned and its array shrunk.
        int serverId = clientToServer[clientId];
        clientToServer[clientId] = -1;
        if (serverId != -1) {
            int[] clientIds = server2client[serverId];
            // The array shrinks by exactly one; if clientId appears twice only the first copy is
            // dropped, because after it j lags behind i.
            int[] new_clientIds = new  int[clientIds.length - 1];
            // Example: removing 8 from [3, 8]: i=0 copies 3 and j becomes 1; at i=1 the id matches
            // and j equals i, so it is skipped, giving [3].
            for (int i = 0, j = 0 ; i < clientIds.length && j < new_clientIds.length ; i++ ) {
                int id = clientIds[i];
                if (id != clientId || j != i) {
                    new_clientIds[j++] = clientIds[i];
                }
            }
            server2client[serverId] = new_clientIds;
            // The last client id is gone, so the server id leaves the set.
            if (new_clientIds.length == 0) {
                subscribedServerTopics.remove(serverId);
            }
            // Returns the server id the client id was mapped to, or null when it had none.
            return serverId;
        }
        return null;
    }

    public int[] getClientTopics(int topic) {
        if (!isValidServerId(topic)) {
            return new int[0];
        }
        // Returns the stored array itself, not a copy.
        return server2client[topic];
    }
}
