/*
 * Stand-in for the AChartEngine charting library, which no registry here serves: only the members
 * that the app calls, written for this project.
 */
package org.achartengine.model;

import java.util.ArrayList;

/**
 * A titled series of (x, y) points, kept in the order they were added.
 */
public class XYSeries {
    private String mTitle;
    private ArrayList<double[]> mPoints = new ArrayList<>();

    public XYSeries(String title) {
        mTitle = title;
    }

    public void add(double x, double y) {
        mPoints.add(new double[]{x, y});
    }

    public String getTitle() {
        return mTitle;
    }

    public int getItemCount() {
        return mPoints.size();
    }

    public double getX(int index) {
        return mPoints.get(index)[0];
    }

    public double getY(int index) {
        return mPoints.get(index)[1];
    }
}
