/*
 * Charts rows of the QPIGS SQLite table in three charts and exports the same rows to daily CSV
 * files and to a server. onCreateView wires the controls, opens the database and starts four
 * threads: a one-second clock for the date button, a chart worker that splits a period into
 * countDots averaged buckets, a CSV loop that appends rows past the saved lastSavedID, and a
 * server loop that posts the last exportInterval seconds. The chart worker only queries, and posts
 * its chart changes to Handlers made on the main thread. The fields dateChange, created, built and
 * spSelectedPeriod are shared between the click listeners and the chart worker: listeners reset
 * them and restart the worker, which redraws the charts when the matching flag is false.
 * onDestroyView interrupts all four threads.
 */
package telrivia.suninpocket.android;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;

import au.com.bytecode.opencsv.CSVWriter;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements OnChartValueSelectedListener so the three charts can register this fragment; both
 * callbacks are empty, and touch is disabled on every chart.
 */
public class ChartsFragment extends Fragment implements OnChartValueSelectedListener {
    private LineChart lineChart1, lineChart2;
    private BarChart barChart;
    private SQLiteDatabase db;
    private MainActivity activity;
    private Context context;
    private Spinner spChart1;
    private Button btnOK, btnDatePicker, btnResetDate;
    private ImageButton btnBackDate, btnNextDate;
    private SharedPreferences sharedPreferences;
    /**
     * Each thread is started once per view in onCreateView; updateThread is also replaced whenever
     * a control restarts the chart worker, and it is null for a moment while that happens.
     */
    private Thread updateThread, timerThread, csvThread, exportThread;
    private boolean interrupted = false;
    private static final int DIALOG_DATE = 1;
    private Dialog dialog;
    private DBHelper dbHelper;
    private DatePicker dp;
    private TimePicker tp;
    /**
     * Two-step state of the picker dialog: false while the date picker shows, true once OK has
     * switched to the time picker.
     */
    private boolean ok;
    private LinearLayout llDate;
    /**
     * True while a moment chosen by the user is charted instead of the present; the clock thread
     * stops overwriting the date button while it is set.
     */
    private boolean dateChange = false;
    //период отображения данных
    private int spSelectedPeriod = HOUR, spPosition = 0;
    /**
     * Start of the archive window in Unix seconds; the worker charts forward from mdate by one
     * period, and the back and next buttons shift it by one whole period.
     */
    private long mdate; //границы для вывода данных в секундах
    private String dt;
    /**
     * Period lengths in seconds, also used as the values of spSelectedPeriod: MONTH is 30 days and
     * YEAR is 365.25 days. Dividing by countDots gives the bucket width, e.g. 3600 / 120 = 30 s
     * and 31557600 / 120 = 262980 s.
     */
    public static final int HOUR = 3600;
    public static final int DAY = 86400;
    public static final int MONTH = 2592000;
    public static final int YEAR = 31557600;
    /**
     * Made on the main thread in onCreateView, so each handleMessage redraws lineChart1,
     * lineChart2 or barChart on that thread.
     */
    private Handler h1, h2, h3;
    private boolean csvExportEnable; //разрешить экспорт в CSV
    private int csvSaveInterval; //интервал между сохранениями в CSV
    /**
     * Folder for the daily CSV files and csv_log.txt, under Documents/PocketSun on external
     * storage; the trailing separator lets file names be appended directly.
     */
    private final String exportDir = Environment.getExternalStorageDirectory() + "/Documents" + File.separator + "PocketSun" + File.separator;
    private boolean serverExportEnable = true; //разрешить экспорт на сервер
    /**
     * Columns for one chart point; getDataFromDB reads them by position, so index 0 must stay the
     * averaged DATE and index 10 the ID spread that serves as the bucket's count.
     */
    private final String[] columnsQPIGS = {"AVG(DATE)", "AVG(BBB_B)", "AVG(DDD_D)", "AVG(FFFF)",
            "AVG(GGGG)", "AVG(MMMMM)", "AVG(JJ_JJ)", "AVG(KKK)", "AVG(PPPPP)", "AVG(EEEE)",
            "MAX(ID)-MIN(ID)"};
    /**
     * Columns for the server export; exportDataToServer reads indexes 1 to 10 as values, 11 to 21
     * as the B0 to B10 status values and 22 and 23 as the ID range, so the order is fixed.
     */
    private final String[] exportColumns = {"AVG(DATE)", "AVG(BBB_B)", "AVG(CC_C)", "AVG(DDD_D)", "AVG(EE_E)",
            "AVG(FFFF)", "AVG(GGGG)", "AVG(JJ_JJ)", "AVG(KKK)", "AVG(PPPPP)", "AVG(MMMMM)", "AVG(B0)", "AVG(B1)", "AVG(B2)",
            "AVG(B3)", "AVG(B4)", "AVG(B5)", "AVG(B6)", "AVG(B7)", "AVG(B8)", "AVG(B9)", "AVG(B10)", "MIN(ID)", "MAX(ID)"};
    /**
     * Columns for the bar chart; getSumsQPIGS reads them by position, and index 4 plays the same
     * count role as in columnsQPIGS.
     */
    private final String[] columnsQPIGSSums = {"SUM(BBB_B)", "SUM(FFFF)", "SUM(GGGG)", "SUM(MMMMM)", "MAX(ID)-MIN(ID)"};
    /**
     * created marks that the live charts were fully drawn; built marks the same for the archive
     * charts. Clearing either makes the chart worker redraw everything on its next pass.
     */
    private boolean created = false, built = false;
    private final int countDots = 120; //количество точек вывода на графике
    /**
     * Lets the spinner listener skip the selection callback a Spinner fires when it is first laid
     * out, so the worker is not restarted at startup.
     */
    private boolean firstStart = true;
    private ExportDataTask task;
    String date;
    /**
     * Also the server loop's sleep and the span exportDataToServer splits into ten 60-second
     * windows, so each send covers about the time since the previous one.
     */
    private int exportInterval = 600; //10 минут
    private String time;

    public ChartsFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // csvExportEnable and serverExportEnable are read here, before the loops start at the end
        // of this method; a false value makes the matching loop end at once.
        View v = inflater.inflate(R.layout.tab_graphics, container, false);
        context = getActivity().getApplicationContext();
        setHasOptionsMenu(true);
        activity = (MainActivity) getActivity();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        csvExportEnable = sharedPreferences.getBoolean("csvExportEnable", true);
        serverExportEnable = sharedPreferences.getBoolean("serverExportEnable", true);
        // The interval is stored as a string preference; a value that is not an integer makes
        // parseInt throw here.
        csvSaveInterval = Integer.parseInt(sharedPreferences.getString("csvSaveInterval", "300"));

