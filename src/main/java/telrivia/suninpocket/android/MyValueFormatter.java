/*
 * Formats chart values for MPAndroidChart using a DecimalFormat built from the given pattern, for
 * example "0.0" for one decimal place.
 */
package telrivia.suninpocket.android;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.text.DecimalFormat;

public class MyValueFormatter implements ValueFormatter{

    private DecimalFormat mFormat;

    public MyValueFormatter(String pattern) {
        mFormat = new DecimalFormat(pattern);
    }

    @Override
    public String getFormattedValue(float v) {
        return mFormat.format(v);
    }

}
