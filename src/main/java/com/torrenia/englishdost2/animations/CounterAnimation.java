package com.torrenia.englishdost2.animations;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

/**
 * Counts a percentage shown in a text view up from one value to another.
 */
public class CounterAnimation extends Animation {

    private final TextView textView;
    private final int from;
    private final int to;

    public CounterAnimation(TextView textView, int from, int to) {
        this.textView = textView;
        this.from = from;
        this.to = to;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        textView.setText((from + (int) ((to - from) * interpolatedTime)) + "%");
    }
}
