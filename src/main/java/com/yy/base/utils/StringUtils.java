/*
 * Null-tolerant string checks: two nulls count as equal, and null counts as empty.
 */
package com.yy.base.utils;

public class StringUtils {
    public static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
