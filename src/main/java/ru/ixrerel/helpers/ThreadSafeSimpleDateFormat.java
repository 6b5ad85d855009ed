/*
 * Wraps a pattern and locale so that one shared instance can format dates from many threads at
 * once.
 */
package ru.ixrerel.helpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SimpleDateFormat keeps state while formatting, so every thread gets its own copy.
 */
public class ThreadSafeSimpleDateFormat {

    private final ThreadLocal<SimpleDateFormat> format;

    public ThreadSafeSimpleDateFormat(final String pattern, final Locale locale) {
        // initialValue runs lazily, on each thread's first format call. Every thread then reuses
        // its own SimpleDateFormat built from the captured pattern and locale.
        format = new ThreadLocal<SimpleDateFormat>() {
            @Override
            protected SimpleDateFormat initialValue() {
                return new SimpleDateFormat(pattern, locale);
            }
        };
    }

    public String format(Date date) {
        return format.get().format(date);
    }
}
