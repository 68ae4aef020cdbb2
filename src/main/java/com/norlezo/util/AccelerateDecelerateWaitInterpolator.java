package com.norlezo.util;

import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Runs the accelerate-decelerate curve over the first half of the input and holds at the end for the rest.
 */
public class AccelerateDecelerateWaitInterpolator extends AccelerateDecelerateInterpolator {

    @Override
    public float getInterpolation(float input) {
        // Input above 0.5 returns 1. Below that, input is doubled, so for example 0.25 maps to
        // super(0.5).
        return (input > 0.5f)
                ? 1
                : super.getInterpolation(2 * input);
    }

}