        // One dialog holds both pickers; the date button opens it showing only the date picker,
        // and btnOK switches it to the time picker before accepting.
        dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.datetimepicker_layout);
        dialog.setTitle(R.string.data_archive);
        btnDatePicker = (Button) v.findViewById(R.id.btnDateTimePicker);

        dp = (DatePicker) dialog.findViewById(R.id.datePicker1);
        tp = (TimePicker) dialog.findViewById(R.id.timePicker1);

        btnDatePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
                dp.setVisibility(View.VISIBLE);
                tp.setVisibility(View.GONE);
                // Resets the two-step state so the next OK press moves to the time picker instead
                // of accepting.
                ok = false;
            }
        });

        btnOK = (Button) dialog.findViewById(R.id.btnOK);

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first press only swaps the pickers; the second builds the chosen moment and
                // restarts the chart worker in archive mode.
                if (!ok) {
                    dp.setVisibility(View.GONE);
                    tp.setVisibility(View.VISIBLE);
                    ok = true;
                } else {
                    // Builds dd-MM-yyyy HH:mm with zero padding; DatePicker months are zero-based,
                    // so day 5 with month index 2 gives 05-03, and 7:09 gives 07:09.
                    dt = new StringBuilder().append(dp.getDayOfMonth() >= 10 ? dp.getDayOfMonth() : "0" + dp.getDayOfMonth()).append("-")
                            .append((dp.getMonth() + 1) >= 10 ? (dp.getMonth() + 1) : "0" + (dp.getMonth() + 1))
                            .append("-").append(dp.getYear()).append(" ").append(tp.getCurrentHour() >= 10 ? tp.getCurrentHour() : "0" + tp.getCurrentHour()).append(":")
                            .append(tp.getCurrentMinute() >= 10 ? tp.getCurrentMinute() : "0" + tp.getCurrentMinute()).toString();
                    // Tools returns milliseconds for this pattern; dividing by 1000 keeps mdate in
                    // the seconds that the DATE queries compare with.
                    mdate = new Tools().getMillisecondsFromString(dt, "dd-MM-yyyy HH:mm") / 1000;
                    btnDatePicker.setText(dt);
                    dialog.dismiss();

                    interrupted = false;
                    // dateChange sends the worker to its archive branch, and clearing built makes
                    // that branch redraw in full.
                    dateChange = true;

                    created = false;
                    built = false;

                    // The old worker is detached before it is interrupted, so
                    // ThreadSetDataToCharts finds no worker to stop and the new one alone owns
                    // updateThread; nothing restarts when no worker is running.
                    if (updateThread != null) {
                        Thread moribund = updateThread;
                        updateThread = null;
                        moribund.interrupt();

                        ThreadSetDataToCharts(); //новый запуск с другой датой
                    }
                }
            }
        });

        llDate = (LinearLayout) v.findViewById(R.id.llDate);

        btnResetDate = (Button) v.findViewById(R.id.btnResetDate);
        btnResetDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the archive branch of the worker enables these buttons again; after a
                // return to live mode they stay disabled while llDate is hidden.
                btnBackDate.setEnabled(false);
                btnNextDate.setEnabled(false);
                btnResetDate.setEnabled(false);

                // Clearing dateChange returns the worker to the present, and clearing created
                // makes it redraw the live charts in full.
                dateChange = false;
                interrupted = false;

                created = false;
                built = false;

                // Limit lines placed for the archive view are dropped; in live mode addEntry adds
                // its own as points arrive.
                removeLimitLines();

                if (updateThread != null) {
                    Thread moribund = updateThread;
                    updateThread = null;
                    moribund.interrupt();

                    ThreadSetDataToCharts(); //новый запуск с системной датой
                }
            }
        });

        btnBackDate = (ImageButton) v.findViewById(R.id.btnBackDate);
        btnBackDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These come back once the worker's archive branch has posted the rebuilt charts.
                btnBackDate.setEnabled(false);
                btnNextDate.setEnabled(false);
                btnResetDate.setEnabled(false);

                interrupted = false;

                // Only built is cleared: back and next act in archive mode, where created is not
                // consulted.
                built = false;

                // Moves the window back one whole period, e.g. mdate 7200 becomes 3600 with HOUR;
                // an unknown period leaves mdate as it is.
                switch (spSelectedPeriod) {
                    case HOUR:
                        mdate -= HOUR;
                        break;
                    case DAY:
                        mdate -= DAY;
                        break;
                    case MONTH:
                        mdate -= MONTH;
                        break;
                    case YEAR:
                        mdate -= YEAR;
                        break;
                    default:
                        break;
                }

                if (updateThread != null) {
                    Thread moribund = updateThread;
                    updateThread = null;
                    moribund.interrupt();

                    ThreadSetDataToCharts(); //новый запуск с другой датой
                }

                // Shows the shifted start, turned back into milliseconds for Tools; the clock
                // thread does not overwrite it while dateChange is true.
                btnDatePicker.setText(new Tools().getDateTimeWithoutSecondsGMTFromMilliseconds(mdate * 1000));
            }
        });

        btnNextDate = (ImageButton) v.findViewById(R.id.btnNextDate);
        btnNextDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnBackDate.setEnabled(false);
                btnNextDate.setEnabled(false);
                btnResetDate.setEnabled(false);

                interrupted = false;

                built = false;

                // Same as the back button, but moves the window one period later, e.g. mdate 3600
                // becomes 7200 with HOUR.
                switch (spSelectedPeriod) {
                    case HOUR:
                        mdate += HOUR;
                        break;
                    case DAY:
                        mdate += DAY;
                        break;
                    case MONTH:
                        mdate += MONTH;
                        break;
                    case YEAR:
                        mdate += YEAR;
                        break;
                    default:
                        break;
                }

                if (updateThread != null) {
                    Thread moribund = updateThread;
                    updateThread = null;
                    moribund.interrupt();

                    ThreadSetDataToCharts(); //новый запуск с другой датой
                }

                btnDatePicker.setText(new Tools().getDateTimeWithoutSecondsGMTFromMilliseconds(mdate * 1000));
            }
        });

        spChart1 = (Spinner) v.findViewById(R.id.spChart1);
        lineChart1 = (LineChart) v.findViewById(R.id.lineChart1);
        lineChart2 = (LineChart) v.findViewById(R.id.lineChart2);

        barChart = (BarChart) v.findViewById(R.id.barChart1);

        // Hides the calendar view of the date picker; the time picker uses 24-hour mode to match
        // the HH in the parsed pattern.
        dp.setCalendarViewShown(false);
        tp.setIs24HourView(true);

        spChart1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d("spinner", "pos:" + String.valueOf(id));

                // Clears both drawn flags and restarts the worker; the new worker sees the spinner
                // position differ from spPosition and picks the matching period.
                if (!firstStart) {
                    built = false;
                    created = false;
                    interrupted = false;

                    if (updateThread != null) {
                        Thread moribund = updateThread;
                        updateThread = null;
                        moribund.interrupt();

                        ThreadSetDataToCharts(); //новый запуск с другим вариантом отображения
                    }
                }

                firstStart = false; //отмечаем первый запуск
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        dbHelper = new DBHelper(getActivity());

        // подключаемся к БД
        try {
            // A writable database lets ExportDataTask set ON_SERVER after an upload; the read-only
            // fallback still serves the chart and CSV queries.
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            db = dbHelper.getReadableDatabase();
        }

        // Each chart gets a non-null empty data object before the worker's first post replaces it.
        initLineChart1();
        initLineChart2();
        initBarChart();

        // Each handler only invalidates its chart; the data-building methods send an empty message
        // after setData so the redraw happens on the main thread.
        h1 = new Handler() {
            public void handleMessage(Message msg) {
                lineChart1.invalidate();
            }
        };

        h2 = new Handler() {
            public void handleMessage(Message msg) {
                lineChart2.invalidate();
            }
        };

        h3 = new Handler() {
            public void handleMessage(Message msg) {
                barChart.invalidate();
            }
        };

        // Starts the clock, the chart worker and the two export loops; each runs until
        // onDestroyView interrupts it, and the export loops also stop once their enable flag is
        // false.
        TimerThread();
        ThreadSetDataToCharts();
        ThreadWriteCSV();
        threadExportDataToServer();

        return v;
    }

    /**
     * Configures the two-bar chart: one set on the left axis and one on the right, both starting
     * at zero with up to three decimals, no grid lines, no x labels and touch disabled.
     */
    private void initBarChart() {
        barChart.setDrawGridBackground(false);

        barChart.setHighlightEnabled(false);

        barChart.getAxisRight().setEnabled(true);
        barChart.getXAxis().setEnabled(true);
        barChart.getXAxis().setDrawLabels(false);
        barChart.getAxisLeft().setDrawGridLines(false);
        barChart.getAxisRight().setDrawGridLines(false);
        barChart.getXAxis().setDrawGridLines(false);

        barChart.setOnChartValueSelectedListener(this);

        barChart.getAxisLeft().setStartAtZero(true);
        barChart.getAxisLeft().setValueFormatter(new MyValueFormatter("###,###,##0.###"));
        barChart.getAxisRight().setStartAtZero(true);
        barChart.getAxisRight().setValueFormatter(new MyValueFormatter("###,###,##0.###"));

        // disable touch gestures
        barChart.setPinchZoom(false);
        barChart.setTouchEnabled(false);
        barChart.setDoubleTapToZoomEnabled(false);

        barChart.getLegend().setFormSize(14f);
        barChart.getLegend().setTextSize(14f);
        barChart.getLegend().setWordWrapEnabled(true);

        barChart.setDescription("");

        barChart.setData(new BarData());
        barChart.notifyDataSetChanged();
        barChart.invalidate();
    }

    /**
     * Same settings as initLineChart1 for the second line chart; addDataToGraphs2 later replaces
     * its empty data with three series.
     */
    private void initLineChart2() {
        lineChart2.setDrawGridBackground(false);

        lineChart2.setHighlightEnabled(false);

        lineChart2.getAxisRight().setEnabled(true);

        lineChart2.getXAxis().setEnabled(true);

        lineChart2.getXAxis().setDrawLabels(false);

        lineChart2.getAxisLeft().setDrawGridLines(false);
        lineChart2.getAxisRight().setDrawGridLines(false);
        lineChart2.getXAxis().setDrawGridLines(false);

        lineChart2.setOnChartValueSelectedListener(this);

        lineChart2.getAxisLeft().setStartAtZero(true);
        lineChart2.getAxisRight().setStartAtZero(true);

        lineChart2.getAxisLeft().setValueFormatter(new MyValueFormatter("###,###,##0.0"));
        lineChart2.getAxisRight().setValueFormatter(new MyValueFormatter("###,###,##0.0"));

        // disable touch gestures
        lineChart2.setPinchZoom(false);
        lineChart2.setTouchEnabled(false);

        lineChart2.setDoubleTapToZoomEnabled(false);

        lineChart2.getLegend().setFormSize(14f);
        lineChart2.getLegend().setTextSize(14f);
        lineChart2.getLegend().setWordWrapEnabled(true);

        lineChart2.setDescription("");

        lineChart2.setData(new LineData());
        lineChart2.notifyDataSetChanged();

        lineChart2.invalidate();
    }

    /**
     * Sets up the first line chart with hidden x labels, no grid, both y axes from zero with one
     * decimal and touch disabled; addDataToGraphs1 later replaces the empty data with four series.
     */
    private void initLineChart1() {
        lineChart1.setDrawGridBackground(false);

        lineChart1.setHighlightEnabled(false);

        lineChart1.getAxisRight().setEnabled(true);

        lineChart1.getXAxis().setEnabled(true);

        lineChart1.getXAxis().setDrawLabels(false);

        lineChart1.getAxisLeft().setDrawGridLines(false);
        lineChart1.getAxisRight().setDrawGridLines(false);
        lineChart1.getXAxis().setDrawGridLines(false);

        lineChart1.setOnChartValueSelectedListener(this);

        lineChart1.getAxisLeft().setStartAtZero(true);
        lineChart1.getAxisRight().setStartAtZero(true);

        lineChart1.getAxisLeft().setValueFormatter(new MyValueFormatter("###,###,##0.0"));
        lineChart1.getAxisRight().setValueFormatter(new MyValueFormatter("###,###,##0.0"));

        // disable touch gestures
        lineChart1.setPinchZoom(false);
        lineChart1.setTouchEnabled(false);

        lineChart1.setDoubleTapToZoomEnabled(false);

        lineChart1.getLegend().setFormSize(14f);
        lineChart1.getLegend().setTextSize(14f);
        lineChart1.getLegend().setWordWrapEnabled(true);

        lineChart1.setDescription("");
        lineChart1.setData(new LineData());

        lineChart1.notifyDataSetChanged();
        lineChart1.invalidate();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Refreshes the date button with the current GMT time once a second while no chosen moment is
     * shown. The Handler is made on the calling main thread, so the label is set there while the
     * loop itself only posts and sleeps.
     */
    private void TimerThread() {
        final Handler timerHandler = new Handler();

        timerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Loops until onDestroyView interrupts it.
                while (!Thread.currentThread().isInterrupted()) {
                    // обновляем текущее время на кнопке раз в секунду
                    timerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!dateChange)
                                btnDatePicker.setText(new Tools().getDateTimeGMTFromMilliseconds(new Date().getTime()));
                        }
                    });

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Restores the interrupt flag that sleep cleared, so the while condition
                        // ends the loop.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        });

        timerThread.start();

    }

    /**
     * Starts a new chart worker after interrupting any previous one. On each pass the worker
     * derives the period from the spinner, then charts either the window ending now (live) or the
     * window starting at mdate (archive), sleeping one bucket width between passes. Live mode
     * draws all countDots buckets once and then appends the newest bucket on each pass; archive
     * mode draws once and then only sleeps until a control restarts it.
     */
    private void ThreadSetDataToCharts() {
        Handler hMainThread = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                String text = (String) msg.obj;
                btnDatePicker.setText(text);
                return false;
            }
        });

        final Handler hUpdate = new Handler();
        if (updateThread != null) {
            Thread moribund = updateThread;
            updateThread = null;
            moribund.interrupt();
        }

        updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    // Spinner positions 0 to 3 map to HOUR, DAY, MONTH and YEAR; a change clears
                    // built and removes limit lines on the main thread, and spPosition then
                    // remembers the position seen.
                    if (spPosition != spChart1.getSelectedItemPosition()) {
                        switch (spChart1.getSelectedItemPosition()) {
                            case 0:
                                spSelectedPeriod = HOUR;

                                interrupted = false;
                                built = false;
                                break;
                            case 1:
                                spSelectedPeriod = DAY;

                                interrupted = false;
                                built = false;
                                break;
                            case 2:
                                spSelectedPeriod = MONTH;

                                interrupted = false;
                                built = false;
                                break;
                            case 3:
                                spSelectedPeriod = YEAR;

                                interrupted = false;
                                built = false;
                                break;
                            default:
                                break;
                        }

                        hUpdate.post(new Runnable() {
                            @Override
                            public void run() {
                                removeLimitLines();
                            }
                        });
                    }

                    interrupted = false;

                    // dateChange is read once per pass so both the date choice and the branch
                    // below use the same mode even if a listener changes it meanwhile.
                    boolean changedDate = dateChange;

                    spPosition = spChart1.getSelectedItemPosition();

                    if (!interrupted) {
                        long date;
                        // Live mode ends the window at the current time in seconds; archive mode
                        // starts it at mdate.
                        if (!changedDate) {
                            date = new Date().getTime() / 1000;
                        } else {
                            date = mdate;
                            interrupted = true;
                        }

                        long period;

                        if (spSelectedPeriod != MONTH && spSelectedPeriod != YEAR) {
                            period = spSelectedPeriod;
                        } else {
                            period = spSelectedPeriod;
                            interrupted = true;
                        }

                        try {
                            ArrayList<QPIGS> data = new ArrayList<>();

                            if (!changedDate) {

                                // Bucket i spans the step before date - step * i, with step =
                                // period / countDots; i runs from 120 down to 1, so data holds the
                                // oldest point first. For HOUR the first bucket is (now - 3630,
                                // now - 3600) and the last (now - 60, now - 30).
                                if (!created) {
                                    for (int i = countDots; i > 0; i--) {
                                        // Each aggregate query without grouping yields one
                                        // averaged row, so data gets one point per bucket even
                                        // when a bucket holds no rows.
                                        data.addAll(getDataFromDB("QPIGS", columnsQPIGS, "DATE>" + (date - period / countDots * (i + 1)) + " and DATE<" + (date - period / countDots * i)));
                                    }

                                    String where = "DATE>" + (date - period) + " and DATE<" + date;

                                    getSumsQPIGS("QPIGS", columnsQPIGSSums, where);

                                    // A worker replaced while it queried draws nothing and leaves
                                    // created to its replacement.
                                    if (Thread.currentThread().isInterrupted()) break;

                                    // On the main thread both charts are first replaced by empty
                                    // series in the order addEntry indexes, then the points are
                                    // appended one at a time so x values and limit lines build up
                                    // as in live updates; the bar chart is cleared and the archive
                                    // controls hidden.
                                    hUpdate.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            addDataToGraphs1(new ArrayList<QPIGS>(), lineChart1);
                                            addDataToGraphs2(new ArrayList<QPIGS>(), lineChart2);

                                            for (int i = 0; i < data.size(); i++) {
                                                ArrayList<QPIGS> list = new ArrayList<>();
                                                list.add(data.get(i));

                                                addEntry(list, lineChart1, 0);
                                                addEntry(list, lineChart2, 1);
                                            }

                                            barChart.clear();
                                            llDate.setVisibility(View.GONE);
                                        }
                                    });

                                    // Set once the full redraw is posted, so later passes skip it
                                    // and only append the newest bucket.
                                    created = true;
                                }

                                // The newest bucket (date - step, date) follows on from the last
                                // bucket of the full redraw; sleeping one step per pass makes
                                // consecutive newest buckets roughly adjoin.
                                String where = "DATE>" + (date - period / countDots) + " and DATE<" + date;

                                final ArrayList<QPIGS> newest = new ArrayList<>(getDataFromDB("QPIGS", columnsQPIGS, where));

                                where = "DATE>" + (date - period) + " and DATE<" + date;

                                // The bar chart always sums the whole period ending now.
                                QPIGS qpigsSums = getSumsQPIGS("QPIGS", columnsQPIGSSums, where);

                                hUpdate.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The count is MAX(ID) - MIN(ID), which reads as 0 for an
                                        // empty bucket and also for a bucket with a single row;
                                        // such buckets add no point.
                                        if (newest.get(0).getCount() != 0) {
                                            addEntry(newest, lineChart1, 0);
                                            addEntry(newest, lineChart2, 1);
                                        }

                                        setBarChartData(qpigsSums, period);

                                        llDate.setVisibility(View.GONE);
                                    }
                                });

                            } else {
                                // Archive buckets run forward from mdate: bucket i spans (mdate +
                                // step * i, mdate + step * (i + 1)), so for DAY, with step 720,
                                // bucket 0 is the first 12 minutes after mdate.
                                if (!built) {
                                    for (int i = 0; i < countDots; i++) {
                                        data.addAll(getDataFromDB("QPIGS", columnsQPIGS, "DATE>" + (period / countDots * i + date) + " and DATE<" + (period / countDots * (i + 1) + date)));
                                    }

                                    String where = "DATE>" + date + " and DATE<" + (date + period);

                                    QPIGS qpigs = getSumsQPIGS("QPIGS", columnsQPIGSSums, where);

                                    // A replaced worker posts nothing here and leaves built false
                                    // for its replacement.
                                    if (Thread.currentThread().isInterrupted()) break;

                                    hUpdate.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            addDataToGraphs1(new ArrayList<QPIGS>(), lineChart1);
                                            addDataToGraphs2(new ArrayList<QPIGS>(), lineChart2);

                                            removeLimitLines();

                                            // Grid lines follow the bucket width: every 10 points
                                            // is 5 minutes for HOUR, every 5 is 1 hour for DAY,
                                            // every 4 is 1 day for MONTH and every 10 is about
                                            // 30.4 days for YEAR.
                                            switch ((int) period) {
                                                case HOUR:
                                                    setLimitLines(10);
                                                    break;
                                                case DAY:
                                                    setLimitLines(5);
                                                    break;
                                                case MONTH:
                                                    setLimitLines(4);
                                                    break;
                                                case YEAR:
                                                    setLimitLines(10);
                                                    break;
                                                default:
                                                    break;
                                            }

                                            for (int i = 0; i < data.size(); i++) {
                                                ArrayList<QPIGS> list = new ArrayList<>();
                                                list.add(data.get(i));

                                                addEntry(list, lineChart1, 0);
                                                addEntry(list, lineChart2, 1);
                                            }

                                            setBarChartData(qpigs, period);

                                            // The navigation row is shown and its buttons enabled
                                            // only here, after the archive view has been drawn.
                                            llDate.setVisibility(View.VISIBLE);

                                            btnBackDate.setEnabled(true);
                                            btnNextDate.setEnabled(true);
                                            btnResetDate.setEnabled(true);
                                        }
                                    });

                                    // Once built, later archive passes only sleep until a control
                                    // restarts the worker.
                                    built = true;
                                }
                            }

                            // Sleeping one bucket width gives the live series one point per
                            // bucket: 30 s for HOUR, 720 s for DAY and 6 hours for MONTH; an
                            // interrupt during the sleep lands in the catch below.
                            Thread.sleep((period / countDots) * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Thread.currentThread().interrupt();//set interrupt flag
                        }
                    }
                }
            }
        });

        updateThread.start();
    }

    /**
     * Puts a grey vertical line every limit points over countDots x positions on both line
     * charts. HOUR with limit 10 gives 12 lines at 0, 10, …, 110.
     */
    private void setLimitLines(int limit) {
        for (int i = 0; i < countDots; i++) {
            if (i % limit == 0) {
                LimitLine limitLine = new LimitLine(i);
                limitLine.setLineColor(Color.LTGRAY);

                lineChart1.getXAxis().addLimitLine(limitLine);
                // The same LimitLine object is added to both x axes.
                lineChart2.getXAxis().addLimitLine(limitLine);
            }
        }
    }

    /**
     * Clears the x-axis limit lines on both line charts; it is called from a click listener or
     * posted to the main thread by the worker.
     */
    private void removeLimitLines() {
        lineChart1.getXAxis().removeAllLimitLines();
        lineChart2.getXAxis().removeAllLimitLines();
    }

    /**
     * Every csvSaveInterval seconds, appends the rows not yet saved to the day files when the
     * activity has a QID, and logs to csv_log.txt otherwise. The enable flag and the interval are
     * read again on each pass, so values changed in onResume apply from the next wait.
     */
    private void ThreadWriteCSV() {
        csvThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (csvExportEnable && !Thread.currentThread().isInterrupted()) {
                    try {
                        // With the default of 300 the first write happens five minutes after
                        // start.
                        Thread.sleep(csvSaveInterval * 1000);
                        String qid = activity.getmQID();
                        if (qid != null)
                            getDatatoCSV("QPIGS", qid);
                        else
                            writeCsvLogFile("QID null, Метод: ThreadWriteToCSV");
                    } catch (InterruptedException e) {
                        // onDestroyView ends the loop.
                        Thread.currentThread().interrupt();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any other failure is logged and the loop continues with the next
                        // interval.
                        writeCsvLogFile(context.getString(R.string.exception) + e.getMessage() + ", " + context.getString(R.string.method) + " ThreadWriteToCSV");
                    }
                }
            }
        });

        csvThread.start();
    }

    /**
     * Every exportInterval seconds, when Tools reports a connection and the activity's isQID is
     * set, sends the last exportInterval seconds of data to the server; failures are printed and
     * the loop continues.
     */
    private void threadExportDataToServer() {
        exportThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (serverExportEnable && !Thread.currentThread().isInterrupted()) {
                    try {
                        Thread.sleep(exportInterval * 1000);

                        if (new Tools().isInternetConnected(getActivity()) && activity.isQID)
                            exportDataToServer(exportColumns, "QPIGS");
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        exportThread.start();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the settings the CSV loop reads on each pass; serverExportEnable is read only
        // in onCreateView.
        csvExportEnable = sharedPreferences.getBoolean("csvExportEnable", true);
        csvSaveInterval = Integer.parseInt(sharedPreferences.getString("csvSaveInterval", "300"));

        Log.d("PREFERENCES", String.valueOf(csvExportEnable) + " " + csvSaveInterval);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Ends the timer, the chart worker and the export loops that onCreateView started for this
     * view; a new view's charts are drawn in full.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        timerThread.interrupt();
        csvThread.interrupt();
        exportThread.interrupt();
        // updateThread can be null for a moment while a listener swaps workers.
        if (updateThread != null) updateThread.interrupt();
        created = false;
        built = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the items of menu_tab2; onOptionsItemSelected passes every item on to the
        // superclass.
        inflater.inflate(R.menu.menu_tab2, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds one text payload from ten one-minute averages over the last exportInterval seconds
     * and hands it to ExportDataTask together with the ID range those minutes cover. Each minute
     * adds ten comma-separated values and then the status string, ended by a semicolon, as
     * v1,v2,...,v10,status;.
     */
    private void exportDataToServer(final String[] columns, String table) {
        StringBuilder data = new StringBuilder();

        //откатываемся на interval (10) минут назад
        long date = (new Date().getTime() / 1000) - exportInterval;

        int minID = 0, maxID = 0;

        Cursor cursor = null;
        boolean haveMinID = false;
        try {
            for (int i = 0; i < 10; i++) {
                // Window i covers [date + 60i, date + 60(i + 1)] with both ends inclusive; with
                // exportInterval 600 the ten windows reach the present.
                String where = "DATE>=" + (i * 60 + date) + " and DATE<=" + ((i + 1) * 60 + date);

                cursor = db.query(table, columns, where, null, null, null, null);

                StringBuilder status = new StringBuilder();

                // The aggregate query gives one row per window; when the window holds no rows
                // MIN(ID) is NULL, which the isNull check below relies on.
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();

                    do {
                        //конкатенируем строку значений статуса
                        status.append(String.valueOf(cursor.getInt(11))).append(String.valueOf(cursor.getInt(12)))
                                .append(String.valueOf(cursor.getInt(13))).append(String.valueOf(cursor.getInt(14)))
                                .append(String.valueOf(cursor.getInt(15))).append(String.valueOf(cursor.getInt(16)))
                                .append(String.valueOf(cursor.getInt(17))).append(String.valueOf(cursor.getInt(18)))
                                .append(String.valueOf(cursor.getInt(19))).append(String.valueOf(cursor.getInt(20)))
                                .append(String.valueOf(cursor.getInt(21)));

                        // The ID range runs from the first to the last window that holds rows.
                        if (!cursor.isNull(22)) {
                            if (!haveMinID) {
                                minID = cursor.getInt(22);
                                haveMinID = true;
                            }
                            maxID = cursor.getInt(23);
                        }

                        //конкатенация строки xxx.x xx.x xxx.x xx.x xxx.x xxx.x x.xx xx.x xxx.x xx.x xxx статус
                        data.append(new DecimalFormat("#########.##").format(cursor.getDouble(1)).replace(",", ".")).append(",");
                        data.append(new DecimalFormat("#########.##").format(cursor.getDouble(2)).replace(",", ".")).append(",");
                        data.append(new DecimalFormat("#########.##").format(cursor.getDouble(3)).replace(",", ".")).append(",");
                        data.append(new DecimalFormat("#########.##").format(cursor.getDouble(4)).replace(",", ".")).append(",");
                        // Columns 5, 6, 8, 9 and 10 are read through getInt and sent as whole
                        // numbers.
                        data.append(new DecimalFormat("#########.##").format(cursor.getInt(5))).append(",");
                        data.append(new DecimalFormat("#########.##").format(cursor.getInt(6))).append(",");
                        data.append(new DecimalFormat("#########.##").format(cursor.getDouble(7)).replace(",", ".")).append(",");
                        data.append(new DecimalFormat("#########.##").format(cursor.getInt(8))).append(",");
                        data.append(new DecimalFormat("#########.##").format(cursor.getInt(9))).append(",");
                        data.append(new DecimalFormat("#########.##").format(cursor.getInt(10))).append(",");
                        data.append(status.toString()).append(";");
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

            // The send is stamped with the current GMT time as yy.MM.dd.HH.mm.ss; it goes out even
            // when no window held rows, with minID and maxID still 0.
            exportData(activity.getmQID(), new Tools().getDateTimeGMTFromMilliseconds(new Date().getTime(), "yy.MM.dd.HH.mm.ss"), data.toString(), minID, maxID);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void exportData(String qid, String date, String data, int minID, int maxID) {
        // Keeps the newest task in the task field and starts it.
        task = new ExportDataTask(qid, date, data, minID, maxID);
        task.execute();
    }

    /**
     * Posts the payload as a form with devid, date and data to the address in the
     * server_export_qpigs_url string resource, then marks rows minID to maxID as sent when the
     * reply contains Ok.
     */
    private class ExportDataTask extends AsyncTask<Void, Void, String> {
        private final String qid;
        private final String date;
        private final String data;
        private final int minID, maxID;

        public ExportDataTask(String qid, String date, String data, int minID, int maxID) {
            this.qid = qid;
            this.date = date;
            this.data = data;
            this.minID = minID;
            this.maxID = maxID;
        }

        @Override
        protected String doInBackground(Void... params) {
            RestClient client = new RestClient();
            // Stays empty when the request throws, so onPostExecute finds no Ok and marks nothing.
            String s = "";

            try {
                RequestBody formData = new FormEncodingBuilder()
                        .add("devid", qid)
                        .add("date", date)
                        .add("data", data)
                        .build();

                s = client.Post(getString(R.string.server_export_qpigs_url), formData);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return s;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            //если в ответе есть Ok, тогда подтверждаем в БД отправку данных
            if (s.contains("Ok")) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("ON_SERVER", 1);

                // Updates each ID in the inclusive range one at a time, e.g. 440 to 460 runs 21
                // updates; IDs with no row change nothing.
                for (int i = minID; i <= maxID; i++)
                    db.update("QPIGS", contentValues, "ID = ?", new String[]{String.valueOf(i)});
            }
        }
    }

    ///////////////////// DATA ////////////////////////////

    public List<QPIGS> getDataFromDB(String tableName, @Nullable String[] columns, String where) {
        // Maps each row of a columnsQPIGS-shaped query into a QPIGS by position; returns an empty
        // list when there are no rows and null when the query itself throws.
        Cursor cursor = null;
        List<QPIGS> data = null;

        try {
            cursor = db.query(tableName, columns, where, null, null, null, null);
            data = new ArrayList<>();

            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                do {
                    QPIGS qpigs = new QPIGS();

                    qpigs.setDATE(cursor.getLong(0));
                    qpigs.setBBB_B(cursor.getFloat(1));
                    qpigs.setDDD_D(cursor.getFloat(2));
                    qpigs.setFFFF(cursor.getInt(3));
                    qpigs.setGGGG(cursor.getInt(4));
                    qpigs.setMMMMM(cursor.getInt(5));
                    qpigs.setJJ_JJ(cursor.getFloat(6));
                    qpigs.setKKK(cursor.getInt(7));
                    qpigs.setPPPPP(cursor.getInt(8));
                    qpigs.setEEEE(cursor.getInt(9));

                    // Column 10 is MAX(ID) - MIN(ID), used as the bucket's count.
                    qpigs.setCount(cursor.getInt(10));

                    data.add(qpigs);
                }
                while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return data;
    }

    /**
     * Runs a columnsQPIGSSums-shaped query and copies its row into one QPIGS; with several rows
     * the last one wins. Returns a QPIGS with no values set when there are no rows, and null when
     * the query itself throws.
     */
    private QPIGS getSumsQPIGS(String tableName, @Nullable String[] selectColumns, String where) {
        Cursor cursor = null;
        QPIGS qpigs = null;

        try {
            cursor = db.query(tableName, selectColumns, where, null, null, null, null);
            qpigs = new QPIGS();

            List<QPIGS> data = new ArrayList<>();

            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                do {
                    qpigs.setBBB_B(cursor.getFloat(0));
                    qpigs.setFFFF(cursor.getInt(1));
                    qpigs.setGGGG(cursor.getInt(2));
                    qpigs.setMMMMM(cursor.getInt(3));

                    qpigs.setCount(cursor.getInt(4));
                }
                while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return qpigs;
    }

    /**
     * Reads every QPIGS row with an ID above lastSavedID, turns each into twelve text fields
     * (time, ten values, status) and appends them, grouped by GMT day, to one file per day through
     * writeToFile. lastSavedID advances after each day is written, so a failed pass resumes at the
     * last saved day boundary.
     */
    public void getDatatoCSV(String tableName, String qid) {
        Cursor cursor = null;

        SharedPreferences.Editor editor = sharedPreferences.edit();

        // 0 on the first run, so every row is read.
        long startID = sharedPreferences.getLong("lastSavedID", 0);

        String where = "ID>" + startID;

        try {
            cursor = db.query(tableName, null, where, null, null, null, null);

            if (cursor.getCount() != 0) {
                cursor.moveToFirst();

                long lastID;
                String Status;

                List<String[]> entries = new ArrayList<>();

                do {
                    StringBuilder data = new StringBuilder();

                    // Status joins the texts of B0 to B10 without separators, giving one field.
                    Status = cursor.getString(cursor.getColumnIndex("B0")) + cursor.getString(cursor.getColumnIndex("B1")) + cursor.getString(cursor.getColumnIndex("B2"))
                            + cursor.getString(cursor.getColumnIndex("B3")) + cursor.getString(cursor.getColumnIndex("B4")) + cursor.getString(cursor.getColumnIndex("B5"))
                            + cursor.getString(cursor.getColumnIndex("B6")) + cursor.getString(cursor.getColumnIndex("B7")) + cursor.getString(cursor.getColumnIndex("B8"))
                            + cursor.getString(cursor.getColumnIndex("B9")) + cursor.getString(cursor.getColumnIndex("B10"));

                    // Fields are joined with spaces here and split back on spaces below into a
                    // String[]; DATE stays first as Unix seconds until it is replaced by a time of
                    // day.
                    data.append(cursor.getString(cursor.getColumnIndex("DATE"))).
                            append(" ").append(cursor.getString(cursor.getColumnIndex("BBB_B"))).append(" ").
                            append(cursor.getString(cursor.getColumnIndex("CC_C"))).append(" ").append(cursor.getString(cursor.getColumnIndex("DDD_D"))).
                            append(" ").append(cursor.getString(cursor.getColumnIndex("EE_E"))).append(" ").
                            append(cursor.getString(cursor.getColumnIndex("FFFF"))).append(" ").
                            append(cursor.getString(cursor.getColumnIndex("GGGG"))).append(" ").append(cursor.getString(cursor.getColumnIndex("JJ_JJ"))).append(" ").
                            append(cursor.getString(cursor.getColumnIndex("KKK"))).append(" ").append(cursor.getString(cursor.getColumnIndex("PPPPP"))).append(" ").
                            append(cursor.getString(cursor.getColumnIndex("MMMMM"))).append(" ").append(Status);

                    entries.add(data.toString().split(" "));

                    lastID = cursor.getLong(cursor.getColumnIndex("ID"));
                }
                while (cursor.moveToNext());

                //разбиваем данные по дням
                String[] entry = entries.get(0);

                // The first row sets the current day; rows are taken in cursor order, and a row
                // whose GMT day differs from the current one closes that day.
                String currentDate = new Tools().getDateGMTFromMilliseconds(Long.parseLong(entry[0]) * 1000);
                String itemDate;

                List<String[]> dateEntries = new ArrayList<>();

                for (int i = 0; i < entries.size(); i++) {
                    String[] item = entries.get(i);
                    itemDate = new Tools().getDateGMTFromMilliseconds(Long.parseLong(item[0]) * 1000);

                    if (itemDate.equals(currentDate)) {
                        //заменяем LONG на время
                        item[0] = new Tools().getTimeGMTFromMilliseconds(Long.parseLong(item[0]) * 1000);

                        dateEntries.add(item);
                    } else if (!itemDate.equals(currentDate)) {
                        // A day that fails stops the pass, so the next pass starts at it again.
                        if (!writeToFile(dateEntries, currentDate, qid)) return;
                        // Assumes IDs are consecutive. With 100 rows read, lastID 500 and the new
                        // day starting at row 40, the saved ID is 500 - (100 - 40) = 440.
                        editor.putLong("lastSavedID", lastID - (cursor.getCount() - i));
                        editor.apply();

                        // item[0] still holds the seconds value here, so the new day is derived
                        // before it is turned into a time.
                        currentDate = new Tools().getDateGMTFromMilliseconds(Long.parseLong(item[0]) * 1000);
                        dateEntries.clear();
                        // The row that began the new day opens its list.
                        item[0] = new Tools().getTimeGMTFromMilliseconds(Long.parseLong(item[0]) * 1000);
                        dateEntries.add(item);
                    }
                }

                // The last day is written after the loop and lastSavedID then moves to the last ID
                // read; if that write fails, the next pass starts again from the last saved
                // boundary.
                if (dateEntries.size() != 0) {
                    if (writeToFile(dateEntries, currentDate, qid)) {
                        editor.putLong("lastSavedID", lastID);
                        editor.apply();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            writeCsvLogFile(context.getString(R.string.exception) + e.getMessage() + ", " + context.getString(R.string.method) + "getDataToCSV");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns false when any step throws; getDatatoCSV advances lastSavedID past a day only on
     * true.
     */
    private boolean writeToFile(List<String[]> dateEntries, String itemDate, String qid) {
        boolean success = true;

        try {
            File file = new File(exportDir);
            // Creates the export folder when it is absent; an existing folder is left as it is.
            file.mkdirs();

            File file1 = new File(exportDir + itemDate + "_" + qid + ".csv");

            CSVWriter csvWriter;

            // A new file gets the title row first; it is inserted into the caller's list and
            // written with the rows, so the titles appear once per file.
            if (!file1.exists()) {
                // Semicolon separator without quoting, so each String[] becomes one line of fields
                // joined by ';'.
                csvWriter = new CSVWriter(new FileWriter(exportDir + itemDate + "_" + qid + ".csv", true), ';', CSVWriter.NO_QUOTE_CHARACTER);

                String titles = "hh:mm:ss" + ";" + "UIN" + ";" + "FIN" + ";" + "UOUT" + ";" + "FOUT" + ";"
                        + "LVA" + ";" + "LW" + ";" + "UBAT" + ";" + "CCBAT" + ";" + "DCBAT" + ";" + "PPV" + ";" + "STAT";

                dateEntries.add(0, titles.split(";"));
            } else {
                // Existing files are opened in append mode, so a day split across passes continues
                // in the same file.
                csvWriter = new CSVWriter(new FileWriter(exportDir + itemDate + "_" + qid + ".csv", true), ';', CSVWriter.NO_QUOTE_CHARACTER);
            }

            csvWriter.writeAll(dateEntries);

            csvWriter.close();

        } catch (Exception e) {
            e.printStackTrace();
            writeCsvLogFile(context.getString(R.string.exception) + e.getMessage() + ", " + context.getString(R.string.method) + "writeToFile");
            success = false;
        }

        return success;
    }

    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {

    }

    @Override
    public void onNothingSelected() {

    }

    /**
     * Appends one point from data.get(0) at x = the entry count of set 0: graphID 0 fills the four
     * series of lineChart1 in addDataToGraphs1 order, any other value the three series of
     * lineChart2. It may then add a limit line and scrolls to the newest countDots points. Skipped
     * when getData returns null.
     */
    private void addEntry(ArrayList<QPIGS> data, LineChart lineChart, int graphID) {
        LineData lineData = lineChart.getData();

        if (lineData != null) {
            LineDataSet set0 = lineData.getDataSetByIndex(0);
            LineDataSet set1 = lineData.getDataSetByIndex(1);
            LineDataSet set2 = lineData.getDataSetByIndex(2);
            LineDataSet set3 = lineData.getDataSetByIndex(3);

            if (graphID == 0) {
                // The x label is just the index, e.g. the 121st point gets label 120.
                lineData.addXValue(set0.getEntryCount() + "");

                lineData.addEntry(new Entry(data.get(0).getBBB_B(), set0.getEntryCount()), 0);
                lineData.addEntry(new Entry(data.get(0).getDDD_D(), set1.getEntryCount()), 1);
                lineData.addEntry(new Entry(data.get(0).getGGGG(), set2.getEntryCount()), 2);
                lineData.addEntry(new Entry(data.get(0).getMMMMM(), set3.getEntryCount()), 3);
            } else {
                lineData.addXValue(set0.getEntryCount() + "");

                lineData.addEntry(new Entry(data.get(0).getJJ_JJ(), set0.getEntryCount()), 0);
                lineData.addEntry(new Entry(data.get(0).getKKK(), set1.getEntryCount()), 1);
                lineData.addEntry(new Entry(data.get(0).getPPPPP(), set2.getEntryCount()), 2);
            }

            int limit = 0;

            //шаг вертикальных линий на графике
            switch (spSelectedPeriod) {
                case HOUR:
                    limit = 10;
                    break;
                case DAY:
                    limit = 5;
                    break;
                case MONTH:
                    limit = 4; //суточная разбивка
                    break;
                case YEAR:
                    limit = 10; //месячная разбивка
                    break;
                default:
                    break;
            }

            //добавляем линию на график
            if (set0.getValueCount() % limit == 0) {
                LimitLine limitLine = new LimitLine(set0.getValueCount());
                limitLine.setLineColor(Color.LTGRAY);

                lineChart.getXAxis().addLimitLine(limitLine);
            }

            lineChart.notifyDataSetChanged();

            // Fixing the visible range at countDots points and moving to xCount - countDots keeps
            // the newest points in view: with 130 points the view starts at x 10.
            lineChart.setVisibleXRange(countDots, countDots + 1);
            lineChart.moveViewToX(lineData.getXValCount() - countDots);

        }
    }

    /**
     * Replaces lineChart1's data with four series built from data at x 0 to n - 1, two on the left
     * axis and two on the right. The worker calls it with an empty list to reset the chart, and
     * addEntry relies on this series order. The redraw is requested through h1.
     */
    private void addDataToGraphs1(ArrayList<QPIGS> data, LineChart lineChart) {
        try {
            ArrayList<String> xVals = new ArrayList<>();

            for (int i = 0; i < data.size(); i++) {
                xVals.add(i + "");
            }

            ArrayList<Entry> listBBB_B = new ArrayList<>();
            ArrayList<Entry> listDDD_D = new ArrayList<>();
            ArrayList<Entry> listGGGG = new ArrayList<>();
            ArrayList<Entry> listMMMMM = new ArrayList<>();

            for (int i = 0; i < data.size(); i++) {
                listBBB_B.add(new Entry(data.get(i).getBBB_B(), i));
                listDDD_D.add(new Entry(data.get(i).getDDD_D(), i));
                listGGGG.add(new Entry(data.get(i).getGGGG(), i));
                listMMMMM.add(new Entry(data.get(i).getMMMMM(), i));
            }

            List<LineDataSet> dataSets = new ArrayList<>();

            dataSets.add(createLineDataSet(listBBB_B, context.getString(R.string.input_voltage), Color.RED, YAxis.AxisDependency.LEFT));
            dataSets.add(createLineDataSet(listDDD_D, context.getString(R.string.output_voltage), Color.GREEN, YAxis.AxisDependency.LEFT));

            dataSets.add(createLineDataSet(listGGGG, context.getString(R.string.power_consumption), Color.CYAN, YAxis.AxisDependency.RIGHT));
            dataSets.add(createLineDataSet(listMMMMM, context.getString(R.string.power_from_po), Color.MAGENTA, YAxis.AxisDependency.RIGHT));

            LineData lineData = new LineData(xVals, dataSets);

            lineChart.setData(lineData);
            lineChart.notifyDataSetChanged();
            h1.sendEmptyMessage(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as addDataToGraphs1 for lineChart2, with three series, one on the left axis and two on
     * the right, in the order addEntry's second case fills them.
     */
    private void addDataToGraphs2(ArrayList<QPIGS> data, LineChart lineChart) {
        try {
            ArrayList<String> xVals = new ArrayList<>();

            for (int i = 0; i < data.size(); i++) {
                xVals.add(i + "");
            }

            ArrayList<Entry> listJJ_JJ = new ArrayList<>();
            ArrayList<Entry> listKKK = new ArrayList<>();
            ArrayList<Entry> listPPPPP = new ArrayList<>();

            for (int i = 0; i < data.size(); i++) {
                listJJ_JJ.add(new Entry(data.get(i).getJJ_JJ(), i));
                listKKK.add(new Entry(data.get(i).getKKK(), i));
                listPPPPP.add(new Entry(data.get(i).getPPPPP(), i));
            }

            List<LineDataSet> dataSets = new ArrayList<>();

            dataSets.add(createLineDataSet(listJJ_JJ, context.getString(R.string.battery_voltage), Color.YELLOW, YAxis.AxisDependency.LEFT));
            dataSets.add(createLineDataSet(listKKK, context.getString(R.string.charging_current), Color.BLACK, YAxis.AxisDependency.RIGHT));
            dataSets.add(createLineDataSet(listPPPPP, context.getString(R.string.discharge_current), Color.BLUE, YAxis.AxisDependency.RIGHT));

            LineData lineData = new LineData(xVals, dataSets);

            lineChart.setData(lineData);
            lineChart.notifyDataSetChanged();
            h2.sendEmptyMessage(1);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows two bars from the period sums, the GGGG sum on the left axis and the MMMMM sum on the
     * right, each divided by 1800000 and rounded to three decimals; a count of 0 draws two zero
     * bars.
     */
    private void setBarChartData(QPIGS qpigsSum, long period) {
        try {
            ArrayList<String> xVals = new ArrayList<>();

            for (int i = 0; i < 2; i++) {
                xVals.add("" + i);
            }

            ArrayList<BarEntry> GGGG = new ArrayList<>();
            ArrayList<BarEntry> MMMMM = new ArrayList<>();

            if (qpigsSum.getCount() != 0) {
                //сумму мощностей переводим в кВтч
                float gSum = qpigsSum.getGGGG() / 1800000f;
                float mSum = qpigsSum.getMMMMM() / 1800000f;

                //оставляем три цифры после запятой, округление по правилам, чтобы ошибок не было с числом с плав. точкой
                DecimalFormat df = new DecimalFormat("###,###,##0.###");
                // Formatting the exact value, e.g. 1.23456 gives the text 1.235, which is then
                // read back as the bar value.
                BigDecimal bdG = new BigDecimal(gSum);
                BigDecimal bdM = new BigDecimal(mSum);

                String s1 = df.format(bdG);
                String s2 = df.format(bdM);

                // Commas become dots before Float.valueOf, which reads only a dot as the decimal
                // point.
                String f1 = s1.replace(",", ".");
                String f2 = s2.replace(",", ".");

                GGGG.add(new BarEntry(Float.valueOf(f1), 0));
                MMMMM.add(new BarEntry(Float.valueOf(f2), 1));
            } else {
                GGGG.add(new BarEntry(0f, 0));
                MMMMM.add(new BarEntry(0f, 1));
            }

            BarDataSet set1 = new BarDataSet(GGGG, context.getString(R.string.energy_consumed));
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            set1.setColor(Color.CYAN);

            BarDataSet set2 = new BarDataSet(MMMMM, context.getString(R.string.energy_from_jv));
            set2.setAxisDependency(YAxis.AxisDependency.RIGHT);
            set2.setColor(Color.MAGENTA);

            ArrayList<BarDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);
            dataSets.add(set2);

            BarData data = new BarData(xVals, dataSets);

            //устанавливаем значения данных по умолчанию в скрыт.
            data.setDrawValues(false);

            data.setGroupSpace(50); //устанавливаем пространство между группами

            barChart.setData(data);
            barChart.notifyDataSetChanged();
            h3.sendEmptyMessage(1);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Styles one series: no value labels or circles, a cubic line of width 3 with low curvature,
     * on the given axis and in the given color.
     */
    private LineDataSet createLineDataSet(List<Entry> yVals, String label, int color, YAxis.AxisDependency axisDependency) {
        LineDataSet set = new LineDataSet(yVals, label);

        set.setDrawValues(false);

        set.setAxisDependency(axisDependency);

        set.setDrawCubic(true);
        set.setCubicIntensity(0.05f);

        set.setDrawCircles(false);
        set.setLineWidth(3f);

        set.setColor(color);

        return set;
    }

    /**
     * Appends one line to csv_log.txt in exportDir, creating the folder and file when needed;
     * IOExceptions are only printed.
     */
    private void writeCsvLogFile(String data) {
        File dir = new File(exportDir);
        dir.mkdirs();

        File file1 = new File(exportDir, "csv_log.txt");

        if (!file1.exists()) {

            try {
                file1.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            // Append mode keeps the earlier log lines.
            FileWriter fileWriter = new FileWriter(file1, true);

            fileWriter.write(data + "\n");
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
