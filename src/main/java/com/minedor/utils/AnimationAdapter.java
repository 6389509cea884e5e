package com.minedor.utils;

import android.view.animation.Animation;

/**
 * Empty Animation.AnimationListener: override only the callbacks you need.
 */
public class AnimationAdapter implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
