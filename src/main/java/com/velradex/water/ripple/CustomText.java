/*
 * TextView whose every constructor applies the class-wide typeface when one is set, and always
 * sets the text color from the White color resource.
 */
package com.velradex.water.ripple;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomText extends TextView {

    /**
     * Shared by every instance; while it is null, each view keeps its default typeface.
     */
    protected static Typeface typeface;

    public CustomText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyStyle();
    }

    public CustomText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle();
    }

    public CustomText(Context context) {
        super(context);
        applyStyle();
    }

    private void applyStyle() {
        
        if (typeface != null) {
            this.setTypeface(typeface);
            
        }
        this.setTextColor(this.getResources().getColor(R.color.White));
    }

}
