/*
 * Carries one RTD update: a topic id and its values.
 */
package com.fenvetro.rtd;

public interface RtdEvent {
    public int getTopicId();
    public String[] getValues();
}
