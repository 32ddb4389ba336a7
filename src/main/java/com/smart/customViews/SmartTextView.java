/*
 * Replaces whatever typeface the XML or theme set with one of two app-wide fonts held by
 * SmartApplication, choosing the bold one when the inflated typeface is bold.
 */
package com.smart.customViews;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.smart.framework.SmartApplication;

/**
 * A TextView in the app's font, its bold face when the text style is bold.
 */
public class SmartTextView extends AppCompatTextView {

    public SmartTextView(Context context) {
        super(context);
        applyFont();
    }

    public SmartTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public SmartTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont();
    }

    private void applyFont() {
        // Runs after the super constructor, so a textStyle from the attributes is already applied.
        // A null typeface gets the regular font, and a later setTypeface call overrides this
        // choice.
        if (getTypeface() != null && getTypeface().isBold()) {
            setTypeface(SmartApplication.REF_SMART_APPLICATION.BOLDFONT);
        } else {
            setTypeface(SmartApplication.REF_SMART_APPLICATION.FONT);
        }
    }
}
