/*
 * Holds one promoted app entry: name, links, cached icon path, version.
 */
package com.velradex.water.ripple.exitpage;

class AdItem {
    String iconUrl;
    String link;
    String appName;
    String localUrl;
    int version = 0;
    String packageName;
}
