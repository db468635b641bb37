/*
 * Mutable holder pairing a path string with an integer count, read and written only through its
 * getters and setters.
 */
package com.velradex.water.ripple.model;

public class ItemData {

    private String path;
    private int count;


    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
