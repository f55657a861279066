/*
 * Adds nothing to Volley's NetworkImageView: the three constructors hand their arguments straight
 * to the matching super constructors, which layout inflation needs to create the view from XML
 * with or without attributes and a style.
 */
package com.pelvarel.utils;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A network image view for layouts (the side cards of the car front page).
 */
public class RoboNetworkImageView extends NetworkImageView {

    public RoboNetworkImageView(Context context) {
        super(context);
    }

    public RoboNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoboNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
