/*
 * Collects the text fields and file streams of one request. The LinkedHashMaps keep insertion
 * order, which is the order ApiClient writes the parts in.
 */
package com.lanviza.network.http;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fields and file parts of one request to the LanviZa service. Null values are left out.
 */
public class FormData {

    private final Map<String, String> fields = new LinkedHashMap<>();
    private final Map<String, InputStream> files = new LinkedHashMap<>();

    public FormData() {
    }

    public FormData(Map map) {
        for (Object key : map.keySet()) {
            Object value = map.get(key);
            add(String.valueOf(key), value == null ? null : String.valueOf(value));
        }
    }

    public void add(String key, String value) {
        if (value != null) {
            // Adding a key again replaces its value but keeps its first position; a null value
            // leaves an earlier value in place.
            fields.put(key, value);
        }
    }

    public void addFile(String name, InputStream stream) {
        files.put(name, stream);
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public Map<String, InputStream> getFiles() {
        return files;
    }
}
