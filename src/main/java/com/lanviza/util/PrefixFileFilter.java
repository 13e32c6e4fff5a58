package com.lanviza.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files whose name starts with the given prefix.
 */
public class PrefixFileFilter implements FilenameFilter {

    private final String prefix;

    public PrefixFileFilter(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public boolean accept(File dir, String name) {
        // The test is case-sensitive and looks only at the name, never at the directory.
        return name.startsWith(prefix);
    }
}
