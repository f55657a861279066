/*
 * A TextView subclass with no added behavior; its three constructors pass straight to TextView's
 * so layouts can inflate it with or without attributes and a default style.
 */
package com.pelvarel.ux;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's text view, used in layouts by its class name.
 */
public class StitcherTextView extends TextView {

    public StitcherTextView(Context context) {
        super(context);
    }

    public StitcherTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StitcherTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
