package com.torrenia.englishdost2.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.torrenia.englishdost2.R;

/**
 * A red cross drawn one stroke after the other. start() shows the sentence score, draws the cross
 * and posts CheckCompletedEvent once it is drawn.
 */
public class CrossMark extends CheckMark {

    public CrossMark(Context context) {
        this(context, null);
    }

    public CrossMark(Context context, AttributeSet attrs) {
        super(context, attrs, R.color.wrongTick);
    }

    public void start(final View cross, TextView scoreCircle) {
        drawMark(cross, scoreCircle, null, 0);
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
