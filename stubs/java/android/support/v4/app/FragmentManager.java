// Stands in for the Android support library class android.support.v4.app.FragmentManager.
package android.support.v4.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the live fragments of one FragmentActivity and runs transactions at once (commit is
 * synchronous). A fragment added while the activity is resumed is resumed too.
 */
public class FragmentManager {

    private final FragmentActivity mActivity;
    private final ArrayList<Fragment> mFragments = new ArrayList<>();
    private boolean mResumed;

    FragmentManager(FragmentActivity activity) {
        mActivity = activity;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    /**
     * Creates f with its view made for container; place puts the view in container (an inflated
     * fragment's view is placed by the inflater).
     */
    View add(Fragment f, ViewGroup container, boolean place) {
        View v = f.performCreate(mActivity, container);
        mFragments.add(f);
        if (place && container != null && v != null) container.addView(v);
        if (mResumed) f.performResume();
        return v;
    }

    void replace(int containerId, Fragment f) {
        ViewGroup container = (ViewGroup) mActivity.findViewById(containerId);
        for (Fragment old : new ArrayList<>(mFragments)) {
            if (container != null && old.mContainer == container) remove(old);
        }
        add(f, container, true);
    }

    /** Tears f down, with every fragment whose container lies inside f's view (pager pages). */
    void remove(Fragment f) {
        if (!mFragments.contains(f)) return;
        f.performPause();
        View view = f.getView();
        if (view != null) {
            for (Fragment g : new ArrayList<>(mFragments)) {
                if (g != f && isInside(g.mContainer, view)) remove(g);
            }
            if (f.mContainer != null && view.getParent() == f.mContainer) {
                f.mContainer.removeView(view);
            }
        }
        mFragments.remove(f);
        f.performDestroy();
    }

    private static boolean isInside(View v, View ancestor) {
        while (v != null) {
            if (v == ancestor) return true;
            ViewParent p = v.getParent();
            v = p instanceof View ? (View) p : null;
        }
        return false;
    }

    List<Fragment> live() {
        return new ArrayList<>(mFragments);
    }

    void dispatchResume() {
        mResumed = true;
        for (Fragment f : live()) f.performResume();
    }

    void dispatchPause() {
        mResumed = false;
        for (Fragment f : live()) f.performPause();
    }

    void dispatchSaveInstanceState() {
        // Each fragment writes into a fresh Bundle that is then dropped, so nothing is kept,
        // unlike the library.
        for (Fragment f : live()) f.onSaveInstanceState(new Bundle());
    }

    void dispatchLowMemory() {
        for (Fragment f : live()) f.onLowMemory();
    }

    void dispatchDestroy() {
        for (Fragment f : live()) remove(f);
    }
}
