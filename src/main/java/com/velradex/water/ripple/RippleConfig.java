/*
 * Static settings shared across the wallpaper: custom-image flag, surface size and scale factors,
 * storage folder name and a preference key.
 */
package com.velradex.water.ripple;

class RippleConfig {
    static boolean useCustomImage = false;
    static int surfaceWidth;
    static int surfaceHeight;
    static float widthFactor;
    static float heightFactor;
    public static String wallpaperDirName = ".Ripple Wallpaper";
    static String backgroundValueKey = "bg_value";
}
