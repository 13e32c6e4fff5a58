package com.lanviza.modules.logs;

/* Contract skeleton: its area fills the bodies. */
public class LogFilter {

    public boolean accept(String priority, String tag, String message) {
        return true;
    }
}
