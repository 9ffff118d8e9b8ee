/*
 * Stand-in for the chart library that the app was built with, which no registry here serves:
 * the members ChartsFragment and MyValueFormatter call.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/** The x values and the data sets of a chart. */
public class ChartData<T extends DataSet<? extends Entry>> {
    private final List<String> xVals;
    private final List<T> dataSets;

    public ChartData() {
        this(new ArrayList<String>(), new ArrayList<T>());
    }

    public ChartData(List<String> xVals, List<T> dataSets) {
        this.xVals = xVals;
        this.dataSets = dataSets;
    }

    public List<T> getDataSets() {
        return dataSets;
    }

    public T getDataSetByIndex(int index) {
        return index >= 0 && index < dataSets.size() ? dataSets.get(index) : null;
    }

    public void addXValue(String xVal) {
        xVals.add(xVal);
    }

    public int getXValCount() {
        return xVals.size();
    }

    @SuppressWarnings("unchecked")
    public void addEntry(Entry entry, int dataSetIndex) {
        DataSet<Entry> set = (DataSet<Entry>) getDataSetByIndex(dataSetIndex);
        if (set != null) set.addEntry(entry);
    }

    /** Values are not written on the chart here. */
    public void setDrawValues(boolean drawValues) {
    }
}
