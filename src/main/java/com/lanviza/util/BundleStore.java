package com.lanviza.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands values that do not fit in an Intent (a Bitmap, an ApiClient, the options' callback) to an
 * activity: put returns an id that goes in the Intent, and the activity gets the values by it.
 */
public class BundleStore {

    private static final BundleStore instance = new BundleStore();

    private final Map<Integer, Map> bundles = new HashMap<>();
    /**
     * Ids start at 1 and are never reused. An entry stays until remove is called with its id, so
     * the activity should remove it once it has read the values.
     */
    private int lastId = 0;

    public static BundleStore getInstance() {
        return instance;
    }

    public synchronized int put(Map values) {
        lastId++;
        bundles.put(lastId, values);
        return lastId;
    }

    /**
     * Gives null for an id that was never put or has already been removed.
     */
    public synchronized Map get(int id) {
        return bundles.get(id);
    }

    public synchronized void remove(int id) {
        bundles.remove(id);
    }
}
