/*
 * Shows each Settings entry as a row with its title and hint. Entries with more than one item also
 * get a button labelled with the item that matches the device's current state. That state is read
 * on every bind from the fragment's qpiri and qflag replies. Picking an item from the button's
 * list, or tapping a row that has a single item, stores that item's command in the holder and
 * opens a confirmation dialog. Its OK button sends the command on a worker thread while polling is
 * paused, then clears the cached replies so the fragment reads them again.
 */
package telrivia.suninpocket.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.ViewHolder> {
	private final Context context;
	private final SettingsFragment fragment;
	private final MainActivity activity;
	/**
	 * The fragment passes its own list and later refills it in place, calling notifyDataSetChanged
	 * instead of building a new adapter.
	 */
	private final List<Settings> settings;
	/**
	 * onBindViewHolder reads fragment.qpiri and fragment.qflag rather than these copies, so each
	 * bind sees the fragment's latest replies.
	 */
	private final String qpiri;
	private final String qflag;
	private OutputStream out;

	public SettingsAdapter(Context context, SettingsFragment fragment, MainActivity activity, List<Settings> settings, String qpiri, String qflag) {
		this.context = context;
		this.fragment = fragment;
		this.activity = activity;
		this.settings = settings;
		this.qpiri = qpiri;
		this.qflag = qflag;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_list_item, parent, false);

		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		if (settings.size() != 0) {
			List<String> listQPIRI = new ArrayList<>(Arrays.asList(fragment.qpiri.split(" ")));
			// The first character of qflag is skipped, letters up to "D" count as enabled and
			// letters after it as disabled: "XabDcd" gives enabled "ab" and disabled "cd". qflag
			// must hold a "D" after its first character, or substring throws.
			String enabled = fragment.qflag.substring(1, fragment.qflag.indexOf("D"));
			String disabled = fragment.qflag.substring(fragment.qflag.indexOf("D") + 1);
			Settings setting = settings.get(position);
			holder.tvTitle.setText(setting.getViewName());
			// The position is kept as a tag so the holder's click listeners can find the entry
			// bound to this row.
			holder.tvTitle.setTag(position);
			holder.tvHint.setText(setting.getHint());
			List<Item> items = setting.getItems();
			List<String> titles = new ArrayList<>();
			List<String> values = new ArrayList<>();
			// Only entries with several items get the chooser button; a single-item row is sent by
			// tapping the row itself.
			if (items.size() > 1) {
				for (int i = 0; i < items.size(); i++) {
					titles.add(items.get(i).getTitle());
					values.add(items.get(i).getValue());
				}
				int pos = -1;
				String val = "";
				if (setting.getResponseNumber() != null) {
					// responseNumber is 1-based into the space-separated fields: with qpiri "A B
					// C" and number 2, val is "B" and pos is the first item whose value is "B", or
					// -1.
					val = listQPIRI.get(setting.getResponseNumber() - 1);
					pos = values.indexOf(val);
				} else if (setting.getResponseCharacter() != null) {
					String sChar = setting.getResponseCharacter();
					// A letter in the enabled part maps to "1" and one in the disabled part to
					// "0". A letter in neither leaves val empty, which matches only an item whose
					// value is empty.
					if (enabled.contains(sChar)) {
						val = "1";					
					} else if (disabled.contains(sChar)) {
						val = "0";
					}
					pos = values.indexOf(val);
				}
				// With no matching item the button shows the "choose" prompt instead of a title.
				if (pos != -1)
					holder.spItems.setText(setting.getItems().get(pos).getTitle());
				else
					holder.spItems.setText(R.string.choose);
				// The button's click listener reads these titles back to fill the selection
				// dialog.
				holder.spItems.setTag(titles);
				holder.spItems.setVisibility(View.VISIBLE);
			} else {
				titles.add("");
				holder.spItems.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public int getItemCount() {
		return settings.size();
	}

	public class ViewHolder extends RecyclerView.ViewHolder {
		private final TextView tvTitle;
		private final TextView tvHint;
		private final Button spItems;
		/**
		 * Set by a click just before the confirmation is shown, and read by its OK handler on the
		 * worker thread.
		 */
		private String command;

		public ViewHolder(View itemView) {
			super(itemView);
			tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
			tvHint = (TextView) itemView.findViewById(R.id.tvHint);
			spItems = (Button) itemView.findViewById(R.id.spItems);
			// Устанавливаем сообщение для диалогового окна
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.confirmation)
					.setMessage(R.string.apply_setting).setCancelable(false)
					// Устанавливаем отрицательную кнопку
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					})
					// Устанавливаем положительную кнопку
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							try {
								if (activity.isConnected()) {
									final Handler handler = new Handler();
									Thread thread = new Thread(new Runnable() {
										@Override
										public void run() {
											try {
												handler.post(new Runnable() {
													@Override
													public void run() {
														fragment.viewProgressDialog(context.getString(R.string.sending_command));
													}
												});
												// Polling is paused and its loop ended, and 1.5 s
												// pass before the send. haveData is cleared so
												// that only a reply arriving after the send is
												// logged.
												activity.setPause(true);
												activity.interruptThread();
												Thread.sleep(1500);
												activity.setHaveData(false);
												// A "0x" prefix marks a hex command, sent as raw
												// bytes with a carriage return added by Tools. Other
												// text goes through CRC().calcB.
												if (command.startsWith("0x")) {
													activity.getBt().send(new Tools().hexStringToByteArray(command.substring(2)), false);
												} else {
													activity.getBt().send(new CRC().calcB(command), false);
												}
												// The reply, if any arrived within 300 ms, is only
												// logged; nothing else depends on it.
												Thread.sleep(300);
												if (activity.isHaveData()) {
													String data = activity.getData();
													Log.d("Command sended?", data);
												}
												// Clearing both replies and done makes the
												// fragment's loop wait for fresh replies and rebuild
												// the rows from the new device state.
												activity.mQPIRI = null;
												activity.mQFLAG = null;
												activity.isQPIRI = false;
												activity.isQFLAG = false;
												fragment.done = false;
												activity.setPause(false);
												// A new poll loop starts on the main thread.
												handler.post(new Runnable() {
													@Override
													public void run() {
														if (activity.thread == null) activity.sendDataThread();
													}
												});
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}

									});
									thread.start();
								} else {
									Toast.makeText(context, R.string.command_not_send, Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// The dialog closes at once in every branch; the send continues on its
							// own thread.
							dialog.cancel();
						}
					});
			final AlertDialog alert = builder.create();
			spItems.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final Dialog dialog = new Dialog(context);
					dialog.setContentView(R.layout.dialog_list_layout);
					dialog.setTitle(R.string.select);
					ListView listView = (ListView) dialog.findViewById(R.id.listView);
					listView.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1, (List) spItems.getTag()));
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// The dialog list shows titles in item order, so the clicked position
							// indexes the same entry's items.
							command = settings.get((Integer) tvTitle.getTag()).getItems().get(position).getCmd();
							alert.show();
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			});
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Rows with more than one item ignore this tap and are handled by the button.
					if (settings.get((Integer) tvTitle.getTag()).getItems().size() <= 1) {
						command = settings.get((Integer) tvTitle.getTag()).getItems().get(0).getCmd();
						alert.show();
					}
				}
			});
		}
	}
}
