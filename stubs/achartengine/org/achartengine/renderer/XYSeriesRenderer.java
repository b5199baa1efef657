/*
 * Stand-in for the AChartEngine charting library, which no registry here serves: only the members
 * that the app calls, written for this project.
 */
package org.achartengine.renderer;

import android.graphics.Color;

/**
 * How one series is drawn: its line colour and width.
 */
public class XYSeriesRenderer {
    private int mColor = Color.BLUE;
    private float mLineWidth = 1;

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
    }
}
