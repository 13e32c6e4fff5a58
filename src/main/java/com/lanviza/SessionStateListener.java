package com.lanviza;

/**
 * This class can be used to receive updates on the Session state, including auto updates.
 * Override only the methods that you need.
 */
public class SessionStateListener {

    /**
     * The current session has started
     *
     * @param sessionUrl
     *          The unique URL of the current session.
     *          You can also access the session URL using LanviZa.getSessionUrl()
     */
    public void onSessionStarted(String sessionUrl) {
    }

    /**
     * The current session has failed to start
     */
    public void onSessionFailed() {
    }

    /**
     * The maximum LanviZa session length has been reached
     *
     * @param maxLength
     *          The maximum session length
     */
    public void onSessionLengthReached(float maxLength) {
    }

    /**
     * The current session has been stopped
     */
    public void onSessionStopped() {
    }

    /**
     * A new auto-update is available.
     *
     * @param message
     *          The message accompanying the auto-update
     */
    public void onAutoUpdateAvailable(String message) {
    }

    /**
     * The auto-update has started downloading
     */
    public void onAutoUpdateDownloadStarted() {
    }

    /**
     * The user has dismissed the auto-update
     */
    public void onAutoUpdateDismissed() {
    }

    /**
     * The auto-update has downloaded successfully
     */
    public void onAutoUpdateDownloadCompleted() {
    }

    /**
     * The auto-update has failed to download
     */
    public void onAutoUpdateDownloadFailed() {
    }

    /**
     * There is no new auto-update available
     */
    public void onNoAutoUpdateAvailable() {
    }

}
