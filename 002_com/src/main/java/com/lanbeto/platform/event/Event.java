package com.lanbeto.platform.event;

/**
 * Represents an event. This class contains the set of data for an event.
 */
public class Event {
    /**
     * Plain data holder with public, unchecked fields, so any field may be unset.
     */
    public int timestamp;
    public String originator;
    public String languageId;
    public String source;
    public String tranId;
    public long sequenceNumber;
    public int eventId;
    public Disposition disposition;
    public Severity severity;
    public String topicName;
    public String[] parameters;
    public int aggregationCount;
}
