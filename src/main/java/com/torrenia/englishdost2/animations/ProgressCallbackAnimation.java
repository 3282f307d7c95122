package com.torrenia.englishdost2.animations;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

import com.torrenia.englishdost2.activities.ActivityBase;

/**
 * Moves a progress bar from one value to another and tells the screen each step, so it can light
 * a star when the score passes a threshold.
 */
public class ProgressCallbackAnimation extends Animation {

    private final ProgressBar progressBar;
    private final float from;
    private final float to;
    private final ActivityBase activity;
    private float current;

    public ProgressCallbackAnimation(ProgressBar progressBar, float from, float to, ActivityBase activity) {
        this.progressBar = progressBar;
        this.from = from;
        this.to = to;
        this.activity = activity;
        this.current = from;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float value = from + (to - from) * interpolatedTime;
        progressBar.setProgress((int) value);
        activity.updateStars(value, current);
        current = value;
    }
}
