package com.torrenia.englishdost2.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.torrenia.englishdost2.R;

/**
 * A green tick drawn stroke by stroke. start() shows the sentence score, draws the tick while the
 * loader ring sweeps round, and posts CheckCompletedEvent once the tick is drawn.
 */
public class TickMark extends CheckMark {

    public TickMark(Context context) {
        this(context, null);
    }

    public TickMark(Context context, AttributeSet attrs) {
        super(context, attrs, R.color.greenMain);
    }

    public void start(final View tick, TextView scoreCircle, final Loader loader, final float sweepAngle) {
        drawMark(tick, scoreCircle, loader, sweepAngle);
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
