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
 * A red cross drawn one stroke after the other. start() shows the sentence score, draws the cross
 * and posts CheckCompletedEvent once it is drawn.
 */
public class CrossMark extends View {

    private static final long DRAW_DURATION = 500;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress;

    public CrossMark(Context context) {
        this(context, null);
    }

    public CrossMark(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(getResources().getColor(R.color.wrongTick));
    }

    public void start(final View cross, TextView scoreCircle) {
        scoreCircle.setVisibility(View.VISIBLE);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DRAW_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                cross.invalidate();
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
        // First half of the drawing: top-left to bottom-right; second half: top-right to bottom-left.
        float first = Math.min(progress * 2, 1f);
        canvas.drawLine(0.3f * w, 0.3f * h, 0.3f * w + 0.4f * w * first, 0.3f * h + 0.4f * h * first, paint);
        if (progress > 0.5f) {
            float second = (progress - 0.5f) * 2;
            canvas.drawLine(0.7f * w, 0.3f * h, 0.7f * w - 0.4f * w * second, 0.3f * h + 0.4f * h * second, paint);
        }
    }
}
