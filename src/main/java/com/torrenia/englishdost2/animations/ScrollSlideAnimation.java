package com.torrenia.englishdost2.animations;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ScrollView;

/**
 * Slides the answer callout up into place from marginStart pixels below its place, while the
 * conversation scrolls up by the distance given to prepareScroll so its last line stays visible
 * above the callout. The callout keeps the screen width as it moves.
 */
public class ScrollSlideAnimation extends Animation {

    private final ScrollView scrollView;
    private final View callout;
    private final int screenWidth;
    private int marginStart;
    private int startY;
    private int distance;

    public ScrollSlideAnimation(ScrollView scrollView, View callout, int screenWidth) {
        this.scrollView = scrollView;
        this.callout = callout;
        this.screenWidth = screenWidth;
    }

    public void setMarginStart(int marginStart) {
        this.marginStart = marginStart;
    }

    public void prepareScroll(int distance) {
        this.startY = scrollView.getScrollY();
        this.distance = distance;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) callout.getLayoutParams();
        params.width = screenWidth;
        params.leftMargin = 0;
        params.rightMargin = 0;
        params.bottomMargin = -(int) (marginStart * (1 - interpolatedTime));
        callout.setLayoutParams(params);
        scrollView.scrollTo(0, startY + (int) (distance * interpolatedTime));
    }
}
