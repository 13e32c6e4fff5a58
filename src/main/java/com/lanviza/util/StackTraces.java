package com.lanviza.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTraces {

    /**
     * The throwable's stack trace, causes included, as printStackTrace writes it.
     */
    public static String format(Throwable throwable) {
        StringWriter out = new StringWriter();
        // A PrintWriter built on a StringWriter adds no buffer, so the text can be read without a
        // flush.
        throwable.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
