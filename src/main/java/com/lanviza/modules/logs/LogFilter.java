package com.lanviza.modules.logs;

import com.lanviza.LogTags;

/**
 * Keeps the SDK's own log lines out of the session.
 */
public class LogFilter {

    /**
     * Priority and message play no part; only lines under the SDK's exact tag are rejected.
     */
    public boolean accept(String priority, String tag, String message) {
        return !LogTags.logTag.equals(tag);
    }
}
