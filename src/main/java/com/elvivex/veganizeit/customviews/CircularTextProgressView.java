package com.elvivex.veganizeit.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A value against a target: a ring filled by value/target (full at or above the target) with the
 * value, rounded, written in its middle.
 */
public class CircularTextProgressView extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();

    private double target;
    private double value;

    public CircularTextProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(6 * density);
        trackPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(6 * density);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.rgb(0x4C, 0xAF, 0x50));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(14 * density);
    }

    /**
     * Shows value against target. A target of 0 or less leaves the ring empty.
     */
    public void setValues(double target, double value) {
        this.target = target;
        this.value = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = progressPaint.getStrokeWidth();
        float left = getPaddingLeft() + stroke / 2f;
        float top = getPaddingTop() + stroke / 2f;
        float right = getWidth() - getPaddingRight() - stroke / 2f;
        float bottom = getHeight() - getPaddingBottom() - stroke / 2f;
        float radius = Math.min(right - left, bottom - top) / 2f;
        if (radius <= 0f) {
            return;
        }
        float centerX = (left + right) / 2f;
        float centerY = (top + bottom) / 2f;
        box.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        canvas.drawArc(box, 0f, 360f, false, trackPaint);
        if (target > 0.0) {
            float sweep = (float) (360.0 * Math.min(Math.max(value / target, 0.0), 1.0));
            canvas.drawArc(box, -90f, sweep, false, progressPaint);
        }

        float baseline = centerY - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(String.valueOf(Math.round(value)), centerX, baseline, textPaint);
    }
}
