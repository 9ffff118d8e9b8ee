/*
 * Stand-in for the chart library that the app was built with, which no registry here serves:
 * the members ChartsFragment and MyValueFormatter call.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet extends DataSet<Entry> {
    private float lineWidth = 1f;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    /** Lines are drawn straight, without circles, here. */
    public void setDrawCubic(boolean drawCubic) {
    }

    public void setCubicIntensity(float intensity) {
    }

    public void setDrawCircles(boolean drawCircles) {
    }
}
