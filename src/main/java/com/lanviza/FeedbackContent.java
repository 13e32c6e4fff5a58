/*
 * Holds one submitted feedback entry as its text, email and timestamp, set by the constructor and
 * afterwards only read through the getters.
 */
package com.lanviza;

/**
 * Simple model to hold feedback from form
 */
public class FeedbackContent {

    private String text;
    private String email;
    private float timestamp;

    public FeedbackContent(String text, String email, float timestamp) {
        this.text = text;
        this.email = email;
        this.timestamp = timestamp;
    }

    public String getText() {
        return text;
    }

    public String getEmail() {
        return email;
    }

    public float getTimestamp() {
        return timestamp;
    }
}
