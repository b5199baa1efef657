/*
 * Stand-in for the AChartEngine charting library, which no registry here serves: only the members
 * that the app calls, written for this project.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
    private ArrayList<XYSeries> mSeries = new ArrayList<>();

    public void addSeries(XYSeries series) {
        mSeries.add(series);
    }

    public List<XYSeries> getSeries() {
        return mSeries;
    }
}
