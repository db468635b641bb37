package com.google.android.gms.common.a;

import android.support.v4.util.SimpleArrayMap;

public class d {

    private final long timeoutMillis;
    private final int maxSize;
    private final SimpleArrayMap<String, Long> entries;

    /**
     * Creates a new instance with default settings.
     */
    public d() {
        this.timeoutMillis = 60000;
        this.maxSize = 10;
        // entries is built from maxSize, so maxSize must be assigned first; the default
        // timeoutMillis of 60000 ms is one minute.
        this.entries = new SimpleArrayMap<String, Long>(maxSize);
    }

    /**
     * Creates a new instance with the given settings.
     *
     * @param maxSize the size setting
     * @param timeoutMillis the time setting, in milliseconds
     */
    public d(int maxSize, long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        this.maxSize = maxSize;
        this.entries = new SimpleArrayMap<String, Long>();
    }

}
