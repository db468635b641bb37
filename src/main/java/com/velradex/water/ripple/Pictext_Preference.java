/*
 * Preference row that shows an icon and a caption from its public imageResource and text fields,
 * which must be set before the row binds. It never stores a value.
 */
package com.velradex.water.ripple;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class Pictext_Preference extends Preference {
    private TextView label;
    private ImageView icon;

    public int imageResource;
    public String text;

    public Pictext_Preference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Pictext_Preference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Pictext_Preference(Context context) {
        super(context);
    }

    /**
     * Returning false keeps this row from reading or writing any value in the preferences.
     */
    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The bound layout must contain recommend_image and recommend_text, or the calls below
        // throw NullPointerException.
        icon = (ImageView) view.findViewById(R.id.recommend_image);
        label = (TextView) view.findViewById(R.id.recommend_text);


        icon.setImageResource(imageResource);
        label.setText(text);
    }

}
