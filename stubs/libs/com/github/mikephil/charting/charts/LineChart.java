/*
 * Stand-in for the chart library that the app was built with, which no registry here serves:
 * the members ChartsFragment and MyValueFormatter call.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/** Each set as a line through its entries. */
public class LineChart extends Chart<LineData> {

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas, RectF area) {
        paint.setStyle(Paint.Style.STROKE);
        for (LineDataSet set : getData().getDataSets()) {
            Path path = new Path();
            boolean first = true;
            float max = maxValue(set.getAxisDependency());
            for (Entry entry : set.getEntries()) {
                float x = xToPixel(entry.getXIndex(), area);
                float y = yToPixel(entry.getVal(), max, area);
                if (first) path.moveTo(x, y);
                else path.lineTo(x, y);
                first = false;
            }
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth());
            canvas.drawPath(path, paint);
        }
    }
}
