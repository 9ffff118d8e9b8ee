/*
 * Stand-in for the chart library that the app was built with, which no registry here serves:
 * the members ChartsFragment and MyValueFormatter call.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> {
    public BarDataSet(List<BarEntry> entries, String label) {
        super(entries, label);
    }
}
