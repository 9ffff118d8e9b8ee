package telrivia.suninpocket.android;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The RecyclerView of the events and settings lists.
 */
public class FixedRecyclerView extends RecyclerView {

	public FixedRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
