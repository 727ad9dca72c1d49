/*
 * Each instance inflated from a layout loads the asset font with Typeface.createFromAsset and
 * makes it its typeface.
 */
package com.jaldenix.quickmemo.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView drawn in the font kept in assets/fonts/textawesome.ttf.
 */
public class TextAwesome extends TextView {

    public TextAwesome(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The font file is read again for each view; nothing here caches it.
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/textawesome.ttf"));
    }
}
