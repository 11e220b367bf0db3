/*
 * Receives topic subscribe requests with descriptors and unsubscribe requests by topic id.
 */
package com.fenvetro.rtd;

interface SubscriptionListener {
	void subscribe(int topic_id, String... descriptors);

	void unsubscribe(int topic_id);
}
