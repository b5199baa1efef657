/*
 * Stand-in for the AChartEngine charting library, which no registry here serves: only the members
 * that the app calls, written for this project.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Draws a line chart: each series as a line (with a dot at each point) in its renderer's colour,
 * x scaled to the series' range and y to the renderer's axis limits, the axes with their end
 * labels and titles, and a legend of series titles above the plot.
 */
public class GraphicalView extends View {
    private XYMultipleSeriesDataset mDataset;
    private XYMultipleSeriesRenderer mRenderer;

    /**
     * AChartEngine's GraphicalView is built from a chart object. This stub instead takes the
     * dataset and renderer directly.
     */
    public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        mDataset = dataset;
        mRenderer = renderer;
    }

    /**
     * There is no touch handling here, whereas AChartEngine's view pans and zooms on touch.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        XYMultipleSeriesRenderer renderer = mRenderer;
        int[] margins = renderer.getMargins();
        float left = margins[1];
        float top = margins[0];
        float right = getWidth() - margins[3];
        float bottom = getHeight() - margins[2];

        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        for (XYSeries series : mDataset.getSeries()) {
            for (int i = 0; i < series.getItemCount(); i++) {
                minX = Math.min(minX, series.getX(i));
                maxX = Math.max(maxX, series.getX(i));
            }
        }
        if (minX > maxX) {
            minX = 0;
        }
        if (maxX <= minX) {
            maxX = minX + 1;
        }
        double minY = renderer.getYAxisMin();
        double maxY = Math.max(renderer.getYAxisMax(), minY + 1);

        canvas.drawColor(renderer.getMarginsColor());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(renderer.getAxesColor());
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);

        float labelSize = renderer.getLabelsTextSize();
        paint.setTextSize(labelSize);
        paint.setColor(renderer.getYLabelsColor());
        paint.setTextAlign(renderer.getYLabelsAlign());
        float yLabelX = left - renderer.getYLabelsPadding();
        // Only the two ends of each axis are labelled. AChartEngine spreads several tick labels
        // along each axis.
        canvas.drawText(format(minY), yLabelX, bottom, paint);
        canvas.drawText(format(maxY), yLabelX, top + labelSize, paint);
        paint.setColor(renderer.getXLabelsColor());
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(format(minX), left, bottom + labelSize, paint);
        canvas.drawText(format(maxX), right, bottom + labelSize, paint);

        float titleSize = renderer.getAxisTitleTextSize();
        paint.setTextSize(titleSize);
        paint.setColor(renderer.getLabelsColor());
        canvas.drawText(renderer.getXTitle(), (left + right) / 2, bottom + labelSize + titleSize, paint);
        canvas.save();
        canvas.rotate(-90, titleSize, (top + bottom) / 2);
        canvas.drawText(renderer.getYTitle(), titleSize, (top + bottom) / 2, paint);
        canvas.restore();

        paint.setTextSize(renderer.getLegendTextSize());
        paint.setTextAlign(Paint.Align.LEFT);
        float legendX = left;
        for (int s = 0; s < mDataset.getSeries().size(); s++) {
            XYSeries series = mDataset.getSeries().get(s);
            XYSeriesRenderer seriesRenderer = renderer.getSeriesRenderers().get(s);
            paint.setColor(seriesRenderer.getColor());
            paint.setStrokeWidth(seriesRenderer.getLineWidth());

            Path path = new Path();
            for (int i = 0; i < series.getItemCount(); i++) {
                float x = (float) (left + (series.getX(i) - minX) / (maxX - minX) * (right - left));
                float y = (float) (bottom - (series.getY(i) - minY) / (maxY - minY) * (bottom - top));
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
                canvas.drawCircle(x, y, 2 * seriesRenderer.getLineWidth(), paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);

            canvas.drawText(series.getTitle(), legendX, top - renderer.getLegendTextSize() / 2, paint);
            legendX += paint.measureText(series.getTitle()) + renderer.getLegendTextSize();
        }
    }

    private static String format(double value) {
        return value == Math.rint(value) ? Long.toString((long) value) : String.format("%.1f", value);
    }
}
