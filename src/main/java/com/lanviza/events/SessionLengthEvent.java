package com.lanviza.events;

/**
 * Marks a session stopped because it reached its maximum length.
 */
public class SessionLengthEvent extends Event {

    public SessionLengthEvent() {
        // Type 28 with no data; the event carries only its timestamp.
        super(28);
    }
}
