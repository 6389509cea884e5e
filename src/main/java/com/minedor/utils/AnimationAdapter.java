package com.minedor.utils;

/**
 * Empty Animation.AnimationListener under the name ImagePreviewView uses: override only the callbacks you need.
 */
public class AnimationAdapter extends SimpleAnimationListener {
}
