/*
 * Holds the latest value for one client topic id, plus the in_queue flag that updateTopic and the
 * sender thread use to keep the holder in the send queue at most once. Fields are volatile because
 * the updating thread writes them and the sender thread reads them.
 */
package com.fenvetro.rtd.impl.client;

public class TopicHolder {
    public TopicHolder(int topic_id, String value) {
        this.topic_id = topic_id;
        this.value = value;
    }

    private volatile int topic_id;
    /**
     * Public and set directly by ClientTalker, which also uses the accessors.
     */
    public volatile boolean in_queue = false;
    private volatile String value;
    private volatile String cached_topic_id;


    public int getTopic_id() {
        return topic_id;
    }

    public void setTopic_id(int topic_id) {
        this.topic_id = topic_id;
        this.cached_topic_id = null;
    }

    public boolean isIn_queue() {
        return in_queue;
    }

    public void setIn_queue(boolean in_queue) {
        this.in_queue = in_queue;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getTopicIdAsString() {
        // The cached string is built on first use; setTopic_id clears it.
        if (cached_topic_id == null)
            cached_topic_id = Integer.toString(topic_id);
        return cached_topic_id;
    }
}
