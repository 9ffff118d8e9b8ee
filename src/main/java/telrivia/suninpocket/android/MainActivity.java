/*
 * Links over Bluetooth serial to a device, polls it with a fixed set of request frames and uploads
 * stored readings to a server. onCreate builds the tab pager and opens the database. It then wires
 * the BluetoothSPP listeners and starts two background loops. The poll loop receives each reply
 * through the shared mData and haveData fields. The upload loop gathers rows not yet on the server
 * every fifteen minutes and has them averaged per minute into ten-minute batches. Each batch is
 * posted with the device ID from QID or QSID, and its rows are marked as sent once the server
 * answers "Ok". Event descriptions come from a local JSON file or, if that file is absent, from
 * the server, whose reply is then saved to that file.
 */
package telrivia.suninpocket.android;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetotohspp.library.BluetoothSPP;
import app.akexorcist.bluetotohspp.library.BluetoothState;
import app.akexorcist.bluetotohspp.library.DeviceList;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * State shared by the main thread, the Bluetooth listener and the two loops lives in plain fields,
 * which other classes read through the getters below.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Each request frame is built once per activity from its command string by CRC.calcC and
     * reused by the poll loop and sendQSID.
     */
    private final byte[] qpigs = new CRC().calcC("!gQPIGS");
    private final byte[] qpiws = new CRC().calcC("!wQPIWS");
    private final byte[] qpi = new CRC().calcC("!pQPI");
    private final byte[] qid = new CRC().calcC("!iQID");
    private final byte[] qdi = new CRC().calcC("!dQDI");
    private final byte[] qmod = new CRC().calcC("!mQMOD");
    private final byte[] qvfw = new CRC().calcC("!fQVFW");
    private final byte[] qvfw2 = new CRC().calcC("!vQVFW2");
    private final byte[] qsid = new CRC().calcC("!sQSID");
    private final byte[] qpiri = new CRC().calcC("!rQPIRI");
    private final byte[] qflag = new CRC().calcC("!lQFLAG");
    /**
     * Folder on shared external storage that holds events_descriptions.json and inputstream.txt;
     * getFilesPath hands the same path to other classes.
     */
    private final String filesPath = Environment.getExternalStorageDirectory() + "/Documents" + File.separator + "PocketSun";
    /**
     * Fifteen minutes in milliseconds, 15 * 60 * 1000 = 900000, slept between passes of the upload
     * loop.
     */
    private static final long CHECK_LOCAL_DATA_INTERVAL = 15 * 60 * 1000;
    private BluetoothSPP bt;
    private File path;
    /**
     * Serves both as the page count given to the adapter and as the off-screen limit, so all five
     * tabs stay created while the user swipes.
     */
    final int numbOfTabs = 5;
    ViewPagerAdapter adapter;
    ViewPager pager;
    SlidingTabLayout tabs;
    Toolbar toolbar;
    /**
     * Set and cleared only by the Bluetooth connection callbacks; the poll loop sends nothing
     * while it is false.
     */
    private boolean connected = false;
    private String device_name = "";
    private String device_address = "";
    private SharedPreferences sharedPreferences;
    private TextView tvStatus;
    /**
     * Last accepted reply, stripped of its framing by the data listener. Together with haveData it
     * forms a one-slot handoff from the listener to the poll loop.
     */
    public String mData = "";
    /**
     * True until the first onStart ends, so enabling Bluetooth and auto-connecting are tried only
     * on that first start.
     */
    private boolean firstStart = true;
    /**
     * Latest reply text for each command, filled by the poll loop and read elsewhere through the
     * getters; the disconnect and failure callbacks set all of them to null.
     */
    public String mQPIGS;
    public String mQPIWS;
    public String mQPI;
    public String mQID;
    public String mQDI;
    public String mQMOD;
    public String mQVFW;
    public String mQVFW2;
    public String mQPGSN;
    public String mQPIRI;
    public String mQFLAG;
    /**
     * Mark which one-time queries have been answered. The poll loop skips a command once its flag
     * is true, and both link-loss callbacks reset the flags so each query is asked again on the
     * next link. isQID also gates the upload loop and the events download.
     */
    public boolean isQDI = false;
    public boolean isQMOD = false;
    public boolean isQVFW = false;
    public boolean isQID = false;
    public boolean isQPI = false;
    public boolean isQVFW2 = false;
    public boolean isQPIRI = false;
    public boolean isQFLAG = false;
    /**
     * True while the user wants to stay linked: set on connect and cleared by the disconnect menu
     * item and onDestroy. It drives the 5 s reconnect and which menu item is shown.
     */
    private boolean reconnect = false;
    /**
     * Milliseconds the poll loop waits after each send before looking for a reply; QPIGS gets 100
     * ms more.
     */
    private int timeSleep = 500;
    /**
     * Loaded from the "qsid" preference in onResume and only read through isNeedQSID.
     */
    private boolean needQSID = false;
    /**
     * While true, the poll loop stays linked but sends nothing.
     */
    private boolean pause = false;
    private List<EventDescription> eventDescriptions = new ArrayList<>();

    /**
     * Mirrors the "updateConfigFiles" preference: onResume reloads it, and the setter writes it
     * back.
     */
    private boolean needUpdateConfigFiles = false;
    public boolean isNeedUpdateConfigFiles() {
        return needUpdateConfigFiles;
    }
    /**
     * Keeps the field and the stored preference in step; apply queues the write without blocking
     * the caller.
     */
    public void setNeedUpdateConfigFiles(boolean needUpdateConfigFiles) {
        this.needUpdateConfigFiles = needUpdateConfigFiles;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("updateConfigFiles", needUpdateConfigFiles);
        editor.apply();

    }

    public String getFilesPath() {
        return filesPath;
    }
    /**
     * Returns the live list, which getEventsConfigFile and GetEventsFileTask clear and refill in
     * place; after setEventDescriptions swaps in another list, those refill that one instead.
     */
    public List<EventDescription> getEventDescriptions() {
        return eventDescriptions;
    }
    public void setEventDescriptions(List<EventDescription> eventDescriptions) {
        this.eventDescriptions = eventDescriptions;
    }

    /**
     * The data listener sets this when it accepts a reply, and the poll loop clears it after
     * copying getData, so one reply is not read as the answer to the next command.
     */
    private boolean haveData = false;
    public boolean isHaveData() {
        return haveData;
    }
    public void setHaveData(boolean haveData) {
        this.haveData = haveData;
    }
    public String getData() {
        return mData;
    }
    public String getmQPIGS() {
        return mQPIGS;
    }
    public String getmQPIWS() {
        return mQPIWS;
    }
    public String getmQPI() {
        return mQPI;
    }
    public String getmQID() {
        return mQID;
    }
    public String getmQDI() {
        return mQDI;
    }
    public String getmQMOD() {
        return mQMOD;
    }
    public String getmQVFW() {
        return mQVFW;
    }
    public String getmQVFW2() {
        return mQVFW2;
    }
    public String getmQPGSN() {
        return mQPGSN;
    }
    public String getmQPIRI() {
        return mQPIRI;
    }
    public String getmQFLAG() {
        return mQFLAG;
    }
    public boolean isNeedQSID() {
        return needQSID;
    }
    /**
     * Exposes the BluetoothSPP so other classes can send on the same link.
     */
    public BluetoothSPP getBt() {
        return bt;
    }
    public boolean isPause() {
        return pause;
    }
    public void setPause(boolean pause) {
        this.pause = pause;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loads the last device saved by onDeviceConnected, so autoConnectToLastDevice can return
        // to it on the first start.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        device_name = sharedPreferences.getString("device_name", "");
        device_address = sharedPreferences.getString("device_address", "");
        setContentView(R.layout.activity_main);
        tvStatus = (TextView) findViewById(R.id.tvStatus);

        //Инициализация и настройка ToolBar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.app_name));
        setSupportActionBar(toolbar);

        //Инициализация и настройка View
        path = new File(getFilesDir(), "configs");
        // Tab titles come from the tabs string array; the adapter is told to build numbOfTabs
        // pages.
        adapter = new ViewPagerAdapter(getSupportFragmentManager(), getResources().getStringArray(R.array.tabs), numbOfTabs);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setOffscreenPageLimit(numbOfTabs);
        pager.setAdapter(adapter);
        tabs = (SlidingTabLayout) findViewById(R.id.tabs);
        tabs.setDistributeEvenly(true);
        tabs.setViewPager(pager);

        DBHelper dbHelper = new DBHelper(this);
        // A read-only handle is used when a writable one can't be opened. The db field then serves
        // checkLocalData, while the ON_SERVER updates in ExportDataTask go through its own catch.
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            db = dbHelper.getReadableDatabase();
        }

        //инициализация Bluetooth интерфейса
        bt = new BluetoothSPP(this);
        // Each callback updates the status line and calls invalidateOptionsMenu, so
        // onPrepareOptionsMenu picks the menu item that matches reconnect.
        bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
            public void onDeviceConnected(String name, String address) {
                Log.i("Check", "Connection : Connected");
                connected = true;
                // Setting reconnect here arms the automatic retry in onDeviceDisconnected. The
                // name and address are saved so the next launch can return to this device.
                reconnect = true;
                setConnectionStatus(getString(R.string.connected_to_device) + " " + name);
                device_name = name;
                device_address = address;
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("device_name", device_name);
                editor.putString("device_address", device_address);
                editor.apply();
                invalidateOptionsMenu();
            }

            public void onDeviceDisconnected() {
                Log.i("Check", "Connection : Disconnected");
                connected = false;
                // Clears every cached reply and query flag, so nothing from the old link stays
                // visible and the one-time queries run again after reconnecting.
                mQPI = mQID = mQMOD = mQVFW = mQVFW2 = mQDI = mQFLAG = mQPIRI = mQPGSN = mQPIGS = mQPIWS = null;
                isQPI = isQID = isQMOD = isQVFW = isQVFW2 = isQDI = isQFLAG = isQPIRI = false;
                // Reconnects only if the user has not chosen disconnect and an address is known.
                // connect() runs 5 s later, without holding up the main thread, unless the user
                // has chosen disconnect meanwhile.
                if (reconnect && !device_address.equals("")) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (reconnect) bt.connect(device_address);
                        }
                    }, 5000);// 5 sec
                } else {
                    setConnectionStatus(getString(R.string.no_bluetooth_connection));
                    invalidateOptionsMenu();
                }
            }

            public void onDeviceConnectionFailed() {
                Log.i("Check", "Connection : Failed");
                connected = false;
                mQPI = mQID = mQMOD = mQVFW = mQVFW2 = mQDI = mQFLAG = mQPIRI = mQPGSN = mQPIGS = mQPIWS = null;
                isQPI = isQID = isQMOD = isQVFW = isQVFW2 = isQDI = isQFLAG = isQPIRI = false;
                // A failed attempt schedules no retry: only onDeviceDisconnected does that, and
                // only while reconnect is true.
                bt.disconnect();
                setConnectionStatus(getString(R.string.connect_failed));
                invalidateOptionsMenu();
            }
        });

        bt.setAutoConnectionListener(new BluetoothSPP.AutoConnectionListener() {
            public void onNewConnection(String name, String address) {
                Log.i("Check", "New Connection - " + name + " - " + address);
            }

            public void onAutoConnectionStarted() {
                Log.i("Check", "Auto connection started");
            }
        });

        bt.setBluetoothStateListener(new BluetoothSPP.BluetoothStateListener() {
            @Override
            public void onServiceStateChanged(int state) {
                // Only the connecting state changes the screen; the other states are just logged.
                if (state == BluetoothState.STATE_CONNECTED)
                    Log.i("Check", "State : Connected");
                else if (state == BluetoothState.STATE_CONNECTING) {
                    Log.i("Check", "State : Connecting");
                    setConnectionStatus(getString(R.string.connection));
                } else if (state == BluetoothState.STATE_LISTEN)
                    Log.i("Check", "State : Listen");
                else if (state == BluetoothState.STATE_NONE) {
                    Log.i("Check", "State : None");
                }
            }
        });

        bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            @Override
            public void onDataReceived(byte[] data, String message) {
                // Accepts only replies that start with '!' and contain neither "NAKss" nor "ACK".
                // Anything else leaves mData null and haveData as it was.
                try {
                    // Because mData is cleared first, a rejected message that arrives while an
                    // unread reply is pending makes getData return null for it.
                    mData = null;
                    if (message.charAt(0) == '!' && !message.contains("NAKss") && !message.contains("ACK")) {
                        // Drops the first three characters and the last two. Example: a
                        // 10-character message gives substring(3, 8), five characters. Messages
                        // shorter than 7 keep only the fourth character. One shorter than 4, or an
                        // empty one at charAt(0), throws and is caught below.
                        mData = message.substring(3, message.length() < 7 ? 4 : message.length() - 2);
                        setHaveData(true);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Both loops start here and run until onDestroy interrupts them. The upload loop's Handler
        // is created on the main thread in this call, so the batches it posts start from there.
        sendDataThread();
        sendLocalDataToServerThread();
    }

    // Loads the event descriptions once, as soon as the device ID is known
    private void getEventsDescriptionsThread() {
        // Checks isQID once a second and, the first time it is true, posts getEventsConfigFile to
        // the Handler of the calling thread. After that the loop only sleeps.
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            // Keeps the load to a single call, since the while loop itself has no exit.
            public boolean done = false;

            @Override
            public void run() {
                while (true) {
                    try {
                        if (!done && isQID) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    getEventsConfigFile();
                                }
                            });
                            done = true;
                        }
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * start marks the first pass of the upload loop. needCheckLocalData records that a check is
     * owed: it is set after the first pass and during every offline pass, and cleared after an
     * online check.
     */
    private boolean start = true;
    private boolean needCheckLocalData = false;
    private Thread uploadThread;
    /**
     * Sleeps CHECK_LOCAL_DATA_INTERVAL between passes. The first pass sends unsent rows if the
     * device is online and the ID is known, then leaves needCheckLocalData set so the next online
     * pass checks again. Later passes set the flag while offline and, once online with the ID
     * known, query once and clear it. Rows found are handed to sendDefferedData through the
     * Handler.
     */
    private void sendLocalDataToServerThread() {
        final Handler handler = new Handler();
        uploadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        if (start) {
                            // isQID is required because each upload is labelled with mQID; without
                            // it the pass sends nothing, yet start is still cleared.
                            if (new Tools().isInternetConnected(MainActivity.this) && isQID) {
                                final List<QPIGS> data = checkLocalData();
                                if (data.size() != 0) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            sendDefferedData(data);
                                        }
                                    });
                                }
                            }
                            start = false;
                            needCheckLocalData = true;
                        } else {
                            if (!new Tools().isInternetConnected(MainActivity.this)) {
                                needCheckLocalData = true;
                            } else {
                                if (needCheckLocalData && isQID) {
                                    final List<QPIGS> data = checkLocalData();
                                    if (data.size() != 0) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                sendDefferedData(data);
                                            }
                                        });
                                    }
                                    // Cleared even when no rows were found, so while the device
                                    // stays online no further query runs until a pass finds it
                                    // offline.
                                    needCheckLocalData = false;
                                }
                            }
                        }

                        // An interrupt during this sleep is caught below and re-asserted, which
                        // ends the while loop at its next check.
                        Thread.sleep(CHECK_LOCAL_DATA_INTERVAL);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                }
            }
        });
        uploadThread.start();
    }

    /**
     * Touches a view, so other threads must post to a Handler before calling it, as the poll loop
     * does.
     */
    public void setConnectionStatus(String status) {
        tvStatus.setText(status);
    }

    public String getConnectionStatus() {
        return tvStatus.getText().toString();
    }

    public Thread thread;
    /**
     * Ends the poll loop. The field is cleared before interrupting, so a second call does nothing
     * until sendDataThread starts a new loop.
     */
    public void interruptThread() {
        if (thread != null) {
            Thread t = thread;
            thread = null;
            t.interrupt();
        }
    }

    /**
     * Each pass sends every unanswered one-time query (QPI, QID, QVFW, QVFW2, QPIRI, QFLAG), then
     * QMOD, QPIGS and QPIWS. Every send is followed by a sleep and a single look at haveData, so a
     * reply must arrive within that wait to be stored under its own command. While disconnected or
     * paused, the loop keeps cycling without sending.
     */
    public void sendDataThread() {
        // Created on the calling thread, the main thread when called from onCreate, so the status
        // updates posted below run there.
        final Handler handler = new Handler();
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    if (isConnected()) {
                        if (!isPause()) {
                            try {
                                if (!isQPI) {
                                    bt.send(qpi, false);
                                    Thread.sleep(timeSleep);
                                    // An unanswered query leaves its flag false and is sent again
                                    // on the next pass.
                                    if (isHaveData()) {
                                        mQPI = getData();
                                        setHaveData(false);
                                        isQPI = true;
                                    }
                                }
                                // If QID gets no reply in time, QSID is sent instead and the
                                // characters at indexes 2 to 15 of its reply become the device ID.
                                // Example: a 20-character reply yields 14 characters. A reply
                                // shorter than 16 throws, is caught below and leaves isQID false.
                                if (!isQID) {
                                    bt.send(qid, false);
                                    Thread.sleep(timeSleep);
                                    if (isHaveData()) {
                                        mQID = getData();
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Appends the ID to whatever the status line shows,
                                                // so a status S becomes "S (ID)"; this runs on the
                                                // Handler's thread because it touches a view.
                                                String status = getConnectionStatus();
                                                setConnectionStatus(status + " (" + mQID + ")");
                                            }
                                        });
                                        setHaveData(false);
                                        isQID = true;
                                    } else {
                                        bt.send(qsid, false);
                                        Thread.sleep(timeSleep);
                                        if (isHaveData()) {
                                            mQID = getData().substring(2, 16);
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    String status = getConnectionStatus();
                                                    setConnectionStatus(status + " (" + mQID + ")");
                                                }
                                            });
                                            setHaveData(false);
                                            isQID = true;
                                        }
                                    }
                                }
                                if (!isQVFW) {
                                    bt.send(qvfw, false);
                                    Thread.sleep(timeSleep);
                                    if (isHaveData()) {
                                        mQVFW = getData();
                                        setHaveData(false);
                                        isQVFW = true;
                                    }
                                }
                                if (!isQVFW2) {
                                    bt.send(qvfw2, false);
                                    Thread.sleep(timeSleep);
                                    if (isHaveData()) {
                                        mQVFW2 = getData();
                                        setHaveData(false);
                                        isQVFW2 = true;
                                    }
                                }
                                if (!isQPIRI) {
                                    bt.send(qpiri, false);
                                    Thread.sleep(timeSleep);
                                    if (isHaveData()) {
                                        mQPIRI = getData();
                                        setHaveData(false);
                                        isQPIRI = true;
                                    }
                                }
                                if (!isQFLAG) {
                                    bt.send(qflag, false);
                                    Thread.sleep(timeSleep);
                                    if (isHaveData()) {
                                        mQFLAG = getData();
                                        setHaveData(false);
                                        isQFLAG = true;
                                    }
                                }
                                // These three are sent on every pass, so mQMOD, mQPIGS and mQPIWS
                                // follow the live state; with no reply in time, each keeps its
                                // previous value.
                                bt.send(qmod, false);
                                Thread.sleep(timeSleep);
                                if (isHaveData()) {
                                    mQMOD = getData();
                                    setHaveData(false);
                                }
                                bt.send(qpigs, false);
                                // QPIGS waits timeSleep + 100, which is 600 ms with the default
                                // 500.
                                Thread.sleep(timeSleep + 100);
                                if (isHaveData()) {
                                    mQPIGS = getData();
                                    setHaveData(false);
                                }
                                bt.send(qpiws, false);
                                Thread.sleep(timeSleep);
                                if (isHaveData()) {
                                    mQPIWS = getData();
                                    setHaveData(false);
                                }
                            } catch (InterruptedException e) {
                                // An interrupt in a sleep ends the loop, as one between sleeps does.
                                Thread.currentThread().interrupt();
                            } catch (Exception ex) {
                                // Any other failure, such as a short QSID reply, is logged and the
                                // loop carries on with the next pass.
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Sends QSID three times and then QID once, 100 ms apart, blocking the calling thread for
     * about 400 ms. Replies reach the data listener like any other. An interrupt skips the
     * remaining sends and is only logged.
     */
    public void sendQSID() {
        try {
            bt.send(qsid, false);
            Thread.sleep(100);
            bt.send(qsid, false);
            Thread.sleep(100);
            bt.send(qsid, false);
            Thread.sleep(100);
            bt.send(qid, false);
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reconnects to the device saved by onSaveInstanceState. Bundle.getString with a default
        // maps both a missing key and a saved null to "", so no connect is tried when nothing was
        // linked.
        device_name = savedInstanceState.getString("device_name", "");
        device_address = savedInstanceState.getString("device_address", "");
        if (!device_address.equals("")) {
            bt.connect(device_address);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        // Same restore for the persistable variant, which Android calls for activities set to
        // persist across reboots.
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        device_name = savedInstanceState.getString("device_name", "");
        device_address = savedInstanceState.getString("device_address", "");
        if (!device_address.equals("")) {
            bt.connect(device_address);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the device BluetoothSPP reports as linked, not the fields, so a restore returns to
        // whatever link was live.
        outState.putString("device_name", bt.getConnectedDeviceName());
        outState.putString("device_address", bt.getConnectedDeviceAddress());
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        // Adds nothing to outPersistentState, so the persistable restore reads only
        // savedInstanceState.
        super.onSaveInstanceState(outState, outPersistentState);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both flags are re-read each time the screen returns, so values written to the default
        // preferences while it was away take effect.
        needUpdateConfigFiles = sharedPreferences.getBoolean("updateConfigFiles", false);
        needQSID = sharedPreferences.getBoolean("qsid", false);
        Log.i("Info", getLocalClassName() + " Resume");
    }

    /**
     * Ends what onCreate started: the poll and upload loops, the link (with no reconnect) and the
     * database.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing reconnect first keeps the disconnect callback from scheduling another connect
        // after the service stops.
        reconnect = false;
        interruptThread();
        // Interrupting cuts the upload loop's 15-minute sleep short, and the loop ends at its next
        // check.
        uploadThread.interrupt();
        bt.stopService();
        db.close();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("Info", getLocalClassName() + " Start");
        // On the first start with Bluetooth off, bt.enable() is called and the system enable
        // dialog is shown as well; onActivityResult then starts the service without
        // auto-connecting. Otherwise the service is set up only if it is not available yet, and
        // auto-connect runs only on the first start.
        if (!bt.isBluetoothEnabled() && firstStart) {
            bt.enable();
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, BluetoothState.REQUEST_ENABLE_BT);

        } else {
            if (!bt.isServiceAvailable()) {
                bt.setupService();
                bt.startService(BluetoothState.DEVICE_OTHER);
                if (firstStart) {
                    autoConnectToLastDevice();
                }
            }
        }
        // Cleared after the first start, whichever branch ran, so later starts neither ask to
        // enable Bluetooth nor auto-connect.
        firstStart = false;
    }

    /**
     * Prefers the saved device. Otherwise it connects to the first bonded device with the fixed
     * name, and `done` stops later matches. A bonded device with a null name is passed over.
     */
    private void autoConnectToLastDevice() {
        try {
            boolean done = false;
            // Both name and address must be saved; an address alone falls through to the search of
            // bonded devices.
            if (!device_name.equals("") && !device_address.equals("")) {
                bt.connect(device_address);
            } else {
                Set<BluetoothDevice> pairedDevices = bt.getBluetoothAdapter().getBondedDevices();
                for (BluetoothDevice d : pairedDevices) {
                    if ("Telrivia".equals(d.getName())) {
                        if (!done) {
                            bt.connect(d.getAddress());
                            done = true;
                        }
                    }

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Item 0 is shown while reconnect is false and item 1 while it is true, so the menu
        // resource must keep that order. The connection callbacks re-run this through
        // invalidateOptionsMenu.
        if (reconnect) {
            menu.getItem(0).setVisible(false);
            menu.getItem(1).setVisible(true);
        } else {
            menu.getItem(0).setVisible(true);
            menu.getItem(1).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            case R.id.action_search_bluetooth_device:
                // DeviceList returns the chosen device to onActivityResult under
                // REQUEST_CONNECT_DEVICE.
                Intent intent = new Intent(getApplicationContext(), DeviceList.class);
                startActivityForResult(intent, BluetoothState.REQUEST_CONNECT_DEVICE);
                break;
            case R.id.bluetooth_disconnect:
                // Clearing reconnect before disconnecting makes onDeviceDisconnected show the
                // no-connection status instead of retrying. Removing the saved device makes the
                // next auto-connect search bonded devices.
                if (bt.isServiceAvailable()) {
                    reconnect = false;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.remove("device_name");
                    editor.remove("device_address");
                    editor.apply();
                    bt.disconnect();
                }
                break;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Handles the device picker and the Bluetooth enable request; other request codes are ignored.
     * A refused enable only shows a toast, and the service is set up by a later onStart.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == BluetoothState.REQUEST_CONNECT_DEVICE) {
            if (resultCode == Activity.RESULT_OK)
                bt.connect(data);
        } else if (requestCode == BluetoothState.REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                bt.setupService();
                bt.startService(BluetoothState.DEVICE_OTHER);
            } else {
                Toast.makeText(getApplicationContext(), R.string.bluetooth_disabled, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Appends one line to inputstream.txt under filesPath, creating the folder and file as needed.
     * Each call opens and closes the file, and an IOException is logged and the line lost.
     */
    private void writeInputStreamFile(String data) {
        File newDir = new File(filesPath);
        newDir.mkdirs();
        File file = new File(filesPath, "inputstream.txt");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            FileWriter writer = new FileWriter(file, true);
            writer.write(data + "\n");
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private SQLiteDatabase db;

    /**
     * Reads every QPIGS row with ON_SERVER=0 into QPIGS objects, in the order the cursor returns
     * them; no matching rows give an empty list.
     */
    private List<QPIGS> checkLocalData() {
        List<QPIGS> data = new ArrayList<>();
        String where = "ON_SERVER=0";
        Cursor cursor = db.query("QPIGS", null, where, null, null, null, null);
        // The count check keeps the do-while from reading an empty cursor, and moveToFirst puts
        // the cursor on the first row before it is read.
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            do {
                // Columns are looked up by name for each row; the argument order must match the
                // QPIGS constructor.
                data.add(new QPIGS(cursor.getInt(cursor.getColumnIndex("ID")),
                        cursor.getInt(cursor.getColumnIndex("DATE")),
                        cursor.getFloat(cursor.getColumnIndex("BBB_B")),
                        cursor.getFloat(cursor.getColumnIndex("CC_C")),
                        cursor.getFloat(cursor.getColumnIndex("DDD_D")),
                        cursor.getFloat(cursor.getColumnIndex("EE_E")),
                        cursor.getInt(cursor.getColumnIndex("FFFF")),
                        cursor.getInt(cursor.getColumnIndex("GGGG")),
                        cursor.getInt(cursor.getColumnIndex("HHH")),
                        cursor.getInt(cursor.getColumnIndex("III")),
                        cursor.getFloat(cursor.getColumnIndex("JJ_JJ")),
                        cursor.getInt(cursor.getColumnIndex("KKK")),
                        cursor.getInt(cursor.getColumnIndex("OOO")),
                        cursor.getInt(cursor.getColumnIndex("TTTT")),
                        cursor.getInt(cursor.getColumnIndex("EEEE")),
                        cursor.getFloat(cursor.getColumnIndex("UUU_U")),
                        cursor.getFloat(cursor.getColumnIndex("WW_WW")),
                        cursor.getInt(cursor.getColumnIndex("PPPPP")),
                        cursor.getInt(cursor.getColumnIndex("B0")),
                        cursor.getInt(cursor.getColumnIndex("B1")),
                        cursor.getInt(cursor.getColumnIndex("B2")),
                        cursor.getInt(cursor.getColumnIndex("B3")),
                        cursor.getInt(cursor.getColumnIndex("B4")),
                        cursor.getInt(cursor.getColumnIndex("B5")),
                        cursor.getInt(cursor.getColumnIndex("B6")),
                        cursor.getInt(cursor.getColumnIndex("B7")),
                        cursor.getInt(cursor.getColumnIndex("B8")),
                        cursor.getInt(cursor.getColumnIndex("B9")),
                        cursor.getInt(cursor.getColumnIndex("B10")),
                        cursor.getInt(cursor.getColumnIndex("MMMMM")),
                        cursor.getInt(cursor.getColumnIndex("ON_SERVER"))));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return data;
    }

    /**
     * Works on its own thread, so the grouping and the 2 s pauses stay off the main thread. Rows
     * are cut into windows of up to 600 seconds, each window into ten minute slots, and each slot
     * is averaged into one record ending in ';'. Each non-empty window is then posted for
     * exportData with its last row's time and its first and last row IDs.
     */
    private void sendDefferedData(final List<QPIGS> data) {
        // Created on the calling thread, the main thread when reached through the upload loop's
        // post, so exportData and its AsyncTask start there.
        Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (data.size() != 0) {
                        boolean end = false;
                        // DATE is in seconds: it is compared with +600 and +60 here and multiplied
                        // by 1000 for the timestamp below.
                        long startdate = data.get(0).getDATE();
                        int first = 0;
                        List<QPIGS> dataMin = new ArrayList<>();
                        while (!end) {
                            StringBuilder dataBuilder = new StringBuilder();
                            final List<QPIGS> dataTenMin = new ArrayList<>();
                            int i;
                            // A window covers up to DATE start + 600 (inclusive). Example:
                            // start 1000 takes rows with DATE <= 1600. The next window starts
                            // at the first row after it.
                            for (i = first; i < data.size() && data.get(i).getDATE() <= startdate + 600; i++) {
                                dataTenMin.add(data.get(i));
                            }
                            // end becomes true once the scan reaches the last row. Otherwise the
                            // next window begins at the first row past this one, at that row's
                            // DATE. Example: DATEs 1000, 1300, 1700, 1800 give the windows {1000,
                            // 1300} and {1700, 1800}.
                            end = i == data.size();
                            if (!end) {
                                first = i;
                                startdate = data.get(i).getDATE();
                            }
                            if (dataTenMin.size() != 0) {
                                boolean endTenMinData = false;
                                // The while runs the for only once, because i == 9 sets
                                // endTenMinData on the last slot; each non-empty window therefore
                                // yields ten records.
                                while (!endTenMinData) {
                                    for (i = 0; i < 10; i++) {
                                        dataMin.clear();
                                        if (i == 9) {
                                            endTenMinData = true;
                                        }
                                        // Slot i covers DATE from the window's first DATE + 60*i
                                        // to 60 seconds later, both ends included, so a row
                                        // exactly on a boundary counts in two slots. Example: with
                                        // a start of 1000, slot 2 spans 1120 to 1180.
                                        long startMinDate = dataTenMin.get(0).getDATE() + i * 60;
                                        for (int j = 0; j < dataTenMin.size(); j++) {
                                            long date = dataTenMin.get(j).getDATE();
                                            if (date >= startMinDate && date <= startMinDate + 60) {
                                                dataMin.add(dataTenMin.get(j));
                                            }
                                        }
                                        if (dataMin.size() != 0) {
                                            StringBuilder statusBuilder = new StringBuilder();
                                            // Sums of the ten averaged fields and the eleven
                                            // status bits; HHH, III, OOO, TTTT, EEEE, UUU_U and
                                            // WW_WW, read by checkLocalData, are not part of the
                                            // record.
                                            double BBB_B = 0, CC_C = 0, DDD_D = 0, EE_E = 0, FFFF = 0, GGGG = 0, JJ_JJ = 0, KKK = 0, PPPPP = 0, MMMMM = 0, b0 = 0, b1 = 0, b2 = 0, b3 = 0, b4 = 0, b5 = 0, b6 = 0, b7 = 0, b8 = 0, b9 = 0, b10 = 0;
                                            for (int k = 0; k < dataMin.size(); k++) {
                                                BBB_B += dataMin.get(k).getBBB_B();
                                                CC_C += dataMin.get(k).getCC_C();
                                                DDD_D += dataMin.get(k).getDDD_D();
                                                EE_E += dataMin.get(k).getEE_E();
                                                FFFF += dataMin.get(k).getFFFF();
                                                GGGG += dataMin.get(k).getGGGG();
                                                JJ_JJ += dataMin.get(k).getJJ_JJ();
                                                KKK += dataMin.get(k).getKKK();
                                                PPPPP += dataMin.get(k).getPPPPP();
                                                MMMMM += dataMin.get(k).getMMMMM();
                                                b0 += dataMin.get(k).getB0();
                                                b1 += dataMin.get(k).getB1();
                                                b2 += dataMin.get(k).getB2();
                                                b3 += dataMin.get(k).getB3();
                                                b4 += dataMin.get(k).getB4();
                                                b5 += dataMin.get(k).getB5();
                                                b6 += dataMin.get(k).getB6();
                                                b7 += dataMin.get(k).getB7();
                                                b8 += dataMin.get(k).getB8();
                                                b9 += dataMin.get(k).getB9();
                                                b10 += dataMin.get(k).getB10();
                                            }
                                            // Each status bit becomes 1 when its mean is at least
                                            // 0.5. Example: B0 values 1, 0, 1 give 2/3 ≈ 0.67, so
                                            // 1; values 1, 0 give exactly 0.5, also 1.
                                            statusBuilder.append(
                                                    (b0 / dataMin.size()) < 0.5 ? 0 : 1)
                                                    .append(String.valueOf((b1 / dataMin.size()) < 0.5 ? 0 : 1))
                                                    .append(String.valueOf((b2 / dataMin.size()) < 0.5 ? 0 : 1))
                                                    .append(String.valueOf((b3 / dataMin.size()) < 0.5 ? 0 : 1))
                                                    .append(String.valueOf((b4 / dataMin.size()) < 0.5 ? 0 : 1))
                                                    .append(String.valueOf((b5 / dataMin.size()) < 0.5 ? 0 : 1))
                                                    .append(String.valueOf((b6 / dataMin.size()) < 0.5 ? 0 : 1))
                                                    .append(String.valueOf((b7 / dataMin.size()) < 0.5 ? 0 : 1))
                                                    .append(String.valueOf((b8 / dataMin.size()) < 0.5 ? 0 : 1))
                                                    .append(String.valueOf((b9 / dataMin.size()) < 0.5 ? 0 : 1))
                                                    .append(String.valueOf((b10 / dataMin.size()) < 0.5 ? 0 : 1));
                                            // Each mean is written with at most two decimals and
                                            // no grouping; the replace turns a locale's decimal
                                            // comma into a dot so that commas stay field
                                            // separators. Example: 230.456 becomes "230.46", and
                                            // 50.0 becomes "50".
                                            dataBuilder.append(new DecimalFormat("#########.##")
                                                    .format(BBB_B / dataMin.size()).replace(",", "."));
                                            dataBuilder.append(",");
                                            dataBuilder.append(new DecimalFormat("#########.##")
                                                    .format(CC_C / dataMin.size()).replace(",", "."));
                                            dataBuilder.append(",");
                                            dataBuilder.append(new DecimalFormat("#########.##")
                                                    .format(DDD_D / dataMin.size()).replace(",", "."));
                                            dataBuilder.append(",");
                                            dataBuilder.append(new DecimalFormat("#########.##")
                                                    .format(EE_E / dataMin.size()).replace(",", "."));
                                            dataBuilder.append(",");
                                            dataBuilder.append(new DecimalFormat("#########.##")
                                                    .format(FFFF / dataMin.size()).replace(",", "."));
                                            dataBuilder.append(",");
                                            dataBuilder.append(new DecimalFormat("#########.##")
                                                    .format(GGGG / dataMin.size()).replace(",", "."));
                                            dataBuilder.append(",");
                                            dataBuilder.append(new DecimalFormat("#########.##")
                                                    .format(JJ_JJ / dataMin.size()).replace(",", "."));
                                            dataBuilder.append(",");
                                            dataBuilder.append(new DecimalFormat("#########.##")
                                                    .format(KKK / dataMin.size()).replace(",", "."));
                                            dataBuilder.append(",");
                                            dataBuilder.append(new DecimalFormat("#########.##")
                                                    .format(PPPPP / dataMin.size()).replace(",", "."));
                                            dataBuilder.append(",");
                                            dataBuilder.append(new DecimalFormat("#########.##")
                                                    .format(MMMMM / dataMin.size()).replace(",", "."));
                                            dataBuilder.append(",");
                                            // A record is ten numbers, then the eleven status
                                            // digits with no separator between them, closed by
                                            // ';'.
                                            dataBuilder.append(statusBuilder.toString());
                                            dataBuilder.append(";");
                                        } else {
                                            // An empty slot still yields a record of ten zeros and
                                            // eleven zero bits, which keeps the count at ten
                                            // records per window.
                                            dataBuilder.append("0,0,0,0,0,0,0,0,0,0,00000000000;");
                                        }
                                    }
                                }
                                // Pauses 2 s before each post, spacing out the uploads of
                                // consecutive windows.
                                Thread.sleep(2000);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The date sent is the last row's DATE converted to
                                        // milliseconds and formatted in GMT as yy.MM.dd.HH.mm.ss;
                                        // the first and last row IDs bound the rows marked on
                                        // success.
                                        exportData(getmQID(),
                                                new Tools()
                                                        .getDateTimeGMTFromMilliseconds(dataTenMin.get(dataTenMin.size() - 1).getDATE() * 1000L, "yy.MM.dd.HH.mm.ss"),
                                                dataBuilder.toString(),
                                                dataTenMin.get(0).getID(),
                                                dataTenMin.get(dataTenMin.size() - 1).getID());
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure ends the rest of the batch; rows not yet confirmed keep
                    // ON_SERVER=0 and are found again by a later check.
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * A file on disk takes precedence, and its entries refill the list in place, so references
     * from getEventDescriptions see them. Without the file, and only once the device ID is known,
     * the download task starts and the update flag is cleared at once, before the download
     * finishes.
     */
    private void getEventsConfigFile() {
        File eventsFile = new File(filesPath, "events_descriptions.json");
        if (eventsFile.exists()) {
            eventDescriptions.clear();
            eventDescriptions.addAll(readFile(eventsFile));
        } else {
            if (isQID) {
                GetEventsFileTask task = new GetEventsFileTask(getmQID(), "events");
                task.execute();
                setNeedUpdateConfigFiles(false);
            }
        }
    }

    /**
     * Joins the file's lines with no separator and parses the result with Gson as a JSON array of
     * EventDescription; any read or parse failure is logged, and the method returns null.
     */
    private List<EventDescription> readFile(File eventsFile) {
        try {

            StringBuilder text = new StringBuilder();
            BufferedReader br = new BufferedReader(new FileReader(eventsFile));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
            }
            br.close();
            List<EventDescription> eventDescriptions = new Gson().fromJson(text.toString(), new TypeToken<List<EventDescription>>() {
            }.getType());
            return eventDescriptions;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Holds only the latest export task; each exportData call replaces the reference.
     */
    private ExportDataTask task;

    private void exportData(String mQID, String date, String dataBuilder, int minID, int maxID) {
        task = new ExportDataTask(mQID, date, dataBuilder, minID, maxID);
        task.execute();
    }

    /**
     * In the background, posts one window's records to server_export_qpigs_url as the form fields
     * devid, date and data. If the reply contains "Ok", onPostExecute sets ON_SERVER=1 on the main
     * thread for each ID from minID to maxID, one update per ID.
     */
    private class ExportDataTask extends AsyncTask<Void, Void, String> {
        private final String qid;
        private final String date;
        private final String data;
        private final int minID;
        private final int maxID;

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
            RequestBody body;
            // Stays "" when building or sending the request throws, so onPostExecute then changes
            // nothing.
            String s = "";
            try {
                body = new FormEncodingBuilder()
                        .add("devid", qid)
                        .add("date", date)
                        .add("data", data)
                        .build();
                s = client.Post(getString(R.string.server_export_qpigs_url), body);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return s;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s.contains("Ok")) {
                try {
                    ContentValues cv = new ContentValues();
                    cv.put("ON_SERVER", 1);
                    // Both bounds are inclusive. Example: minID 5 and maxID 9 run five updates.
                    for (int i = minID; i <= maxID; i++) {
                        db.update("QPIGS", cv, "ID = ?", new String[]{String.valueOf(i)});
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Requests the given type of info for this device ID from base_url + getinfop.php. On the main
     * thread, a reply that is neither empty nor "Bad request." is parsed as a JSON array of
     * EventDescription and refills the shared list in place. If that leaves the list non-empty,
     * the reply is also written unchanged to events_descriptions.json, which getEventsConfigFile
     * reads on later calls.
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
            RequestBody body = new FormEncodingBuilder()
                    .add("devid", qid)
                    .add("gtype", type)
                    .build();
            try {
                sets = client.Post(getString(R.string.base_url) + "getinfop.php", body);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return sets;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.i("events:", s);
            if (!s.equals("") && !s.equals("Bad request.")) {
                eventDescriptions.clear();
                List<EventDescription> listDescriptions = new Gson().fromJson(s, new TypeToken<List<EventDescription>>() {
                }.getType());
                eventDescriptions.addAll(listDescriptions);
                if (eventDescriptions.size() != 0) {
                    try {
                        // Failures while creating the folder or the file are logged; the in-memory
                        // list still holds the reply.
                        File newDir = new File(filesPath);
                        if (!newDir.exists()) {
                            newDir.mkdirs();
                        }
                        File file = new File(newDir, "events_descriptions.json");
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        try {
                            // FileWriter with append set to false truncates any existing file, so
                            // the saved JSON is the latest reply.
                            FileWriter writer = new FileWriter(file, false);
                            writer.write(s);
                            writer.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }
}
