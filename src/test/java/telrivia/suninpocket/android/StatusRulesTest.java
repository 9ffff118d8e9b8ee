/*
 * Feeds the Status tab's parsers fixed QPIGS and QMOD replies and checks the stored row and the
 * views they change.
 */
package telrivia.suninpocket.android;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;

/**
 * The rules the Status tab rests on: QPIGS status bits and power, QMOD modes.
 */
public class StatusRulesTest extends AppTest {

    /**
     * The newest QPIGS row's eleven status bits and power, space-separated on one line.
     */
    private static final String LAST = "SELECT B0, B1, B2, B3, B4, B5, B6, B7, B8, B9, B10, MMMMM FROM QPIGS ORDER BY ID DESC LIMIT 1";

    @Test
    public void qpigsStatusBitsAreReadBackToFrontAndPowerFallsBackToCurrentTimesVoltage() throws Exception {
        activity = Screen.launch();
        StatusFragment status = (StatusFragment) Screen.currentTab(activity);

        status.parseQPIGS("230.0 50.0 230.0 50.0 0460 0400 010 380 26.50 012 085 0030 0005 054.2 26.45 00000 00000011 00 00 00271 100");
        // Status field 00000011 read back to front gives B0..B7 = 1 1 0 0 0 0 0 0; the last field
        // 100 reversed gives B8..B10 = 0 0 1; 00271 gives 271.
        assertEquals("1 1 0 0 0 0 0 0 0 0 1 271\n", query(LAST));

        // No MMMMM field: current (field 12) times voltage (field 14), rounded.
        status.parseQPIGS("230.0 50.0 230.0 50.0 0460 0400 010 380 26.50 012 085 0030 0005 054.2 54.20 00000 10000000 00 00  010");
        // Counted from zero, 0005 × 54.20 = 271; the double space leaves the power field empty,
        // 10000000 reversed sets B7, and 010 sets B9.
        assertEquals("0 0 0 0 0 0 0 1 0 1 0 271\n", query(LAST));
    }

    @Test
    public void qmodModesSetTheModeTextAndDimThePictures() throws Exception {
        activity = Screen.launch();
        StatusFragment status = (StatusFragment) Screen.currentTab(activity);
        View view = status.getView();

        status.parseQMOD("L");
        assertEquals("Grid", ((android.widget.TextView) view.findViewById(R.id.tvStatus)).getText().toString());
        assertEquals(View.VISIBLE, status.trans_arg1.getVisibility());
        assertEquals(1f, view.findViewById(R.id.imgInvBat).getAlpha(), 0);

        status.parseQMOD("F");
        assertEquals("Fault", ((android.widget.TextView) view.findViewById(R.id.tvStatus)).getText().toString());
        assertEquals(View.INVISIBLE, status.trans_arg1.getVisibility());
        // In fault mode the flow arrow is hidden and the pictures drop to 0.4 alpha.
        assertEquals(0.4f, view.findViewById(R.id.imgInvBat).getAlpha(), 0);
        assertEquals(0.4f, view.findViewById(R.id.imgSolarBat).getAlpha(), 0);

        // An unknown mode letter clears the mode text.
        status.parseQMOD("X");
        assertEquals("", ((android.widget.TextView) view.findViewById(R.id.tvStatus)).getText().toString());
    }
}
