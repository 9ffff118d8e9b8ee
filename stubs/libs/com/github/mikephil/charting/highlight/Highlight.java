/*
 * Stand-in for the chart library that the app was built with, which no registry here serves:
 * the members ChartsFragment and MyValueFormatter call.
 */
package com.github.mikephil.charting.highlight;

/** A highlighted value; the charts here highlight nothing. */
public class Highlight {
}
