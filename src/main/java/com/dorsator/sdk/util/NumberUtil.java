package com.dorsator.sdk.util;

public class NumberUtil {

    /**
     * Parses the string, or returns fallback when it is null or not a number.
     */
    public static int parseInt(String value, int fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
