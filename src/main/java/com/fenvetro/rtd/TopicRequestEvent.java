/*
 * Holds one incoming topic request: getTopicId reports the server topic id, the client id stays
 * package-visible, and getValues splits the colon-separated topic.
 */
package com.fenvetro.rtd;

/**
 * Encapsulate incoming RTD events data.
 * Implements RtdEvent.
 */
public class TopicRequestEvent implements RtdEvent {
	private int server_topic_id;
	private int client_topic_id;
	private String topic;

	public TopicRequestEvent(int server_topic_id, int client_topic_id, String topic) {
		this.server_topic_id = server_topic_id;
		this.client_topic_id = client_topic_id;
		this.topic = topic;
	}

	@Override
	public int getTopicId() {
		return server_topic_id;
	}

	int getClientTopicId() {
		return client_topic_id;
	}

	@Override
	public String[] getValues() {
		// A null topic makes split throw NullPointerException; "x:y" yields {"x","y"}.
		return topic.split(":");
	}

	/**
	 * Both ids can be reassigned by package code after construction.
	 */
	void setServerTopicId(int server_topic_id) {
		this.server_topic_id = server_topic_id;
	}

	void setClientTopicId(int client_topic_id) {
		this.client_topic_id = client_topic_id;
	}
}
