/*
 * Stand-in for the chart library that the app was built with, which no registry here serves:
 * the members ChartsFragment and MyValueFormatter call.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/**
 * Draws its data sets plainly: each set scaled to its axis, limit lines, the axes' top values and a
 * legend of the sets' colours and labels.
 */
public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {
    private T data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private float visibleXRange;
    private float lowestVisibleX;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        this.data = data;
        lowestVisibleX = 0;
        invalidate();
    }

    public T getData() {
        return data;
    }

    public void clear() {
        data = null;
        invalidate();
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    /** The description, selection, touch and zoom are not drawn or handled here. */
    public void setDescription(String description) {
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
    }

    /**
     * Ignored here, so no grid background is drawn; the library fills the plot area with one when
     * this is enabled.
     */
    public void setDrawGridBackground(boolean enabled) {
    }

    public void setHighlightEnabled(boolean enabled) {
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    /** Shows at most maxXRange x indexes at once. */
    public void setVisibleXRange(float minXRange, float maxXRange) {
        // minXRange is ignored here, while the library also limits zooming so that at least
        // minXRange indexes stay in view.
        visibleXRange = maxXRange;
    }

    /** Makes xIndex the leftmost x index shown. */
    public void moveViewToX(float xIndex) {
        lowestVisibleX = Math.max(0, xIndex);
        invalidate();
    }

    protected float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    /** The x indexes across the plot, from the leftmost shown. */
    protected float xSpan() {
        float count = Math.max(1, data.getXValCount() - 1);
        return visibleXRange > 0 ? Math.min(visibleXRange, count) : count;
    }

    protected float xToPixel(float xIndex, RectF area) {
        return area.left + (xIndex - lowestVisibleX) / xSpan() * area.width();
    }

    protected float maxValue(YAxis.AxisDependency dependency) {
        float max = 0;
        for (DataSet<? extends Entry> set : data.getDataSets()) {
            if (set.getAxisDependency() != dependency) continue;
            for (Entry entry : set.getEntries()) max = Math.max(max, entry.getVal());
        }
        return max > 0 ? max : 1;
    }

    /** max: the maxValue of the value's axis, taken once per set. */
    protected float yToPixel(float value, float max, RectF area) {
        // Here the axis always runs from zero at the bottom to max at the top, whatever
        // setStartAtZero says, with no space above the top value; the library can start the axis
        // at the data's minimum instead.
        return area.bottom - value / max * area.height();
    }

    protected abstract void drawData(Canvas canvas, RectF area);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data this draws nothing, while the library draws a no-data text in the view.
        if (data == null) return;
        float textSize = sp(legend.getTextSize());
        float margin = sp(4);
        RectF area = new RectF(margin, textSize + margin, getWidth() - margin, getHeight() - drawLegend(null, 0) - 2 * margin);
        if (area.width() <= 0 || area.height() <= 0) return;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        for (LimitLine line : xAxis.getLimitLines()) {
            paint.setColor(line.getLineColor());
            float x = xToPixel(line.getLimit(), area);
            if (x >= area.left && x <= area.right) canvas.drawLine(x, area.top, x, area.bottom, paint);
        }
        paint.setColor(Color.GRAY);
        canvas.drawLine(area.left, area.bottom, area.right, area.bottom, paint);
        canvas.save();
        canvas.clipRect(area);
        drawData(canvas, area);
        canvas.restore();
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize * 0.8f);
        paint.setColor(Color.DKGRAY);
        if (axisLeft.isEnabled())
            canvas.drawText(axisLeft.format(maxValue(YAxis.AxisDependency.LEFT)), area.left, area.top - margin / 2, paint);
        if (axisRight.isEnabled()) {
            String top = axisRight.format(maxValue(YAxis.AxisDependency.RIGHT));
            canvas.drawText(top, area.right - paint.measureText(top), area.top - margin / 2, paint);
        }
        drawLegend(canvas, area.bottom + margin);
    }

    /** Lays the legend out from top, wrapping its rows if asked; draws it on canvas if given. Returns its height. */
    private float drawLegend(Canvas canvas, float top) {
        float margin = sp(4);
        float form = sp(legend.getFormSize());
        float line = sp(legend.getTextSize()) + margin;
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(sp(legend.getTextSize()));
        float x = margin;
        float y = top + line - margin;
        for (DataSet<? extends Entry> set : data.getDataSets()) {
            float width = form + margin + paint.measureText(set.getLabel());
            if (legend.isWordWrapEnabled() && x > margin && x + width > getWidth() - margin) {
                x = margin;
                y += line;
            }
            if (canvas != null) {
                paint.setColor(set.getColor());
                canvas.drawRect(x, y - form, x + form, y, paint);
                paint.setColor(Color.BLACK);
                canvas.drawText(set.getLabel(), x + form + margin, y, paint);
            }
            x += width + 2 * margin;
        }
        return y - top + margin;
    }
}
