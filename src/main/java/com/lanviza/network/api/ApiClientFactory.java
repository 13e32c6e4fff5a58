package com.lanviza.network.api;

/**
 * Makes the ApiClient for a service address; SessionController.setEndpointFactory can replace it.
 */
public class ApiClientFactory {

    /**
     * Every call makes a new client, and all clients share one request thread.
     */
    public ApiClient create(String url) {
        return new ApiClient(url);
    }
}
