// Stand-in for the Trinea auto-scroll view pager: a support-v4 ViewPager that, once started, turns
// to the next page every interval (default 1500 ms), back to the first after the last.
package cn.trinea.android.view.autoscrollviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Touches never pause the turning here, unlike the Trinea pager, which by default stops
 * auto-scroll while a finger is down.
 */
public class AutoScrollViewPager extends ViewPager {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long mInterval = 1500;
    private boolean mScrolling;

    private final Runnable mTurn = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            if (adapter != null && adapter.getCount() > 1) {
                setCurrentItem((getCurrentItem() + 1) % adapter.getCount(), true);
            }
            mHandler.postDelayed(this, mInterval);
        }
    };

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Milliseconds between page turns; a running timer starts over with the new interval. */
    public void setInterval(long interval) {
        mInterval = interval;
        if (mScrolling) {
            startAutoScroll();
        }
    }

    public void startAutoScroll() {
        mScrolling = true;
        mHandler.removeCallbacks(mTurn);
        mHandler.postDelayed(mTurn, mInterval);
    }

    public void stopAutoScroll() {
        mScrolling = false;
        mHandler.removeCallbacks(mTurn);
    }
}
