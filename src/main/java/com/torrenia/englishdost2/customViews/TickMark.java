package com.torrenia.englishdost2.customViews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.torrenia.englishdost2.R;
import com.torrenia.englishdost2.events.CheckCompletedEvent;

import de.greenrobot.event.EventBus;

/**
 * A green tick drawn stroke by stroke. start() shows the sentence score, draws the tick while the
 * loader ring sweeps round, and posts CheckCompletedEvent once the tick is drawn.
 */
public class TickMark extends View {

    private static final long DRAW_DURATION = 500;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress;

    public TickMark(Context context) {
        this(context, null);
    }

    public TickMark(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(getResources().getColor(R.color.greenMain));
    }

    public void start(final View tick, TextView scoreCircle, final Loader loader, final float sweepAngle) {
        scoreCircle.setVisibility(View.VISIBLE);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DRAW_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                loader.setSweep_angle(sweepAngle * progress);
                tick.invalidate();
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

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // Short stroke down to the bottom point (first 40 % of the drawing), then the long stroke up.
        float first = Math.min(progress / 0.4f, 1f);
        canvas.drawLine(0.25f * w, 0.5f * h, 0.25f * w + 0.17f * w * first, 0.5f * h + 0.2f * h * first, paint);
        if (progress > 0.4f) {
            float second = (progress - 0.4f) / 0.6f;
            canvas.drawLine(0.42f * w, 0.7f * h, 0.42f * w + 0.35f * w * second, 0.7f * h - 0.4f * h * second, paint);
        }
    }
}
