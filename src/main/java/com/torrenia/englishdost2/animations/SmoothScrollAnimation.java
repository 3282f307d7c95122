package com.torrenia.englishdost2.animations;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ScrollView;

/**
 * Scrolls a ScrollView smoothly by the distance given to prepareScroll, from where it stands
 * when the animation starts.
 */
public class SmoothScrollAnimation extends Animation {

    private final ScrollView scrollView;
    private int startY;
    private int distance;

    public SmoothScrollAnimation(ScrollView scrollView) {
        this.scrollView = scrollView;
    }

    public void prepareScroll(int distance) {
        this.startY = scrollView.getScrollY();
        this.distance = distance;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        scrollView.scrollTo(0, startY + (int) (distance * interpolatedTime));
    }
}
