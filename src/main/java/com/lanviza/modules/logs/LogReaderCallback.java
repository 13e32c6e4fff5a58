package com.lanviza.modules.logs;

/* Contract skeleton: its area fills the bodies. */
public interface LogReaderCallback {

    void onLogEvent(long timestamp, String priority, String tag, String message);

    void onLogReaderFailed();
}
