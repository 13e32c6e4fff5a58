package com.lanviza;

/**
 * Implemented by the app; receives the answer of LanviZa.getDistributionStatus.
 */
public interface DistributionStatusListener {

    /**
     * Called with the service's answer to one getDistributionStatus request.
     */
    void onResponse(DistributionStatus status);
}
