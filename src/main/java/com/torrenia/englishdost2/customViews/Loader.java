package com.torrenia.englishdost2.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring around the user's avatar. Its arc is drawn from the top through sweep_angle degrees
 * (negative sweeps run anticlockwise); the stroke colour is set from a colour resource.
 */
public class Loader extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float sweepAngle;

    public Loader(Context context) {
        this(context, null);
    }

    public Loader(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public void setStroke_color(int colorResId) {
        paint.setColor(getResources().getColor(colorResId));
        invalidate();
    }

    public void setSweep_angle(float sweepAngle) {
        this.sweepAngle = sweepAngle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = paint.getStrokeWidth() / 2;
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(oval, -90, sweepAngle, false, paint);
    }
}
