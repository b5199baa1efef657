/*
 * Custom view that draws a circular progress ring: a faint full-circle track with a solid arc over
 * it whose length follows a percentage. Each setter stores its value and calls invalidate() so
 * that onDraw repaints with it.
 */
package com.jalderex.bts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public class ArcView extends View
{
    private double mProgressPercentage;
    private int mColor;

    public ArcView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setProgressPercentage(double progressPercentage)
    {
        mProgressPercentage = progressPercentage;
        invalidate();
    }

    public void setColor(int color)
    {
        mColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // setup paintbrushes and formatting
        Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(mColor);
        Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.STROKE);
        // Keeps the RGB bits and sets alpha to 0x40, e.g. 0xFF3366CC becomes 0x403366CC.
        int trackColor = (mColor & 0x00ffffff) | 0x40000000; // same colour at quarter opacity
        trackPaint.setColor(trackColor);
        int dpSize = 5;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Converts 5dp to pixels for this screen's density, so the ring's thickness does not
        // depend on pixel density.
        float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpSize, dm);
        progressPaint.setStrokeWidth(strokeWidth);
        trackPaint.setStrokeWidth(strokeWidth);

        // draw the arcs
        float padding = strokeWidth / 2f;
        // Insetting by half the stroke keeps the whole stroke width inside the canvas edges.
        RectF oval = new RectF(padding, padding, canvas.getWidth() - padding, canvas.getHeight() - padding);
        canvas.drawArc(oval, 90f, 360f, false, trackPaint);
        // Both arcs start at 90 degrees, which on Android is the bottom of the oval, and sweep
        // clockwise; e.g. 25 percent sweeps 90 degrees.
        canvas.drawArc(oval, 90f, (float)(360.0 * (mProgressPercentage / 100.0)), false, progressPaint);
    }
}
