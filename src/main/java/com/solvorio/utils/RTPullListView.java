/*
 * Moves the list header through four states as the finger moves: padding of -headHeight hides it,
 * a pull shows as much of it as the finger has pulled, and refreshing opens it fully. A pull is
 * measured from where the finger was while the first row was visible, divided by RATIO. Past the
 * header height a release refreshes; short of it the header snaps back. setState() alone sets the
 * tip text, the progress bar and the padding, and every event still goes on to ListView's own
 * handling.
 */
package com.solvorio.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvorio.ipreceiver.R;

/**
 * A list whose top, pulled down past the height of its header and let go, shows the header as
 * refreshing and calls onRefresh(). onRefreshComplete() hides the header again.
 */
public class RTPullListView extends ListView {
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	/** The header follows the finger at a third of its travel. */
	private static final int RATIO = 3;

	public interface OnRefreshListener {
		void onRefresh();
	}

	private final View headView;
	private final TextView tipsTextView;
	private final ProgressBar progressBar;
	private final int headHeight;
	private int state = DONE;
	/** Where the pull started, or -1 while the list is not at its top. */
	private float startY = -1;
	private OnRefreshListener refreshListener;

	public RTPullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headView = LayoutInflater.from(context).inflate(R.layout.pullhead, this, false);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		// Measured unspecified so the header's natural height is known before layout; that height
		// is both the hidden offset and the release threshold.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headHeight = headView.getMeasuredHeight();
		// Not selectable, so taps on the header are not item clicks.
		addHeaderView(headView, null, false);
		setState(DONE);
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void onRefreshComplete() {
		setState(DONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// A pull that starts mid-list begins counting once the first row comes into view.
			if (startY < 0 && getFirstVisiblePosition() == 0) {
				startY = event.getY();
			}
			if (startY >= 0 && state != REFRESHING) {
				// Example: with a header 60 px high, 90 px of finger travel gives a pull of 30 and
				// padding -30, half the header showing; 180 px reaches RELEASE_TO_REFRESH.
				int pull = (int) (event.getY() - startY) / RATIO;
				setState(pull >= headHeight ? RELEASE_TO_REFRESH : pull > 0 ? PULL_TO_REFRESH : DONE);
				if (pull > 0) {
					headView.setPadding(0, pull - headHeight, 0, 0);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A refresh already running is left alone; only a release past the threshold starts
			// one.
			if (state == RELEASE_TO_REFRESH) {
				setState(REFRESHING);
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			} else if (state == PULL_TO_REFRESH) {
				setState(DONE);
			}
			startY = -1;
			break;
		}
		return super.onTouchEvent(event);
	}

	private void setState(int newState) {
		state = newState;
		progressBar.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		tipsTextView.setText(state == RELEASE_TO_REFRESH ? R.string.release
				: state == REFRESHING ? R.string.refreshing : R.string.pull);
		if (state == DONE) {
			headView.setPadding(0, -headHeight, 0, 0);
		} else if (state == REFRESHING) {
			headView.setPadding(0, 0, 0, 0);
		}
	}
}
