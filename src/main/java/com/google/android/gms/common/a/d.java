package com.google.android.gms.common.a;

import android.support.v4.util.SimpleArrayMap;

public class d {

    private final long a;
    private final int b;
    private final SimpleArrayMap<String, Long> c;

    /**
     * Creates a new instance with default settings.
     */
    public d() {
        this.a = 60000;
        this.b = 10;
        // c is built from b, so b must be assigned first; the default a of 60000 ms is one minute.
        this.c = new SimpleArrayMap<String, Long>(b);
    }

    /**
     * Creates a new instance with the given settings.
     *
     * @param maxSize the size setting
     * @param timeoutMillis the time setting, in milliseconds
     */
    public d(int maxSize, long timeoutMillis) {
        this.a = timeoutMillis;
        this.b = maxSize;
        this.c = new SimpleArrayMap<String, Long>();
    }

}
