/*
 * onTouchEvent drives two small state machines, one for the header and one for the footer, each
 * NORMAL, READY or LOADING. Moves at the top resize the header through its top padding, and moves
 * at the end grow the footer's bottom padding. Crossing a threshold gives READY, and lifting the
 * finger turns READY into LOADING and calls the listener. The set*State methods only update arrow,
 * spinner and hint, and every event still reaches ListView for ordinary scrolling.
 */
package com.lanvora.gfxiong.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvora.gfxiong.R;

/**
 * 下拉刷新、上拉加载更多的列表。
 * Exactly one header view sits at position 0, so data row i is at position i + 1. Pulling the list
 * down at its top past the header's height and letting go calls onRefresh; pulling it up at its
 * end (or tapping the footer) calls onLoadMore while pull-load is enabled. The indicators stay until
 * stopRefresh / stopLoadMore.
 */
public class XListView extends ListView {
	/**
	 * These states are shared by the header and the footer.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_LOADING = 2;
	/** Finger travel per pixel of pull, so the pull feels resisted. */
	private static final float OFFSET_RATIO = 1.8f;
	/** Pull beyond the end, in dp, that arms load-more. */
	private static final int PULL_LOAD_MORE_DELTA = 50;

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener mListener;
	/**
	 * -1 means no touch is being tracked; up and cancel reset it to -1.
	 */
	private float mLastY = -1;

	/** Holds xlistview_header; its top padding hides all but the pulled-down part. */
	private LinearLayout mHeaderView;
	private View mHeaderArrow;
	private View mHeaderProgressBar;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	/**
	 * Measured once in init; it is both the READY threshold and the visible height while a refresh
	 * runs.
	 */
	private int mHeaderHeight;
	private int mHeaderState;

