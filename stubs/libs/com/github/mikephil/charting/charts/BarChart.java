/*
 * Stand-in for the chart library that the app was built with, which no registry here serves:
 * the members ChartsFragment and MyValueFormatter call.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/** Each entry as a bar, grouped by x index, with the group space between groups. */
public class BarChart extends Chart<BarData> {

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas, RectF area) {
        BarData data = getData();
        int sets = Math.max(1, data.getDataSets().size());
        int groups = Math.max(1, data.getXValCount());
        float group = area.width() / groups;
        float bar = group / (sets + data.getGroupSpace() / 100f);
        float gap = (group - bar * sets) / 2;
        paint.setStyle(Paint.Style.FILL);
        for (int s = 0; s < data.getDataSets().size(); s++) {
            BarDataSet set = data.getDataSets().get(s);
            paint.setColor(set.getColor());
            float max = maxValue(set.getAxisDependency());
            for (BarEntry entry : set.getEntries()) {
                float left = area.left + entry.getXIndex() * group + gap + s * bar;
                canvas.drawRect(left, yToPixel(entry.getVal(), max, area), left + bar, area.bottom, paint);
            }
        }
    }
}
