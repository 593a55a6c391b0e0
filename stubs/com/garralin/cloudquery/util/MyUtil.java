package com.garralin.cloudquery.util;

/**
 * Stand-in for the maker's MyUtil (not served by any registry): only the member this project calls.
 */
public class MyUtil {

    public static boolean isNotEmpty(String str) {
        return str != null && !str.isEmpty();
    }
}
