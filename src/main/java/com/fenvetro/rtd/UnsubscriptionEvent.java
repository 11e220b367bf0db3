package com.fenvetro.rtd;

/**
 * Encapsulate incoming RTD unsubscription events data.
 * Implements RtdEvent.
 */
public class UnsubscriptionEvent implements RtdEvent {
	private int server_topic_id;

	public UnsubscriptionEvent(int server_topic_id) {
		this.server_topic_id = server_topic_id;
	}

	@Override
	public int getTopicId() {
		return server_topic_id;
	}

	/**
	 * An unsubscription has no descriptors, so this returns null instead of an empty array;
	 * callers must check for null.
	 */
	@Override
	public String[] getValues() {
		return null;
	}
}
