package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Helps keeping track of events.
 */
public final class EventCounter {

    /** singleton instance. */
    private static EventCounter instance;

    /** event counts, by event id. */
    private final Hashtable counts;
    
    /** Whether events are counted. */
    private boolean enabled = true;

    /**
     * Creates a new counter. 
     */
    private EventCounter() {
        counts = new Hashtable();
    }
    
    /**
     * Returns the singleton instance.
     * @return counter object
     */
    public static final synchronized EventCounter getInstance() {
        if (instance == null) {
            instance = new EventCounter();
        }
        return instance;
    }
    
    /**
     * Increment event count.
     * @param eventName name of event
     */
    public final void increment(String eventName) {
        synchronized (this) {
            if (!this.enabled) {
                return;
            }
            Integer count = (Integer) counts.get(eventName);
            int c = count == null ? 0 : count.intValue();
            ++c;
            counts.put(eventName, new Integer(c));
        }
    }
    
    /**
     * Same as {@link #increment(String)}.
     * @param eventName name of event
     */
    public final void count(String eventName) {
        increment(eventName);
    }

    public final String toString() {
        StringBuffer b = new StringBuffer();
        for (Enumeration k = counts.keys(); k.hasMoreElements(); ) {
            String key = (String) k.nextElement();
            b.append(key).append("=").append(counts.get(key)).append(";");
        }
        return b.toString();
    }

}
