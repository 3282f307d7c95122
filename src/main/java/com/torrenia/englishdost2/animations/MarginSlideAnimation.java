package com.torrenia.englishdost2.animations;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ScrollView;

/**
 * Slides the answer callout out: it moves one screen width to the right and marginTravel pixels
 * down through its margins, while the conversation scrolls back down by the same travel.
 */
public class MarginSlideAnimation extends Animation {

    private final ScrollView scrollView;
    private final View callout;
    private final int screenWidth;
    private int marginTravel;
    private int startY;

    public MarginSlideAnimation(ScrollView scrollView, View callout, int screenWidth) {
        this.scrollView = scrollView;
        this.callout = callout;
        this.screenWidth = screenWidth;
    }

    public void setMarginTravel(int marginTravel) {
        this.marginTravel = marginTravel;
        this.startY = scrollView.getScrollY();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) callout.getLayoutParams();
        params.width = screenWidth;
        params.leftMargin = (int) (screenWidth * interpolatedTime);
        params.rightMargin = -(int) (screenWidth * interpolatedTime);
        params.bottomMargin = -(int) (marginTravel * interpolatedTime);
        callout.setLayoutParams(params);
        scrollView.scrollTo(0, startY - (int) (marginTravel * interpolatedTime));
    }
}
