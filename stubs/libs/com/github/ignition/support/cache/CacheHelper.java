// Stand-in for part of the ignition library (not served by any registry): cache file names.
package com.github.ignition.support.cache;

public class CacheHelper {

    /** A file name made of the URL's letters and digits, safe on every file system. */
    public static String getFileNameFromUrl(String url) {
        return url.replaceAll("[^A-Za-z0-9]", "_");
    }
}
