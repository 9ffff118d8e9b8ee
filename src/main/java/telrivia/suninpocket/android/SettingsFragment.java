package telrivia.suninpocket.android;

import android.app.ProgressDialog;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import java.util.List;

/**
 * Lists device settings read from a cached settings.json or downloaded from the server. Current
 * values come from the activity's qpiri and qflag replies.
 */
public class SettingsFragment extends Fragment {
	public RelativeLayout layoutSettings;
	public FixedRecyclerView rvSettings;
	private TextView tvInfo;
	public ProgressDialog progressDialog;
	private final String settingsPath = Environment.getExternalStorageDirectory() + File.separator + "Documents" + File.separator + "PocketSun";
	private boolean connected = false;
	public boolean done = false;
	public String qpiri;
	public String qflag;
	private Handler handler;
	private List<Settings> settings = new ArrayList<>();
	private SettingsAdapter adapter;
	private File path;
	private String qdi;
	private MainActivity activity;
	private Thread thread;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_settings, container, false);
		init(v);
		getSettingsThread();

		return v;
	}

	public void init(View v) {
		layoutSettings = (RelativeLayout) v.findViewById(R.id.layoutSettings);
		rvSettings = (FixedRecyclerView) v.findViewById(R.id.rvSettings);
		tvInfo = (TextView) v.findViewById(R.id.tvInfo);
		progressDialog = new ProgressDialog(getContext());
		path = new File(getActivity().getFilesDir(), "configs");
		if (!path.exists()) {
			path.mkdirs();
		}
		rvSettings.setHasFixedSize(true);
		StaggeredGridLayoutManager mLayoutManager = new StaggeredGridLayoutManager(1, 1);
		rvSettings.setLayoutManager(mLayoutManager);
		rvSettings.setItemAnimator(new DefaultItemAnimator());
		activity = (MainActivity) getActivity();
	}

	/**
	 * Background loop that runs once a second until onDestroyView interrupts it. While done is
	 * false it reads the activity's replies. When both are present it copies them, posts
	 * getSettings to the main thread and sets done, which stops further reads until a refresh
	 * clears it.
	 */
	public void getSettingsThread() {
		// Created on the main thread, so posted runnables run there.
		handler = new Handler();
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!Thread.currentThread().isInterrupted()) {
					try {
						if (!done) {
							// The fields keep the last pair until both new replies are here: the
							// adapter reads them on every bind.
							String newQpiri = activity.getmQPIRI();
							String newQflag = activity.getmQFLAG();
							if ((newQpiri != null) && (newQflag != null)) {
								qpiri = newQpiri;
								qflag = newQflag;
								handler.post(new Runnable() {
									@Override
									public void run() {
										getSettings(qpiri, qflag);
										// Обновление списка настроек завершено, сбрасываем событие
										activity.setNeedUpdateConfigFiles(false);
									}
								});
								done = true;
								getActivity().invalidateOptionsMenu();
							}
							// Runs on every pass while done is false, whether or not the replies
							// have arrived.
							handler.post(new Runnable() {
								@Override
								public void run() {
									progressDialog.dismiss();
								}
							});
						}
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						Thread.currentThread().interrupt();
					}
				}
			}
		});
		thread.start();
	}

	/**
	 * Ends the loop that onCreateView started. A new view gets its own adapter and loads the list
	 * again.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		thread.interrupt();
		adapter = null;
		done = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Same reset as the refresh menu action, applied only when an update of the config files
		// was requested.
		if (activity.isNeedUpdateConfigFiles()) {
			activity.mQPIRI = null;
			activity.mQFLAG = null;
			activity.isQPIRI = false;
			activity.isQFLAG = false;
			done = false;
			viewProgressDialog(activity.getString(R.string.update_config_files));
			tvInfo.setVisibility(View.GONE);
			getActivity().invalidateOptionsMenu();
		}			
	}

	/**
	 * With no update requested, an existing settings.json is used. Otherwise, or if the file is
	 * missing, the list is downloaded, but only when activity.isQID is set.
	 */
	private void getSettings(String qpiri, String qflag) {
		if (!activity.isNeedUpdateConfigFiles()) {
			File file = new File(path, "settings.json");
			if (file.exists()) {
				settings.clear();
				settings.addAll(readFile(file));
				// An empty list from the file shows the info text instead of rows.
				if (settings.size() != 0) {
					setSettingsData(settings, qpiri, qflag);
				} else {
					tvInfo.setVisibility(View.VISIBLE);
				}
			} else {
				if (activity.isQID) {
					GetSettingsFileTask task = new GetSettingsFileTask(activity.getmQID(), "settings");
					task.execute();
				}
			}
		} else {
			if (activity.isQID) {
				GetSettingsFileTask task = new GetSettingsFileTask(activity.getmQID(), "settings");
				task.execute();
			}
		}			
	}

	/**
	 * The adapter keeps the list given on the first call, and later calls only notify it. Updates
	 * therefore show only if they go into that same list.
	 */
	public void setSettingsData(List<Settings> settings, String qpiri, String qflag) {
		tvInfo.setVisibility(View.GONE);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			adapter = new SettingsAdapter(getActivity(), this, activity, settings, qpiri, qflag);
			rvSettings.setAdapter(adapter);
		}
	}

	/**
	 * Returns an empty list if the file is empty or reading or parsing throws.
	 */
	private List<Settings> readFile(File file) {
		List<Settings> settings = new ArrayList<>();
		try {
			StringBuilder text = new StringBuilder();
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;

			while ((line = br.readLine()) != null) {
				text.append(line);
			}
			br.close();
			Gson gSon = new Gson();
			settings = gSon.fromJson(text.toString(), new TypeToken<List<Settings>>() {
			}.getType());
			// Gson gives null for an empty file.
			if (settings == null) settings = new ArrayList<>();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return settings;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.menu_tab4, menu);
	}

	/**
	 * Prepare the Screen's standard options menu to be displayed.  This is
	 * called right before the menu is shown, every time it is shown.  You can
	 * use this method to efficiently enable/disable items or otherwise
	 * dynamically modify the contents.
	 *
	 * @param menu The options menu as last shown or first initialized by
	 *             onCreateOptionsMenu().
	 * @see #setHasOptionsMenu
	 * @see #onCreateOptionsMenu
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (!done) {
			// Item 3 of menu_tab4 is shown only after settings have loaded. This depends on the
			// order of items in the menu.
			menu.getItem(3).setVisible(false);
		} else {
			menu.getItem(3).setVisible(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		switch (item.getItemId()) {
			case R.id.action_update:
				activity.mQPIRI = null;
				activity.mQFLAG = null;
				activity.isQPIRI = false;
				activity.isQFLAG = false;
				done = false;
				viewProgressDialog(activity.getString(R.string.update_settings_list));
				tvInfo.setVisibility(View.GONE);
				getActivity().invalidateOptionsMenu();
				break;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	public void viewProgressDialog(String message) {
		progressDialog.setMessage(message);
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	/**
	 * Posts devid and gtype as form fields to base_url + "getinfop.php". Returns an empty string
	 * if the request throws.
	 */
	private class GetSettingsFileTask extends AsyncTask<Void, Void, String> {
		private final String qid;
		private final String type;

		public GetSettingsFileTask(String qid, String type) {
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
			} catch (Exception e) {
				e.printStackTrace();
			}
			return sets;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			Log.i("settings:", s);
			List<Settings> settingsList = new ArrayList<>();
			try {
				// An empty body or "Bad request." is ignored, and so is a parsed list with no
				// entries.
				if (!(s.equals("")) && !(s.equals("Bad request."))) {
					settingsList.clear();
					Gson gSon = new Gson();
					settingsList = gSon.fromJson(s, new TypeToken<List<Settings>>() {
					}.getType());
					if (settingsList.size() != 0) {
						File path = SettingsFragment.this.path;
						if (!path.exists()) {
							path.mkdirs();
						}
						File file = new File(path, "settings.json");

						// Если файла не существует, то создаем его
						if (!file.exists())
							try {
								file.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
							}
						try {
							// Overwrites settings.json, so the next load without an update request
							// uses this downloaded list.
							FileWriter writer = new FileWriter(file, false);
							writer.write(s);
							writer.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						settings.clear();
						settings.addAll(settingsList);
						setSettingsData(settings, qpiri, qflag);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
