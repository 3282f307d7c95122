package com.torrenia.englishdost2.customViews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.torrenia.englishdost2.events.CheckCompletedEvent;

import de.greenrobot.event.EventBus;

/**
 * The drawing shared by TickMark and CrossMark: a round stroke in one colour, drawn over half a
 * second as progress goes from 0 to 1, then CheckCompletedEvent is posted.
 */
abstract class CheckMark extends View {

    private static final long DRAW_DURATION = 500;

    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    float progress;

    CheckMark(Context context, AttributeSet attrs, int colorRes) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(getResources().getColor(colorRes));
    }

    /** Shows the score and draws the mark; the loader, when given, sweeps along to sweepAngle. */
    void drawMark(final View mark, TextView scoreCircle, final Loader loader, final float sweepAngle) {
        scoreCircle.setVisibility(View.VISIBLE);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DRAW_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                if (loader != null) {
                    loader.setSweep_angle(sweepAngle * progress);
                }
                mark.invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                EventBus.getDefault().post(new CheckCompletedEvent());
            }
        });
        animator.start();
    }
}
