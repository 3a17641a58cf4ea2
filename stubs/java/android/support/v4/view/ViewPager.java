// Stands in for the Android support library class android.support.v4.view.ViewPager.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Holds every page of its adapter (all are created by setAdapter) and shows one at a time.
 */
public class ViewPager extends FrameLayout {

    /** Told when another page is shown. */
    public interface OnPageChangeListener {
        void onPageSelected(int position);
    }

    private PagerAdapter mAdapter;
    private final ArrayList<View> mPages = new ArrayList<>();
    private final ArrayList<OnPageChangeListener> mListeners = new ArrayList<>();
    private int mCurrent;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter) {
        mAdapter = adapter;
        mPages.clear();
        mCurrent = 0;
        // Creates every page at once; the support ViewPager creates only the current page and its
        // neighbours.
        for (int i = 0; i < adapter.getCount(); i++) {
            int before = getChildCount();
            adapter.instantiateItem(this, i);
            mPages.add(getChildCount() > before ? getChildAt(before) : null);
        }
        showCurrent();
    }

    public PagerAdapter getAdapter() {
        return mAdapter;
    }

    public void setCurrentItem(int item) {
        // Ignores an out-of-range item; the support ViewPager clamps it to the nearest page.
        if (mAdapter == null || item < 0 || item >= mPages.size() || item == mCurrent) return;
        mCurrent = item;
        showCurrent();
        for (OnPageChangeListener l : new ArrayList<>(mListeners)) l.onPageSelected(item);
    }

    public int getCurrentItem() {
        return mCurrent;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.add(listener);
    }

    private void showCurrent() {
        for (int i = 0; i < mPages.size(); i++) {
            if (mPages.get(i) != null) mPages.get(i).setVisibility(i == mCurrent ? VISIBLE : GONE);
        }
    }
}
