package com.lanviza;

/**
 * Contains log tags
 */
public class LogTags {

    /**
     * Log tag to use in logs
     */
    public static String logTag = "TESTFAIRYSDK";

    /**
     * SDK label
     */
    public static String sdkLabel = "SDK-TEST";

    /**
     * build id
     */
    public final static String buildId = "20190211-016ccca";

    /**
     * Fixed at class load as "LanviZa-Agent-" plus buildId.
     */
    public final static String agentName = "LanviZa-Agent-" + buildId;

    /**
     * SDK version
     */
    public final static String sdkVersion = "1.9.3";
}
