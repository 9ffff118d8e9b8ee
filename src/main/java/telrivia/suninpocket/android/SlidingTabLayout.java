/*
 * Builds a horizontal row of tab titles for a ViewPager and keeps the two in step both ways.
 * Tapping a title sets the pager's current item, and the pager's page-change listener marks the
 * title and scrolls the strip to it. setDistributeEvenly has to be called before setViewPager,
 * because the layout params of the titles are chosen while they are built.
 */
package telrivia.suninpocket.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The tab strip over the ViewPager: one title per page, a tap selects that page, and the current
 * page's title is marked.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	private final LinearLayout strip;
	private boolean distributeEvenly;
	private ViewPager viewPager;

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Fill-viewport lets the strip stretch to the scroll view's width, which even distribution
		// needs when the titles are narrower than the view.
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
		strip = new LinearLayout(context);
		addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setDistributeEvenly(boolean distributeEvenly) {
		this.distributeEvenly = distributeEvenly;
	}

	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
		// Clearing first means a repeated call rebuilds the titles instead of appending a second
		// set.
		strip.removeAllViews();
		PagerAdapter adapter = viewPager.getAdapter();
		// 12 dp in pixels, for example 36 px at density 3.
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			TextView title = new TextView(getContext());
			title.setText(adapter.getPageTitle(i));
			title.setGravity(Gravity.CENTER);
			title.setMaxLines(1);
			title.setTextColor(Color.WHITE);
			title.setPadding(padding, padding, padding, padding);
			title.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SlidingTabLayout.this.viewPager.setCurrentItem(position);
				}
			});
			// With distributeEvenly each title gets width 0 and weight 1, so n titles split the
			// width equally; otherwise each is as wide as its text.
			LinearLayout.LayoutParams params = distributeEvenly
					? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			strip.addView(title, params);
		}
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mark(position);
			}
		});
		// Marks the starting page once, because onPageSelected only fires on a later change.
		mark(viewPager.getCurrentItem());
	}

	private void mark(int position) {
		for (int i = 0; i < strip.getChildCount(); i++) {
			TextView title = (TextView) strip.getChildAt(i);
			boolean selected = i == position;
			title.setSelected(selected);
			title.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
			title.setBackgroundColor(selected ? getResources().getColor(R.color.tab_selected) : Color.TRANSPARENT);
		}
		// getChildAt gives null for a position outside the strip, so the scroll is skipped; the
		// loop has already cleared every title's mark in that case.
		View current = strip.getChildAt(position);
		if (current != null) {
			smoothScrollTo(current.getLeft(), 0);
		}
	}
}
