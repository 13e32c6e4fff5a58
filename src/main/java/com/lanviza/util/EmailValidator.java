/*
 * Holds a loose email check and a comma joiner for lists.
 */
package com.lanviza.util;

import android.text.TextUtils;

import java.util.List;
import java.util.regex.Pattern;

public class EmailValidator {

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    public static boolean isValid(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    /**
     * Joins the items with "," and no spaces.
     */
    public static String join(List items) {
        return TextUtils.join(",", items);
    }
}
