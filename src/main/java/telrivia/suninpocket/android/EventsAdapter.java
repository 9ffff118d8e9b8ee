package telrivia.suninpocket.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Shows one row per Event and looks up its title, description and icon in eventDescriptions by
 * code.
 */
public class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.ViewHolder> {

	private final List<Event> events;
	private final List<EventDescription> eventDescriptions;
	private final Context context;

	public EventsAdapter(Context context, List<Event> events,
			List<EventDescription> eventDescriptions) {
		this.context = context;
		this.events = events;
		this.eventDescriptions = eventDescriptions;
	}

	// Provide a reference to the views for each data item
	// Complex data items may need more than one view per item, and
	// you provide access to all the views for a data item in a view holder
	public class ViewHolder extends RecyclerView.ViewHolder  {
		private final TextView tvDate;
		private final TextView tvCode;
		private final TextView tvDescription;
		private final ImageView image;

		public ViewHolder(View itemView) {
			super(itemView);
			tvDate = (TextView) itemView.findViewById(R.id.tvDate);
			tvCode = (TextView) itemView.findViewById(R.id.tvCode);
			tvDescription = (TextView) itemView.findViewById(R.id.tvDescription);
			image = (ImageView) itemView.findViewById(R.id.image);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					// The dialog cannot be dismissed by back or outside touch, so only the button
					// closes it. Its text comes from the tag set in onBindViewHolder, which is the
					// description of the item currently bound to this holder.
					builder.setTitle(R.string.details).setMessage(tvDescription.getTag().toString())
							.setCancelable(false)
							.setNegativeButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
		}
	}

	// Create new views (invoked by the layout manager)
	@Override
	public EventsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		// create a new view
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.events_list_item, parent, false);
		return new ViewHolder(view);
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		holder.tvDate.setText(events.get(position).getDate());
		// Appending "" makes this a String, so setText's CharSequence overload is used whatever
		// type getCode returns.
		holder.tvCode.setText(events.get(position).getCode() + "");
		// If eventDescriptions is null or has no matching code, the row keeps the unknown_error
		// text and the generic help icon.
		boolean isFound=false;
		String title = context.getString(R.string.unknown_error);
		String description =context.getString(R.string.unknown_error);
		int resID=0;
		if (eventDescriptions!=null){
			int i=0;
			// The search stops at the first match, so among duplicate codes the earliest entry
			// wins.
			while (!isFound && i<eventDescriptions.size()){
				try {
					// Entries with a null code are skipped rather than matched.
					if (eventDescriptions.get(i).getCode()!=null && eventDescriptions.get(i).getCode().equals(events.get(position).getCode())){
						isFound=true;
						title = eventDescriptions.get(i).getTitle();
						description = eventDescriptions.get(i).getDescription();
						// A status of 0 shows the warning icon, and any other value shows the
						// fault icon.
						if (eventDescriptions.get(i).getStatus()==0)
							resID = R.drawable.ic_warning;
						else
							resID = R.drawable.ic_fault1;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Advanced after the catch too, so an entry that throws is passed over.
				i++;
			}
		}
		// A resID of 0 means no description matched.
		if (resID!=0)
			holder.image.setImageResource(resID);
		else
			holder.image.setImageResource(android.R.drawable.ic_menu_help);
		holder.tvDescription.setText(title);
		// The full description is kept in the tag for the click dialog, while the view shows only
		// the title.
		holder.tvDescription.setTag(description);
	}


	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		// events must be non-null.
		return events.size();
	}

}
