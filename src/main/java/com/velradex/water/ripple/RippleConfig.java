package com.velradex.water.ripple;

class RippleConfig {
    static boolean useCustomImage = false;
    static int rippleSize;
    static int rippleCount;
    static float rippleSpeed;
    static float rippleScale;
    public static String wallpaperDirName = ".Ripple Wallpaper";
    static String backgroundValueKey = "bg_value";
}
