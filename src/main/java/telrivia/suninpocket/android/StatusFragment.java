/*
 * Shows live readings from an inverter and records them. getData starts a thread that, about every
 * two seconds while MainActivity reports a connection, copies its latest raw replies and posts
 * them to the main thread. There, parseQPIGS, parseQPIWS and parseQMOD update the views, insert
 * rows into the QPIGS and EVENTS tables and append text files under Documents/PocketSun. A second
 * thread waits for activity.isQID, then loads event descriptions from a cached JSON file or,
 * through GetEventsFileTask, from the server. parseQPIWS matches incoming flag strings against
 * those descriptions and sends matches with ExportEventTask. The lifecycle callbacks start and
 * stop both threads.
 */
package telrivia.suninpocket.android;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The host must be a MainActivity: onCreateView casts getActivity() to it, and both background
 * threads and every parse method read its connection state, stored replies and isQID flag.
 */
public class StatusFragment extends Fragment {

    /**
     * Static, so it is shared by all instances of the fragment. getData replaces it on every call
     * with a Handler bound to the calling thread, which is the main thread when called from
     * onCreateView or onStart, so posted work runs where views may be touched.
     */
    private static Handler uiHandler;
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * The trans_, house_, solar_ and battery_ labels are filled by parseQPIGS from fields of the
     * QPIGS reply; parseQMOD also hides or shows the two trans_ labels.
     */
    TextView trans_arg1;
    TextView trans_arg2;
    TextView house_arg1;
    TextView house_arg2;
    TextView house_arg3;
    TextView solar_arg1;
    TextView solar_arg2;
    TextView wind_arg1;
    TextView wind_arg2;
    TextView battery_arg1;
    TextView battery_arg2;
    private TextView tvQVFW2, tvQVFW, tvQPI, tvQID, tvStatus;

    String rString = null;

