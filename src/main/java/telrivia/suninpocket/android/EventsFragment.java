/*
 * Shows rows from the local EVENTS table for a time window and keeps the list current from
 * background threads. By default the window ends now and is reloaded every five seconds. Once the
 * user picks a date, the window starts at that date and can be stepped back or forward by the
 * spinner's period. A second thread waits until the activity reports an id, then loads event
 * descriptions from a JSON file on external storage or downloads them and saves the reply. The
 * click handlers and the loader thread coordinate through the volatile flags interrupted and
 * dateChange and the chosen time mdate. Every handler that changes the window restarts the loader.
 */
package telrivia.suninpocket.android;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.StaggeredGridLayoutManager;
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EventsFragment extends Fragment {

	/**
	 * Periods in seconds, used as spinner values, switch labels and query window widths: MONTH is
	 * 30 × 86400 and YEAR is 365.25 × 86400.
	 */
	public static final int HOUR = 3600;
	public static final int DAY = 86400;
	public static final int MONTH = 2592000;
	public static final int YEAR = 31557600;

	private EventsAdapter adapter = null;
	
	private Spinner spPeriod;
	private ImageButton btnBackDate;
	private ImageButton btnNextDate;
	private Button btnDateTimePicker;
	private Button btnOK;
	private Button btnResetDate;
	private LinearLayout llDate;
	private Dialog dialog;
	private DatePicker dp;
	private TimePicker tp;
	private FixedRecyclerView rvEvents;
	
	private SQLiteDatabase db;
	private DBHelper dbHelper;
	private List<Event> events = new ArrayList<Event>();
	private Thread threadSetEvents, addEventItemThread, timerThread, descriptionsThread;
	private Context context;
	private Calendar calendar;
	private MainActivity activity;
	private Handler handler;
	
	/**
	 * Not thread interruption: while true, the loader loop skips querying. It is set after one
	 * load of a chosen date or of a MONTH or YEAR window, and cleared by the buttons and the
	 * spinner.
	 */
	private volatile boolean interrupted = false;
	/**
	 * Folder that holds the cached events_descriptions.json.
	 */
	private final String eventsDescriptionsPath = Environment.getExternalStorageDirectory() + "/Documents" + File.separator + "PocketSun";
	private List<EventDescription> eventDescriptions = new ArrayList<EventDescription>();
	/**
	 * False means the window ends at the current time; true means it starts at mdate.
	 */
	private volatile boolean dateChange = false;
	private String dt;
	/**
	 * Chosen time in seconds since the epoch; display code multiplies it by 1000.
	 */
	private volatile long mdate;
	/**
	 * Window width in seconds, updated by the loader thread from the spinner position.
	 */
	private int spSelectedPeriod = HOUR;
	/**
	 * Last spinner position the loader saw; 0 matches the initial HOUR, so the first pass changes
	 * nothing.
	 */
	private int spPosition = 0;
	/**
	 * The dialog works in two steps: the first OK swaps the date picker for the time picker, and
	 * the second reads both.
	 */
	private boolean ok = false;
	/**
	 * Lets the spinner's first selection callback pass without restarting the loader that
	 * onCreateView already starts.
	 */
	private boolean firstStart = true;
	/**
	 * Set once the descriptions have been requested, so the polling thread does not request them
	 * again each second.
	 */
	private boolean done = false;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.tab_events, container, false);

		setHasOptionsMenu(true);

		context = getActivity();
		activity = (MainActivity) getActivity();

		dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.datetimepicker_layout);
		dialog.setTitle(getString(R.string.data_archive));

		rvEvents = (FixedRecyclerView) v.findViewById(R.id.rvEvents);
		rvEvents.setHasFixedSize(false);

		StaggeredGridLayoutManager mLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
		
		rvEvents.setLayoutManager(mLayoutManager);
		rvEvents.setItemAnimator(new DefaultItemAnimator());

		btnDateTimePicker = (Button) v.findViewById(R.id.btnDateTimePicker);

		dp = (DatePicker) dialog.findViewById(R.id.datePicker1);
		tp = (TimePicker) dialog.findViewById(R.id.timePicker1);
		
		dp.setCalendarViewShown(false);
		tp.setIs24HourView(true);

		btnDateTimePicker.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.show();
				dp.setVisibility(View.VISIBLE);
				tp.setVisibility(View.GONE);
				ok = false;
			}
		});
		
		btnOK = (Button) dialog.findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(!ok) 
				{
					dp.setVisibility(View.GONE);
					tp.setVisibility(View.VISIBLE);
					ok = true;
				}
				else
				{
					// Builds dd-MM-yyyy HH:mm with zero padding, so day 5 becomes 05. DatePicker
					// months start at 0, so index 2 becomes 03.
					dt = String.valueOf((dp.getDayOfMonth() >= 10 ? dp.getDayOfMonth() : "0" + dp.getDayOfMonth())) + '-' + String.valueOf((dp.getMonth() + 1) >= 10 ? (dp.getMonth() + 1) : "0" + (dp.getMonth() + 1)) + '-' + String.valueOf(dp.getYear()) + ' '
							+ String.valueOf((tp.getCurrentHour() >= 10 ? tp.getCurrentHour() : "0" + tp.getCurrentHour())) + ':' + String.valueOf((tp.getCurrentMinute() >= 10 ? tp.getCurrentMinute() : "0" + tp.getCurrentMinute()));
					
					// Converts milliseconds to seconds so the value can be compared with the DATE
					// column, which the loader queries in seconds.
					mdate = new Tools().getMillisecondsFromString(dt, "dd-MM-yyyy HH:mm") / 1000;
					
					btnDateTimePicker.setText(dt);
					dialog.dismiss();
					
					interrupted = false;
					// Stops the timer from overwriting the button and switches the loader to the
					// window that starts at mdate.
					dateChange = true;
					
					if (threadSetEvents != null) {

						// The old loader is forgotten before ThreadSetEvents runs, so only the new
						// thread reads the updated flags.
						Thread moribund = threadSetEvents;
						threadSetEvents = null;
						moribund.interrupt(); // stop thread

						ThreadSetEvents();
					}
				}
			}
		});

		llDate = (LinearLayout) v.findViewById(R.id.llDate);
		
		btnResetDate = (Button) v.findViewById(R.id.btnResetDate);
		btnResetDate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Returns to the live window that ends now.
				dateChange = false;
				interrupted = false;
				
				if (threadSetEvents != null) {

					Thread moribund = threadSetEvents;
					threadSetEvents = null;
					moribund.interrupt(); // stop thread

					ThreadSetEvents();
				}
				
				llDate.setVisibility(View.GONE);
			}
		});

		btnBackDate = (ImageButton) v.findViewById(R.id.btnBackDate);
		btnBackDate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// These stay disabled until the loader's UI post turns them back on, so a second
				// step cannot start before the first load is shown.
				btnBackDate.setEnabled(false);
				btnNextDate.setEnabled(false);
				btnResetDate.setEnabled(false);
				interrupted = false;
				
				// Moves mdate back one period, for example DAY subtracts 86400 seconds.
				switch (spSelectedPeriod) {
				
				case HOUR:
				{
					mdate = mdate - HOUR;
					break;
				}
				case DAY:
				{
					mdate = mdate - DAY;
					break;
				}
				case MONTH:
				{
					mdate = mdate - MONTH;
					break;
				}
				case YEAR:
				{
					mdate = mdate - YEAR;
					break;
				}
				default: break;
				}
				
				if (threadSetEvents != null) {

					Thread moribund = threadSetEvents;
					threadSetEvents = null;
					moribund.interrupt(); // stop thread

					ThreadSetEvents();
				}

				// mdate is in seconds, and the formatter takes milliseconds.
				btnDateTimePicker.setText(new Tools().getDateTimeWithoutSecondsGMTFromMilliseconds(mdate * 1000));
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
				
				switch (spSelectedPeriod) {
				
				case HOUR:
				{
					mdate = mdate + HOUR;
					break;
				}
				case DAY:
				{
					mdate = mdate + DAY;
					break;
				}
				case MONTH:
				{
					mdate = mdate + MONTH;
					break;
				}
				case YEAR:
				{
					mdate = mdate + YEAR;
					break;
				}
				default: break;
				}
				
				if (threadSetEvents != null) {

					Thread moribund = threadSetEvents;
					threadSetEvents = null;
					moribund.interrupt(); // stop thread

					ThreadSetEvents();
				}

				btnDateTimePicker.setText(new Tools().getDateTimeWithoutSecondsGMTFromMilliseconds(mdate * 1000));
			}
		});

		spPeriod = (Spinner) v.findViewById(R.id.spPeriod);
		spPeriod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				if (!firstStart) {
					
					interrupted = false; 
					
					// The loader reads the spinner position itself, so restarting it applies the
					// new period at once instead of after the five-second sleep.
					if (threadSetEvents != null) {

						Thread moribund = threadSetEvents;
						threadSetEvents = null;
						moribund.interrupt(); // stop thread

						ThreadSetEvents();
					}
				}
				
				firstStart = false;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		dbHelper = new DBHelper(getActivity());
		// Falls back to a read-only database when a writable one cannot be opened; this fragment
		// only queries it.
		try {
			db = dbHelper.getWritableDatabase();
		} catch (SQLiteException ex) {

			db = dbHelper.getReadableDatabase();
		}

		// onDestroyView interrupts each of these three threads, so they must all be started here.
		TimerThread();
		
		getEventsDescriptionsThread();
	
		ThreadSetEvents();

		return v;
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		// Clearing done makes the polling thread run getEventsConfigFile again on its next
		// one-second tick.
		if (activity.isNeedUpdateConfigFiles()) {
			
			done = false;
		}

	}
	
	public void getEventsDescriptionsThread() {
		
		// Created on the main thread, so the posted work runs where views and AsyncTask.execute
		// may be used.
		handler = new Handler();
		
		descriptionsThread = new Thread(new Runnable() {
	
				@Override
				public void run() {

					// Polls once a second until onDestroyView interrupts it. done is set only once
					// isQID is true, so the check repeats until then. onResume clears done to
					// trigger another pass.
					while (!Thread.currentThread().isInterrupted()) {
						
						try {
							
							if (!done) {
								
								if (activity.isQID) {
									
									handler.post(new Runnable() {
										
										@Override
										public void run() {
											
											getEventsConfigFile();
										}
									});
										
									done = true;
								}
							}
							
							Thread.sleep(1000);
						
						} catch (InterruptedException e) {
							
							e.printStackTrace();
							// sleep clears the interrupt flag when it throws, so it is set again
							// here to end the while loop.
							Thread.currentThread().interrupt();
						}
					}
				}
			});
		
		descriptionsThread.start();
	}
	
	/**
	 * Uses the cached file when no update is needed. Otherwise, or when the file is missing, it
	 * requests a new copy from the server, but only while isQID is true.
	 */
	private void getEventsConfigFile() {
		
		// проверка на наличие обновления файла events_descriptions.json у пользователя
		if (!activity.isNeedUpdateConfigFiles()) {
			
			// проверка на наличие файла events_descriptions.json
			File file = new File(eventsDescriptionsPath, "events_descriptions.json");
			
			if (file.exists()) {
				
				// чтение 
				eventDescriptions.clear();
				// readFile returns null on any read or parse error; the descriptions then stay
				// cleared.
				List<EventDescription> fromFile = readFile(file);
				if (fromFile != null) {
					eventDescriptions.addAll(fromFile);
				}
				
				// The adapter holds this same list, so reloading the events makes the rows pick up
				// the new descriptions.
				ThreadSetEvents();
			}
			else {
				
				if (activity.isQID) {
					
					GetEventsFileTask task = new GetEventsFileTask(activity.getmQID(), "events");
					task.execute();
				}
			}
		}
		else {
			
			if (activity.isQID) {
				
				GetEventsFileTask task = new GetEventsFileTask(activity.getmQID(), "events");
				task.execute();
			}
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Starts a thread that each second posts an update of the date button to the main thread,
	 * until it is interrupted.
	 */
	private void TimerThread() {
		final Handler timerHandler = new Handler();
		timerThread = new Thread(new Runnable() {

			public void run() {

				// Refreshes the button with the current time every second until the user picks a
				// date, and until onDestroyView interrupts it.
				while (!Thread.currentThread().isInterrupted()) {

					timerHandler.post(new Runnable() {

						@Override
						public void run() {

							// текущее время, пока дата не выбрана
							if (!dateChange) {
								
								btnDateTimePicker.setText((new Tools()).getDateTimeGMTFromMilliseconds(new Date().getTime()));
							}
						}
					});
					
					try {
						
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						
						e.printStackTrace();
						Thread.currentThread().interrupt();
					}
				}
			}
		});
		timerThread.start();

	}

	/**
	 * Starts the loader loop. Each pass maps the spinner to a period, queries the window unless
	 * interrupted is set, posts the result to the UI, and then sleeps five seconds.
	 */
	private void ThreadSetEvents() {
		
		// Every caller runs on the main thread, so posts from the loader reach the UI thread.
		Handler handler = new Handler();

		// One loader at a time: a running one ends before the new one starts.
		if (threadSetEvents != null) threadSetEvents.interrupt();
		
		threadSetEvents = new Thread(new Runnable() {

			public void run() {

				while (!Thread.currentThread().isInterrupted()) {

					// Positions 0 to 3 map to HOUR, DAY, MONTH and YEAR; position 2, for example,
					// gives 2592000 seconds.
					final int position = spPeriod.getSelectedItemPosition();
					if (spPosition != position) {
						
						switch (position) {
						
						case 0: {
							
							spSelectedPeriod = HOUR;
							interrupted = false;
							break;
						}
						case 1: {
							
							spSelectedPeriod = DAY;
							interrupted = false;
							break;
						}
						case 2: {
							
							spSelectedPeriod = MONTH;
							interrupted = false;
							break;
						}
						case 3: {
							
							spSelectedPeriod = YEAR;
							interrupted = false;
							break;
						}
						default: break;
						}
					}

					// Reads dateChange once, so the query and the llDate visibility agree even if
					// a click changes the flag during this pass.
					final boolean changedDate = dateChange;

					spPosition = position;

					if (!interrupted) {

						long fromDate = !changedDate ? (new Date().getTime() / 1000) : mdate;
						// выбранная дата загружается один раз
						if (changedDate) interrupted = true;

						long toDate = 0;

						// MONTH and YEAR windows load once and then wait until a button or the
						// spinner clears interrupted. HOUR and DAY windows in live mode reload
						// every five seconds.
						if (spSelectedPeriod == MONTH || spSelectedPeriod == YEAR) {

							toDate = spSelectedPeriod;
							interrupted = true;
						}
						else {

							toDate = spSelectedPeriod;
						}

						try {
							
							// Live mode keeps rows strictly between now minus the period and now:
							// at now = 1000000 with HOUR, that is 996400 < DATE < 1000000. A
							// chosen date keeps mdate < DATE < mdate + period.
							final List<Event> list = !changedDate ? getDataFromDB("EVENTS", null, "DATE<" + fromDate + " and DATE>" + (fromDate - toDate)) : getDataFromDB("EVENTS", null, "DATE>" + fromDate + " and DATE<" + (fromDate + toDate));
							
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									
									// The list is refilled in place because the adapter holds this
									// same reference. The adapter is created on the first result
									// and set to null in onDestroyView.
									events.clear();
									events.addAll(list);
									if (adapter != null) {
										
										adapter.notifyDataSetChanged();
									}
									else {
										
										adapter = new EventsAdapter(context, events, eventDescriptions);
										rvEvents.setAdapter(adapter);
										adapter.notifyDataSetChanged();
									}

									if(changedDate) llDate.setVisibility(View.VISIBLE);
									else llDate.setVisibility(View.GONE);

									btnBackDate.setEnabled(true);
									btnNextDate.setEnabled(true);
									btnResetDate.setEnabled(true);
								}
							});

							// An interrupt during this sleep ends the loop through the catch
							// below.
							Thread.sleep(5000);
						} 
						catch (InterruptedException e) {
							
							e.printStackTrace();
							
							Thread.currentThread().interrupt();
						}
					}
				}
			}
		});
		
		threadSetEvents.start();
	}

	/**
	 * Joins the file's lines with no separator and parses them as a JSON array of descriptions. It
	 * returns null on any exception.
	 */
	private List<EventDescription> readFile(File file) {

		try {

			StringBuilder text = new StringBuilder();
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;

			while ((line = br.readLine()) != null) {
				
				text.append(line);
			}
			br.close();

			Gson gson = new Gson();

			return gson.fromJson(text.toString(),
					new TypeToken<List<EventDescription>>() {
					}.getType());

		} catch (Exception e) {
			
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Rows are read newest ID first. Column 0 becomes the id, column 1 holds seconds and is
	 * formatted as GMT text, and column 2 is a string. Returns an empty list when no row matches.
	 */
	private List<Event> getDataFromDB(String table_name,
			@Nullable String[] columns, String whereClause) {

		Cursor cursor = null;
		List<Event> list = null;
		
		try {

			cursor = db.query(table_name, columns, whereClause, null, null,
					null, "ID DESC");
			
			list = new ArrayList<Event>();
			
			// moveToFirst is only reached when there is at least one row, so the do-while never
			// reads an empty cursor.
			if (cursor.getCount() != 0) {

				cursor.moveToFirst();
				do {
					
					Event event = new Event(cursor.getLong(0), 
												(new Tools()).getDateTimeGMTFromMilliseconds(cursor.getLong(1) * 1000), 
											cursor.getString(2));
					
					list.add(event);
				} while (cursor.moveToNext());
			}
			
			return list;
		} catch (Exception ex) {

			ex.printStackTrace();
			
			// null, если запрос не выполнен; иначе уже прочитанные события
			return list;
		} 
		finally {
			
			// The cursor is closed on success and on failure.
			if (cursor != null)
				cursor.close();
		}
	}

	// MENU
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);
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
	
	@Override
	public void onStop() {
		
		super.onStop();
	}

	/**
	 * Ends the threads that onCreateView started and closes the database; a new view gets its own
	 * adapter.
	 */
	@Override
	public void onDestroyView() {

		super.onDestroyView();
		// Each loop checks its thread's interrupt flag, and the sleeps rethrow it, so these calls
		// end all three threads.
		timerThread.interrupt();
		descriptionsThread.interrupt();
		threadSetEvents.interrupt();
		dbHelper.close();
		adapter = null;
	}

	/**
	 * Posts devid and gtype as a form to the server's getinfop.php. A usable reply replaces the
	 * descriptions, is saved as the cached JSON file, and triggers a reload.
	 */
	private class GetEventsFileTask extends AsyncTask<Void, Void, String> {
		
		private final String qid, type;
		
		public GetEventsFileTask(String qid, String type) {
			
			this.qid = qid;
			this.type = type;
		}

		@Override
		protected String doInBackground(Void... params) {
			
			// An empty string returned on failure makes onPostExecute ignore the result.
			String sets = "";
			
			RestClient client = new RestClient();
			RequestBody body = new FormEncodingBuilder()
										.add("devid", qid)
										.add("gtype", type)
									.build();
			
			try {
	
				sets = client.Post(getString(R.string.base_url) + "getinfop.php", body);
			} catch (Exception e) {
			
				e.printStackTrace();
			}
			
			return sets;
		}
		
		@Override
		protected void onPostExecute(final String s) {
			
			super.onPostExecute(s);
			
			Log.i("events:", s);
			
			// An empty reply or the server's "Bad request." text leaves everything unchanged.
			if (!s.equals("") && !s.equals("Bad request.")) {
			
				// A reply that is not a list of descriptions keeps the current ones too.
				List<EventDescription> listDescriptions = new Tools().parseEventDescriptions(s);
				if (listDescriptions == null) return;

				eventDescriptions.clear();
				eventDescriptions.addAll(listDescriptions);
				
				// A parsed but empty list still clears the current descriptions, but it is neither
				// saved nor followed by a reload.
				if (eventDescriptions.size() != 0) {
					
					// сохранение полученного файла events_descriptions.json во внешнюю память устройства
					try {
						
						File path = new File(eventsDescriptionsPath);
						// если папка не существует, то она создаётся
						if (!path.exists()) {
							
							path.mkdirs();
						}
						
						File file = new File(path, "events_descriptions.json");
						
						if (!file.exists()) {
							
							file.createNewFile();
						}
						
						try {
							
							// false opens the file for overwriting, so the cache holds only the
							// latest reply.
							FileWriter writer = new FileWriter(file, false);
							
							writer.write(s);
							
							writer.close();
						} catch (IOException e) {
							
							e.printStackTrace();
						}
					} catch (Exception e) {
						
						e.printStackTrace();
					}
				
					// Reloads the events so the rows bind with the new descriptions.
					ThreadSetEvents();
				}
			}
		}
	}
}
