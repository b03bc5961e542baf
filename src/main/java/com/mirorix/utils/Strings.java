/*
 * True for null or zero-length strings; whitespace-only text counts as not empty.
 */
package com.mirorix.utils;

public class Strings {

    public static boolean isStringEmptyOrNull(String s) {
        return s == null || s.isEmpty();
    }
}