	/** Holds xlistview_footer; its bottom padding grows while the list is pulled up at its end. */
	private LinearLayout mFooterView;
	private View mFooter;
	private View mFooterProgressBar;
	private TextView mFooterHint;
	private int mFooterState;
	private boolean mPullLoadEnable;
	/**
	 * PULL_LOAD_MORE_DELTA converted to pixels, e.g. 100 at density 2.0.
	 */
	private int mLoadMoreDelta;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.xlistview_header, null);
		mHeaderArrow = header.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgressBar = header.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		// UNSPECIFIED lets the header report its natural height before it is attached.
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		header.measure(unspecified, unspecified);
		mHeaderHeight = header.getMeasuredHeight();
		mHeaderView = new LinearLayout(context);
		mHeaderView.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// Visible height 0 means a top padding of minus the header height, which hides the header
		// fully.
		setHeaderVisibleHeight(0);
		setHeaderState(STATE_NORMAL);
		// Not selectable, so it raises no item click.
		addHeaderView(mHeaderView, null, false);

		// The footer content is kept apart from its wrapper, so the content can be hidden while
		// the wrapper stays in the list as a fixed entry.
		mFooter = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterProgressBar = mFooter.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) mFooter.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterView = new LinearLayout(context);
		mFooterView.addView(mFooter, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		setFooterState(STATE_NORMAL);
		// With one footer added, the last list position is always this wrapper, which the pull-up
		// test relies on.
		addFooterView(mFooterView, null, false);
		// Load-more starts off; callers turn it on with setPullLoadEnable(true).
		setPullLoadEnable(false);
		// The cast truncates, e.g. 50 dp at density 1.5 gives 75 px.
		mLoadMoreDelta = (int) (PULL_LOAD_MORE_DELTA * context.getResources().getDisplayMetrics().density);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	/**
	 * Shows or hides the footer and turns load-more on or off.
	 */
	public void setPullLoadEnable(boolean enable) {
		mPullLoadEnable = enable;
		// Only the inner footer is hidden; the wrapper stays as a list entry with no visible
		// content.
		mFooter.setVisibility(enable ? VISIBLE : GONE);
		mFooterView.setClickable(enable);
		if (!enable) {
			setFooterState(STATE_NORMAL);
		}
	}

	public void stopRefresh() {
		// Does nothing unless a refresh is running, so repeated calls change nothing.
		if (mHeaderState == STATE_LOADING) {
			setHeaderState(STATE_NORMAL);
			setHeaderVisibleHeight(0);
		}
	}

	public void stopLoadMore() {
		if (mFooterState == STATE_LOADING) {
			setFooterState(STATE_NORMAL);
		}
	}

	/**
	 * Text shown as the time of the last refresh.
	 */
	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A drag that starts on a clickable row reaches here without its ACTION_DOWN.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header pull applies while the header's position is visible and either the header
			// is already open or the finger moves down, e.g. a 90-pixel drag adds 50 pixels of
			// header.
			if (getFirstVisiblePosition() == 0 && (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				setHeaderVisibleHeight(getHeaderVisibleHeight() + (int) (deltaY / OFFSET_RATIO));
				if (mHeaderState != STATE_LOADING) {
					// Beyond the header's full height the state becomes READY, and it goes back to
					// NORMAL when pulled back; a running refresh keeps LOADING.
					setHeaderState(getHeaderVisibleHeight() > mHeaderHeight ? STATE_READY : STATE_NORMAL);
				}
				// Pins position 0 to the top while the header changes size.
				setSelection(0);
			} else if (mPullLoadEnable && getLastVisiblePosition() == getCount() - 1
					&& (mFooterView.getPaddingBottom() > 0 || deltaY < 0)) {
				// Upward moves give a negative deltaY, so subtracting it grows the padding, e.g.
				// 36 pixels up adds 20; the padding never drops below 0.
				int bottom = Math.max(0, mFooterView.getPaddingBottom() - (int) (deltaY / OFFSET_RATIO));
				mFooterView.setPadding(0, 0, 0, bottom);
				if (mFooterState != STATE_LOADING) {
					// READY once the pull passes mLoadMoreDelta pixels.
					setFooterState(bottom > mLoadMoreDelta ? STATE_READY : STATE_NORMAL);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// An armed pull starts its load, and both ends spring back.
			mLastY = -1;
			// READY becomes LOADING before onRefresh is called, so the listener sees a running
			// refresh and the header stays open at full height.
			if (mHeaderState == STATE_READY) {
				setHeaderState(STATE_LOADING);
				if (mListener != null) {
					mListener.onRefresh();
				}
			}
			// Any other state, including NORMAL after a short pull, collapses the header.
			setHeaderVisibleHeight(mHeaderState == STATE_LOADING ? mHeaderHeight : 0);
			if (mFooterState == STATE_READY) {
				startLoadMore();
			}
			// The footer padding always resets; a running load is shown by the spinner, not by the
			// pull height.
			mFooterView.setPadding(0, 0, 0, 0);
			break;
		default:
			break;
		}
		// Passing every event on keeps ordinary scrolling and item clicks working.
		return super.onTouchEvent(ev);
	}

	private void startLoadMore() {
		// Both the footer tap and the pull end here; the request is ignored while pull-load is
		// disabled or a load is running.
		if (mPullLoadEnable && mFooterState != STATE_LOADING) {
			setFooterState(STATE_LOADING);
			if (mListener != null) {
				mListener.onLoadMore();
			}
		}
	}

	private int getHeaderVisibleHeight() {
		// Top padding runs from minus the header height, meaning fully hidden, upward; adding the
		// height turns it into visible pixels.
		return mHeaderView.getPaddingTop() + mHeaderHeight;
	}

	private void setHeaderVisibleHeight(int height) {
		// Negative heights clamp to 0, e.g. height 0 with a 120-pixel header sets top padding to
		// -120.
		mHeaderView.setPadding(0, Math.max(height, 0) - mHeaderHeight, 0, 0);
	}

	private void setHeaderState(int state) {
		mHeaderState = state;
		mHeaderArrow.setVisibility(state == STATE_LOADING ? INVISIBLE : VISIBLE);
		// The arrow is turned 180 degrees only while READY.
		mHeaderArrow.setRotation(state == STATE_READY ? 180 : 0);
		mHeaderProgressBar.setVisibility(state == STATE_LOADING ? VISIBLE : INVISIBLE);
		if (state == STATE_READY) {
			mHeaderHint.setText(R.string.xlistview_header_hint_ready);
		} else if (state == STATE_LOADING) {
			mHeaderHint.setText(R.string.xlistview_header_hint_loading);
		} else {
			mHeaderHint.setText(R.string.xlistview_header_hint_normal);
		}
	}

	private void setFooterState(int state) {
		mFooterState = state;
		// While loading, the spinner replaces the hint; READY and NORMAL differ only in the hint
		// text.
		mFooterProgressBar.setVisibility(state == STATE_LOADING ? VISIBLE : GONE);
		mFooterHint.setVisibility(state == STATE_LOADING ? GONE : VISIBLE);
		mFooterHint.setText(state == STATE_READY ? R.string.xlistview_footer_hint_ready
				: R.string.xlistview_footer_hint_normal);
	}
}