    /**
     * Flow images whose alpha is set to 1 or dimmed to 0.4 by parseQPIGS and parseQMOD. Since
     * parseQMOD runs after parseQPIGS in each polling pass, its settings win when both touch the
     * same image.
     */
    private ImageView imgInvHome, imgInvBat, imgTransInv, imgSolarBat, imgMillBat;
    private SharedPreferences sharedPreferences;
    private MainActivity activity;
    private DBHelper dbHelper;
    /**
     * Opened once per view in onCreateView and shared by the parse methods, which all run on the
     * main thread; onDestroyView closes the helper that owns it.
     */
    private SQLiteDatabase db;
    /**
     * Last QPIWS reply seen, whatever its content; parseQPIWS compares against it so an unchanged
     * flag string is recorded only once.
     */
    private String latestData;
    /**
     * Both paths name the same folder, so the cached events_descriptions.json sits beside log.txt
     * and the debug files.
     */
    private final String eventsDescriptionsPath = Environment.getExternalStorageDirectory() + "/Documents" + File.separator + "PocketSun";
    private final String debugPath = Environment.getExternalStorageDirectory() + "/Documents" + File.separator + "PocketSun";
    /**
     * Read and replaced only on the main thread: by getEventsConfigFile (posted through a
     * Handler), by GetEventsFileTask.onPostExecute and by parseQPIWS (posted through uiHandler).
     * The list itself is not synchronized.
     */
    private List<EventDescription> eventDescriptions = new ArrayList<>();
    /**
     * Holds the most recent export; each exportEvent call replaces it with a new task while
     * earlier tasks keep running on their own.
     */
    private ExportEventTask task;
    /**
     * thread is the polling loop from getData and is set to null in onStop, so onStart can tell it
     * must start a new one; descriptionsThread lives from onCreateView until onDestroyView
     * interrupts it.
     */
    private Thread thread, descriptionsThread;
    private boolean recieved = false;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.test_layout, container, false);
        // Throws ClassCastException if the host is any other activity.
        activity = (MainActivity) getActivity();
        //Info Transfer
        trans_arg1 = (TextView) v.findViewById(R.id.trans_arg1);
        trans_arg2 = (TextView) v.findViewById(R.id.trans_arg2);
        //Info House
        house_arg1 = (TextView) v.findViewById(R.id.house_arg1);
        house_arg2 = (TextView) v.findViewById(R.id.house_arg2);
        house_arg3 = (TextView) v.findViewById(R.id.house_arg3);
        //Info Solar
        solar_arg1 = (TextView) v.findViewById(R.id.solar_arg1);
        solar_arg2 = (TextView) v.findViewById(R.id.solar_arg2);
        //Info Wind
        wind_arg1 = (TextView) v.findViewById(R.id.wind_arg1);
        wind_arg2 = (TextView) v.findViewById(R.id.wind_arg2);
        //Info Battery
        battery_arg1 = (TextView) v.findViewById(R.id.battery_arg1);
        battery_arg2 = (TextView) v.findViewById(R.id.battery_arg2);
        //About model
        tvQID = (TextView) v.findViewById(R.id.tvQID);
        tvQPI = (TextView) v.findViewById(R.id.tvQPI);
        tvQVFW = (TextView) v.findViewById(R.id.tvQVFW);
        tvQVFW2 = (TextView) v.findViewById(R.id.tvQVFW2);
        tvStatus = (TextView) v.findViewById(R.id.tvStatus);
        //Ribbon
        imgInvHome = (ImageView) v.findViewById(R.id.imgInvHome);
        imgInvBat = (ImageView) v.findViewById(R.id.imgInvBat);
        imgTransInv = (ImageView) v.findViewById(R.id.imgTransInv);
        imgSolarBat = (ImageView) v.findViewById(R.id.imgSolarBat);
        imgMillBat = (ImageView) v.findViewById(R.id.imgMillBat);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        dbHelper = new DBHelper(getActivity());
        // If a writable database cannot be opened, a readable one is used instead. When that
        // database is read-only, SQLiteDatabase.insert reports failure by returning -1, and the
        // parse methods do not check it, so readings are still shown but not stored.
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            db = dbHelper.getReadableDatabase();
        }
        // The descriptions thread starts before polling, but nothing waits for it: QPIWS replies
        // that arrive before the descriptions load are matched against an empty list.
        getEventsDescriptionsThread();
        getData();
        return v;
    }

    /**
     * Starts a thread that checks activity.isQID once a second. The first time it is true, the
     * thread posts getEventsConfigFile to the main thread, so the load happens once per view,
     * however long the ID takes to appear.
     */
    public void getEventsDescriptionsThread() {
        // Created here on the main thread, so the posted getEventsConfigFile runs there and can
        // touch eventDescriptions and start an AsyncTask.
        final Handler handler = new Handler();
        descriptionsThread = new Thread(new Runnable() {
            public boolean done = false;

            @Override
            public void run() {
                // Ends once the descriptions are loaded, or when onDestroyView interrupts it.
                while (!done && !Thread.currentThread().isInterrupted()) {
                    try {
                        if (activity.isQID) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    getEventsConfigFile();
                                }
                            });
                            // After done is set, the loop still sleeps once more and then exits at
                            // the next check.
                            done = true;
                        }
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Thread.sleep clears the interrupt flag when it throws, so the flag is
                        // set again here; otherwise the while condition would not see it and the
                        // loop would keep polling.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        });
        descriptionsThread.start();
    }


    /**
     * Starts the polling loop. Each pass reads nine reply strings from MainActivity on the
     * background thread and hands them to the main thread, where they are parsed, stored and
     * logged.
     */
    private void getData() {
        uiHandler = new Handler();
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        if (activity.isConnected()) {
                            // Copied into finals each pass, so the posted Runnable works on this
                            // pass's values even if MainActivity receives newer replies before it
                            // runs; any of them may be null and is then skipped below.
                            final String qpigs = activity.getmQPIGS();
                            final String qid = activity.getmQID();
                            final String qpiws = activity.getmQPIWS();
                            final String qmod = activity.getmQMOD();
                            final String qpi = activity.getmQPI();
                            final String qvfw = activity.getmQVFW();
                            final String qvfw2 = activity.getmQVFW2();
                            final String qpiri = activity.getmQPIRI();
                            final String qflag = activity.getmQFLAG();

                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // write on UI thread
                                        if (activity.isConnected()) {
                                            StringBuilder data = new StringBuilder();
                                            String settings = "";
                                            if (qpigs != null) {
                                                // Parse order matters: parseQMOD runs last, so its
                                                // image alphas and trans_ visibility override what
                                                // parseQPIGS set in the same pass.
                                                parseQPIGS(qpigs);
                                                data.append(qpigs + "\n");
                                            }
                                            if (qpiws != null) {
                                                parseQPIWS(qpiws);
                                                data.append(qpiws + "\n");
                                            }
                                            if (qmod != null) {
                                                parseQMOD(qmod);
                                                data.append(qmod + "\n");
                                            }

                                            // QFLAG and QPIRI replies are not parsed, only logged.
                                            // They are joined with no separator, so "AB" and "CD"
                                            // give "ABCD", written as one timestamped line of
                                            // debug_settings.txt.
                                            if (qflag != null) {
                                                data.append(qflag + "\n");
                                                settings = settings.concat(qflag);
                                            }
                                            if (qpiri != null) {
                                                data.append(qpiri + "\n");
                                                settings = settings.concat(qpiri);
                                            }

                                            if (!settings.equals(""))
                                                writeDebugSettingsFile(settings, new Date().getTime() / 1000);


                                            // QID, QPI, QVFW and QVFW2 replies go only into the
                                            // log text in this method.
                                            if (qid != null) {
                                                data.append(qid + "\n");
                                            }
                                            if (qpi != null) {
                                                data.append(qpi + "\n");
                                            }
                                            if (qvfw != null) {
                                                data.append(qvfw + "\n");
                                            }
                                            if (qvfw2 != null) {
                                                data.append(qvfw2 + "\n");
                                            }
                                            // The log entry lists every present reply, one per
                                            // line, in the order QPIGS, QPIWS, QMOD, QFLAG, QPIRI,
                                            // QID, QPI, QVFW, QVFW2.
                                            if (!data.toString().equals(""))
                                                writeLogFile(data.toString());
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        // The pause follows each pass, whether or not the activity was connected,
                        // so passes start about two seconds plus the read time apart.
                        Thread.sleep(2000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Loads event descriptions from the cached JSON file if it exists, replacing the current list;
     * otherwise it asks the server, whose reply also writes the cache for next time.
     */
    private void getEventsConfigFile() {
        File sdCardFile = new File(eventsDescriptionsPath, "events_descriptions.json");
        if (sdCardFile.exists()) {
            eventDescriptions.clear();
            // readFile gives null for a file it cannot parse, such as an empty one.
            List<EventDescription> fromFile = new Tools().readFile(sdCardFile);
            if (fromFile != null) eventDescriptions.addAll(fromFile);
        } else {
            // Runs on the main thread through the posted Runnable, which is where
            // GetEventsFileTask must be created and executed.
            if (activity.isQID) {
                GetEventsFileTask task = new GetEventsFileTask(activity.getmQID(), "events");
                task.execute();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // On the first start, onCreateView has already started the loop, so thread is non-null and
        // nothing happens; after onStop has cleared it, a new loop and a new uiHandler are made.
        if (thread == null) getData();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The interrupt ends the getData loop, because its catch sits outside the while. onStart
        // starts a new one.
        thread.interrupt();
        thread = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the descriptions thread if it is still waiting for isQID. Closing dbHelper closes
        // db, which the parse methods must not use afterwards.
        descriptionsThread.interrupt();
        dbHelper.close();
    }

    /**
     * Maps a QMOD reply to a status text and adjusts the transfer labels and the flow images to
     * match.
     */
    public void parseQMOD(String data) {
        String status = "";
        // The switch compares the whole string, so the reply must be exactly one of the six
        // letters. Anything else, including extra spaces, falls to default and leaves status
        // empty, which clears tvStatus below.
        switch (data) {
            case "P":
                status = activity.getString(R.string.power_on);
                trans_arg1.setVisibility(View.INVISIBLE);
                trans_arg2.setVisibility(View.INVISIBLE);
                break;
            // 'S' and 'F' set the same visuals: imgInvBat gets drawable a7 and four images are
            // dimmed; only the status text differs.
            case "S":
                status = activity.getString(R.string.standby_mode);
                imgInvBat.setImageResource(R.drawable.a7);
                trans_arg1.setVisibility(View.INVISIBLE);
                trans_arg2.setVisibility(View.INVISIBLE);
                imgInvBat.setAlpha(0.4f);
                imgInvHome.setAlpha(0.4f);
                imgTransInv.setAlpha(0.4f);
                imgSolarBat.setAlpha(0.4f);
                break;
            // 'L' is the only mode that shows the trans_ labels; 'P' and 'H' hide them but leave
            // every image as parseQPIGS set it.
            case "L":
                status = activity.getString(R.string.connected_to_network);
                trans_arg1.setVisibility(View.VISIBLE);
                trans_arg2.setVisibility(View.VISIBLE);
                imgTransInv.setAlpha(1f);
                imgInvBat.setAlpha(1f);
                break;
            case "B":
                status = activity.getString(R.string.battery_operation);
                trans_arg1.setVisibility(View.INVISIBLE);
                trans_arg2.setVisibility(View.INVISIBLE);
                imgTransInv.setAlpha(0.4f);
                imgInvBat.setAlpha(1f);
                break;
            case "F":
                status = activity.getString(R.string.mistakenly_stop);
                imgInvBat.setImageResource(R.drawable.a7);
                trans_arg1.setVisibility(View.INVISIBLE);
                trans_arg2.setVisibility(View.INVISIBLE);
                imgInvBat.setAlpha(0.4f);
                imgInvHome.setAlpha(0.4f);
                imgTransInv.setAlpha(0.4f);
                imgSolarBat.setAlpha(0.4f);
                break;
            case "H":
                status = activity.getString(R.string.power_saving_mode);
                trans_arg1.setVisibility(View.INVISIBLE);
                trans_arg2.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
        tvStatus.setText(status);
    }

    /**
     * Parses a space-separated QPIGS reply: builds the status digits, inserts one QPIGS row, sets
     * the flow images and fills the labels, then appends the raw reply to debug.txt. Any
     * exception, from a short reply or a non-numeric field, is printed and ends the method at that
     * step.
     */
    public void parseQPIGS(String data) {
        try {
            long date = new Date().getTime() / 1000;
            // String.split drops trailing empty tokens, so a reply with fewer than 21 tokens makes
            // list.get(20) throw before any row is written. Two adjacent spaces give an empty
            // token, the case the isEmpty checks below handle.
            ArrayList<String> list = new ArrayList<>(Arrays.asList(data.split(" ")));

            ArrayList<Integer> deviceStatusList = new ArrayList<>();
            // Digits of field 16 are inserted at the front, reversing them, and those of field 20
            // are appended from last to first. For "00010110" and "011" the list is
            // 0,1,1,0,1,0,0,0 then 1,1,0, so B0 holds the last character of field 16.
            for (int i = 0; i < list.get(16).length(); i++) {
                deviceStatusList.add(0, Character.getNumericValue(list.get(16).charAt(i)));
            }
            if (!list.get(20).isEmpty()) {
                int newStatusesLength = list.get(20).length();
                for (int i = newStatusesLength - 1; i >= 0; i--) {
                    deviceStatusList.add(Character.getNumericValue(list.get(20).charAt(i)));
                }
            } else {
                // Without field 20, three zeros are appended so the list still reaches eleven
                // entries for B0 to B10; fewer than eight digits in field 16 make get(10) throw
                // before the insert.
                deviceStatusList.add(0);
                deviceStatusList.add(0);
                deviceStatusList.add(0);
            }

            ContentValues contentValues = new ContentValues();
            // Fields 0 to 15 are stored as the raw strings with leading zeros kept. DATE is Unix
            // seconds from the same clock reading later passed to the debug line.
            contentValues.put("DATE", date);
            contentValues.put("BBB_B", list.get(0));
            contentValues.put("CC_C", list.get(1));
            contentValues.put("DDD_D", list.get(2));
            contentValues.put("EE_E", list.get(3));
            contentValues.put("FFFF", list.get(4));
            contentValues.put("GGGG", list.get(5));
            contentValues.put("HHH", list.get(6));
            contentValues.put("III", list.get(7));
            contentValues.put("JJ_JJ", list.get(8));
            contentValues.put("KKK", list.get(9));
            contentValues.put("OOO", list.get(10));
            contentValues.put("TTTT", list.get(11));
            contentValues.put("EEEE", list.get(12));
            contentValues.put("UUU_U", list.get(13));
            contentValues.put("WW_WW", list.get(14));
            contentValues.put("PPPPP", list.get(15));
            contentValues.put("B0", deviceStatusList.get(0));
            contentValues.put("B1", deviceStatusList.get(1));
            contentValues.put("B2", deviceStatusList.get(2));
            contentValues.put("B3", deviceStatusList.get(3));
            contentValues.put("B4", deviceStatusList.get(4));
            contentValues.put("B5", deviceStatusList.get(5));
            contentValues.put("B6", deviceStatusList.get(6));
            contentValues.put("B7", deviceStatusList.get(7));
            contentValues.put("B8", deviceStatusList.get(8));
            contentValues.put("B9", deviceStatusList.get(9));
            contentValues.put("B10", deviceStatusList.get(10));
            final int MMMMM;
            // MMMMM comes from field 19 when it is present; otherwise it is field 12 times field
            // 14, rounded. Example: "0005" and "054.20" give 5 * 54.2 = 271.
            if (!list.get(19).isEmpty()) {
                MMMMM = Integer.parseInt(list.get(19));
            } else {
                float PPPVOLT = Float.parseFloat(list.get(14));
                MMMMM = Math.round(Integer.parseInt(list.get(12)) * PPPVOLT);
            }
            contentValues.put("MMMMM", String.valueOf(MMMMM));
            // ON_SERVER is written as 0 here, while parseQPGSN writes 1.
            contentValues.put("ON_SERVER", 0);
            // The row is inserted before any view is touched, so a later parse error still leaves
            // the reading stored but skips the labels and debug.txt.
            db.insert("QPIGS", null, contentValues);

            float PV;
            float MILLWATT;
            float BATTERYWATT;
            // Status entry 4 (column B4) alone decides imgInvHome's alpha.
            if (deviceStatusList.get(4) == 1) {
                imgInvHome.setAlpha(1f);
            } else {
                imgInvHome.setAlpha(0.4f);
            }
            String battery_A = "0";
            // Battery current shown: field 9 when B0 is 1 (drawable a6), otherwise field 15 when
            // it is non-zero (a5), otherwise "0" with a7 dimmed. The first two branches do not
            // reset imgInvBat's alpha; parseQMOD does for 'L' and 'B'.
            if (deviceStatusList.get(0) == 1) {
                imgInvBat.setImageResource(R.drawable.a6);
                battery_A = list.get(9);
            } else if (Integer.parseInt(list.get(15)) != 0) {
                imgInvBat.setImageResource(R.drawable.a5);
                battery_A = list.get(15);
            } else if (deviceStatusList.get(0) == 0 && Integer.parseInt(list.get(15)) == 0) {
                imgInvBat.setImageResource(R.drawable.a7);
                imgInvBat.setAlpha(0.4f);
            }
            if (deviceStatusList.get(1) == 1) {
                imgSolarBat.setAlpha(1f);
            } else {
                imgSolarBat.setAlpha(0.4f);
            }
            // imgMillBat is dimmed on every reply that gets this far.
            imgMillBat.setAlpha(0.4f);
            // MILLWATT is field 5 plus, when B0 is 1, field 8 times field 9. Example: "0450",
            // "52.10" and "010" with B0 = 1 give 450 + 521 = 971.0; with B0 = 0 the result is
            // 450.0.
            PV = Float.parseFloat(list.get(5));
            BATTERYWATT = Float.parseFloat(list.get(8)) * Integer.parseInt(list.get(9));
            MILLWATT = PV + deviceStatusList.get(0) * BATTERYWATT;
            trans_arg1.setText(MILLWATT + activity.getString(R.string.watt));
            // Numeric fields are parsed before display, which strips leading zeros and prints
            // floats with a decimal point; "0450" in field 5 shows as 450.0 followed by the watt
            // string, and "050" in field 6 as 50%.
            trans_arg2.setText(Float.parseFloat(list.get(0)) + activity.getString(R.string.volt) + "  " + Float.parseFloat(list.get(1)) + activity.getString(R.string.hertz));
            house_arg1.setText(Float.parseFloat(list.get(5)) + activity.getString(R.string.watt));
            house_arg2.setText(Float.parseFloat(list.get(2)) + activity.getString(R.string.volt) + "  " + Float.parseFloat(list.get(3)) + activity.getString(R.string.hertz));
            house_arg3.setText(Integer.parseInt(list.get(6)) + "%");
            battery_arg1.setText(Float.parseFloat(list.get(8)) + activity.getString(R.string.volt) + "\n" + Integer.parseInt(battery_A) + activity.getString(R.string.ampere));
            battery_arg2.setText(Integer.parseInt(list.get(10)) + "%");
            solar_arg1.setText(MMMMM + activity.getString(R.string.watt));
            solar_arg2.setText(Float.parseFloat(list.get(13)) + activity.getString(R.string.volt) + "  " + Float.parseFloat(list.get(12)) + activity.getString(R.string.ampere));
            // Reached only when every step above succeeded; it is given the same DATE value that
            // went into the row.
            writeDebugQPIGSFile(data, date);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a reply with a different field layout, writing into the same QPIGS columns. Status
     * digits come from field 19 only, fields 4 to 14, 25 and 26 fill the values, and the home,
     * battery and solar images use B1, B6 and B5 instead of B4, B0 and B1.
     */
    private void parseQPGSN(String data) {
        try {
            long date = new Date().getTime() / 1000;
            ArrayList<String> list = new ArrayList<>(Arrays.asList(data.split(" ")));

            ArrayList<Integer> deviceStatusList = new ArrayList<>();
            // Field 19's digits are reversed as in parseQPIGS; with fewer than eight, get(7)
            // throws before the insert.
            for (int i = 0; i < list.get(19).length(); i++) {
                deviceStatusList.add(0, Character.getNumericValue(list.get(19).charAt(i)));
            }

            ContentValues contentValues = new ContentValues();
            contentValues.put("DATE", date);                           // дата
            contentValues.put("BBB_B", list.get(4));            // Входящее питание VGRID
            contentValues.put("CC_C", list.get(5));             // частота VGRID
            contentValues.put("DDD_D", list.get(6));            // Исходящее питание -> Active_loadVoltage
            contentValues.put("EE_E", list.get(7));             // частота -> Active_loadFrequency
            contentValues.put("FFFF", list.get(8));             // мощность -> Active_loadPower
            contentValues.put("GGGG", list.get(9));             // мощность в ВА -> Active_loadOutput
            contentValues.put("HHH", list.get(10));              // нагрузки -> Percentage_loadOutput
            contentValues.put("JJ_JJ", list.get(11));            // Active_BatteryVoltage напряжение батареи
            contentValues.put("KKK", list.get(12));             // (отрицательное - идет набор, положительное - отдача) Active_loadbattery_Current
            contentValues.put("OOO", list.get(13));              // емкость обратного отсчета (10-100%), пока не будет 100% инвертор не запускается
            contentValues.put("EEEE", list.get(25));
            contentValues.put("UUU_U", list.get(14));            // ток на зарядку Pv_voltage NC/NC/000.0 *
            contentValues.put("PPPPP", list.get(26));
            contentValues.put("B0", deviceStatusList.get(0));         //Работа от сети
            contentValues.put("B1", deviceStatusList.get(1));         //Запуск преорбразователя
            contentValues.put("B2", deviceStatusList.get(2));
            contentValues.put("B3", deviceStatusList.get(3));         //Режим работы Bypass
            contentValues.put("B4", deviceStatusList.get(4));         //Работа инвертора на дом
            contentValues.put("B5", deviceStatusList.get(5));         //Солнечные панели Используются (питает инвертор)
            contentValues.put("B6", deviceStatusList.get(6));         //Работа от аккумулятора(+ток/- отдача)/сохранят от глубокого разряда
            contentValues.put("B7", deviceStatusList.get(7));         //зарядка батареи
            // B8 to B10 are put only when field 19 has exactly eleven digits; otherwise those
            // columns are left out of the row.
            if (deviceStatusList.size() == 11) {
                contentValues.put("B8", deviceStatusList.get(8));
                contentValues.put("B9", deviceStatusList.get(9));
                contentValues.put("B10", deviceStatusList.get(10));
            }
            contentValues.put("ON_SERVER", 1);
            db.insert("QPIGS", null, contentValues);
            float PV;
            float MILLWATT;
            float BATTERYWATT;
            String battery_A = "--";
            if (deviceStatusList.get(1) == 1) {
                imgInvHome.setAlpha(1f);
            } else {
                imgInvHome.setAlpha(0.4f);
            }
            if (deviceStatusList.get(6) == 1) {
                imgInvBat.setImageResource(R.drawable.a6);
                battery_A = list.get(12);
            } else if (Integer.parseInt(list.get(26)) != 0) {
                imgInvBat.setImageResource(R.drawable.a5);
                battery_A = list.get(26);
            } else if (deviceStatusList.get(6) == 0 && Integer.parseInt(list.get(26)) == 0) {
                imgInvBat.setImageResource(R.drawable.a7);
                imgInvBat.setAlpha(0.4f);
            }
            if (deviceStatusList.get(5) == 1) {
                imgSolarBat.setAlpha(1f);
            } else {
                imgSolarBat.setAlpha(0.4f);
            }
            imgMillBat.setAlpha(0.4f);
            PV = Float.parseFloat(list.get(9));
            BATTERYWATT = Float.parseFloat(list.get(11)) * Integer.parseInt(list.get(12));
            MILLWATT = PV + deviceStatusList.get(6) * BATTERYWATT;
            trans_arg1.setText(MILLWATT + getString(R.string.watt));
            trans_arg2.setText(Float.parseFloat(list.get(4)) + getString(R.string.volt) + "  " + Float.parseFloat(list.get(5)) + getString(R.string.hertz));
            house_arg1.setText(Float.parseFloat(list.get(9)) + getString(R.string.watt));
            house_arg2.setText(Float.parseFloat(list.get(6)) + getString(R.string.volt) + "  " + Float.parseFloat(list.get(7)) + getString(R.string.hertz));
            house_arg3.setText(Integer.parseInt(list.get(10)) + "%");
            battery_arg1.setText(Float.parseFloat(list.get(11)) + getString(R.string.volt) + "\n" + Integer.parseInt(battery_A) + "А");
            battery_arg2.setText(Integer.parseInt(list.get(13)) + "%");
            solar_arg1.setText(Integer.parseInt(list.get(25)) * Float.parseFloat("0.0") + getString(R.string.watt));
            solar_arg2.setText(Float.parseFloat(list.get(14)) + getString(R.string.volt) + "  " + Float.parseFloat(list.get(25)) + "А");

            writeDebugQPIGSFile(data, date);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a QPIWS flag string into EVENTS rows. A new, well-formed string with at least one '1'
     * is matched against eventDescriptions, each match is inserted, and when conditions allow, all
     * matches are sent in one export.
     */
    private void parseQPIWS(String data) {
        boolean incorrectData = false;
        StringBuilder eventParams = new StringBuilder();
        try {
            // A string with no '1' goes straight to updating latestData, so an all-zero reply
            // still counts as the last one seen.
            if (data.contains("1")) {
                for (int i = 0; i < data.length(); i++) {
                    char mChar = data.charAt(i);
                    // Any character other than '0' or '1', such as a space or a newline, marks the
                    // whole string as malformed, and nothing is recorded for it.
                    if (mChar != '0' && mChar != '1') {
                        incorrectData = true;
                    }
                }
                // Example: "0100", "0000", "0100" in a row record the first and third, since the
                // middle one replaced latestData; two equal strings in a row are recorded once.
                if (!incorrectData && !data.equals(latestData)) {
                    long date = new Date().getTime() / 1000;
                    writeDebugQPIWSFile(data, new Date().getTime());
                    ContentValues contentValues = new ContentValues();
                    if (eventDescriptions == null) {
                        contentValues.put("DATE", date);
                        contentValues.put("CODE", "-1");
                        db.insert("EVENTS", null, contentValues);
                        eventParams.append("1,-1");
                    } else {
                        //прогоняем список полученных с инвертора ошибок и получаем позиции символов '1', далее сравниваем их с позициями событий с сервера
                        //если один набор позиций содержит другой, то записываем это событие в базу, а потом отправляем на сервер
                        ArrayList<Integer> positions = new ArrayList<>();
                        // Collects the index of each '1'; "01001" gives [1, 4].
                        for (int i = 0; i < data.length(); i++) {
                            int value = Character.digit(data.charAt(i), 10);
                            if (value == 1) {
                                positions.add(i);
                            }
                        }
                        for (int i = 0; i < eventDescriptions.size(); i++) {
                            boolean flag = true;
                            EventDescription eventDescription = eventDescriptions.get(i);
                            ArrayList<Integer> eventsPositions = eventDescription.getPositions();
                            // A description matches when its position set and the reply's contain
                            // one another, checked from the larger side. Example with reply [1,
                            // 4]: [1] matches, [1, 4, 7] matches, [4, 7] does not, and a
                            // description with no positions matches any reply.
                            if (eventsPositions.size() >= positions.size()) {
                                if (!eventsPositions.containsAll(positions))
                                    flag = false;
                            } else if (eventsPositions.size() < positions.size()) {
                                if (!positions.containsAll(eventsPositions))
                                    flag = false;
                            }
                            // Descriptions without a dependency are recorded on a position match
                            // alone. Dependent ones also need getStatus() to equal the digit at
                            // index 1 of the reply, so with "01001" only those with status 1 pass.
                            if (flag && !eventDescription.getDependency()) {
                                contentValues.clear();
                                contentValues.put("DATE", date);
                                contentValues.put("CODE", eventDescription.getCode());
                                db.insert("EVENTS", null, contentValues);
                                // Each match adds one EVENTS row with the shared DATE and appends
                                // status#code#title to the export text, ';' between two matches.
                                if (eventParams.length() != 0) eventParams.append(";");
                                eventParams.append(String.valueOf(eventDescription.getStatus())).append("#").append(String.valueOf(eventDescription.getCode())).append("#").append(String.valueOf(eventDescription.getTitle()));
                            } else if (flag && eventDescription.getDependency() && eventDescription.getStatus() == Character.digit(data.charAt(1), 10)) {
                                contentValues.clear();
                                contentValues.put("DATE", date);
                                contentValues.put("CODE", eventDescription.getCode());
                                db.insert("EVENTS", null, contentValues);
                                if (eventParams.length() != 0) eventParams.append(";");
                                eventParams.append(String.valueOf(eventDescription.getStatus())).append("#").append(String.valueOf(eventDescription.getCode())).append("#").append(String.valueOf(eventDescription.getTitle()));
                            }
                        }
                    }
                    latestData = data;

                    // Export needs a match, a known QID and an internet connection. Without them,
                    // the matches exist only as EVENTS rows.
                    if (eventParams.length() != 0 && activity.isQID && (new Tools().isInternetConnected(getActivity())))
                        exportEvent(activity.getmQID(), new Tools().getDateTimeGMTFromMilliseconds(new Date().getTime(), "yy.MM.dd.HH.mm.ss"), eventParams.toString());
                }
            }
            latestData = data;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts an ExportEventTask; AsyncTask.execute must be called on the main thread, which holds
     * for parseQPIWS.
     */
    private void exportEvent(String qid, String date, String event) {
        task = new ExportEventTask(qid, date, event);
        task.execute();
    }

    /**
     * Posts one batch of events for a device, off the main thread, to the URL in
     * R.string.server_export_event_url.
     */
    private class ExportEventTask extends AsyncTask<Void, Void, String> {

        private final String qid;
        private final String date;
        private final String event;

        public ExportEventTask(String qid, String date, String event) {
            this.qid = qid;
            this.date = date;
            this.event = event;
        }

        @Override
        protected String doInBackground(Void... params) {
            RestClient client = new RestClient();
            String s = "";
            RequestBody body;

            try {
                // Form fields: devid is the QID, date is the formatted time, and event holds the
                // matched entries joined by ';'. Any failure, including a network error, is
                // printed and leaves the result empty.
                body = new FormEncodingBuilder()
                        .add("devid", qid)
                        .add("date", date)
                        .add("event", event)
                        .build();
                s = client.Post(getString(R.string.server_export_event_url), body);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return s;
        }
    }

    /**
     * Fetches the event descriptions of a given type for a device from the server. On a usable
     * reply it replaces eventDescriptions and caches the reply text in events_descriptions.json.
     */
    private class GetEventsFileTask extends AsyncTask<Void, Void, String> {

        private final String qid;
        private final String type;

        public GetEventsFileTask(String qid, String type) {
            this.qid = qid;
            this.type = type;
        }

        @Override
        protected String doInBackground(Void... params) {
            String sets = "";
            RestClient client = new RestClient();
            RequestBody body;

            body = new FormEncodingBuilder()
                    .add("devid", qid)
                    .add("gtype", type)
                    .build();
            try {
                // The endpoint is getinfop.php under R.string.base_url; an exception leaves sets
                // empty, which onPostExecute then ignores.
                sets = client.Post(getString(R.string.base_url) + "getinfop.php", body);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return sets;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            Log.i("events:", s);
            // An empty reply or the literal "Bad request." leaves the current descriptions and the
            // cache file untouched.
            if (s.equals("") || s.equals("Bad request.")) {
                return;
            }

            // A reply that is not a list of descriptions keeps the current ones too.
            List<EventDescription> listDescriptions = new Tools().parseEventDescriptions(s);
            if (listDescriptions == null) return;
            // From here the list is replaced even when the parsed result is empty.
            eventDescriptions.clear();
            eventDescriptions.addAll(listDescriptions);

            //тут записываем в файл, чтобы лишний раз не запрашивать с сервера
            if (eventDescriptions.size() != 0) {
                try {
                    File sdCardFile = new File(eventsDescriptionsPath);
                    if (!sdCardFile.exists()) {
                        sdCardFile.mkdirs();
                    }
                    File file = new File(sdCardFile, "events_descriptions.json");
                    if (!file.exists())
                        file.createNewFile();
                    try {
                        // The raw server text, not a re-serialised list, overwrites the file
                        // (append is false); getEventsConfigFile later reads it back with
                        // Tools.readFile.
                        FileWriter fw = new FileWriter(file, false);
                        fw.write(s);
                        fw.close();
                    } catch (IOException io) {
                        io.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }


    /**
     * Appends one entry to log.txt: a timestamp line, then the replies, then an empty line, since
     * data already ends in a newline.
     */
    private void writeLogFile(String data) {
        File sdCardFile = new File(debugPath);
        sdCardFile.mkdirs();

        File file = new File(debugPath, "log.txt");
        // The folder is created but log.txt is not; until that file exists, each call writes
        // nothing.
        if (file.exists()) {
            try {
                String info;
                FileWriter fw = new FileWriter(file, true);
                info = new Tools().getDateTimeGMTFromMilliseconds(new Date().getTime()) + "\n" + data + "\n";
                fw.write(info);
                fw.close();
            } catch (IOException io) {
                io.printStackTrace();
            }
        }
    }

    /**
     * Appends "<time> :: <reply>" to debug.txt, but only if the file already exists, like the
     * other writers here.
     */
    private void writeDebugQPIGSFile(String data, long datetime) {
        File sdCardFile = new File(debugPath);
        sdCardFile.mkdirs();

        File file = new File(debugPath, "debug.txt");
        if (file.exists()) {
            try {
                FileWriter fw = new FileWriter(file, true);
                fw.write(new Tools().getDateTimeGMTFromMilliseconds(datetime) + " :: " + data + "\n");
                fw.close();
            } catch (IOException io) {
                io.printStackTrace();
            }
        }
    }

    /**
     * Same pattern for debug_settings.txt, which receives the joined QFLAG and QPIRI text.
     */
    private void writeDebugSettingsFile(String data, long datetime) {
        File sdCardFile = new File(debugPath);
        sdCardFile.mkdirs();

        File file = new File(debugPath, "debug_settings.txt");
        if (file.exists()) {
            try {
                FileWriter fw = new FileWriter(file, true);
                fw.write(new Tools().getDateTimeGMTFromMilliseconds(datetime) + " :: " + data + "\n");
                fw.close();
            } catch (IOException io) {
                io.printStackTrace();
            }
        }
    }

    /**
     * Same pattern for debug_events.txt; parseQPIWS calls it once for each new, well-formed flag
     * string.
     */
    private void writeDebugQPIWSFile(String data, long datetime) {
        File sdCardFile = new File(debugPath);
        sdCardFile.mkdirs();

        File file = new File(debugPath, "debug_events.txt");
        if (file.exists()) {
            try {
                FileWriter fw = new FileWriter(file, true);
                fw.write(new Tools().getDateTimeGMTFromMilliseconds(datetime) + " :: " + data + "\n");
                fw.close();
            } catch (IOException io) {
                io.printStackTrace();
            }
        }
    }

    /**
     * Adds the items of R.menu.menu_tab1 to the host's options menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_tab1, menu);
    }

    /**
     * No item is handled here; every selection goes to the default Fragment handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

}
