package com.lanviza;

/**
 * The distribution state of an app as the LanviZa service reports it.
 */
public interface DistributionStatus {

    /**
     * Whether distribution is enabled for this app, as the service reports it.
     */
    boolean isEnabled();

    boolean isAutoUpdateAvailable();

    String getAutoUpdateDownloadUrl();
}
