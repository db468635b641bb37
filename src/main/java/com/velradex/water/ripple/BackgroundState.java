/*
 * Process-wide static state: the chosen built-in background index and a cached bitmap.
 */
package com.velradex.water.ripple;

import android.graphics.Bitmap;

class BackgroundState {

    static int backgroundIndex = 0;
    static Bitmap cachedBitmap;
}
