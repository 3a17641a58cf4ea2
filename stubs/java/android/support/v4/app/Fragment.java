// Stands in for the Android support library class android.support.v4.app.Fragment.
package android.support.v4.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A piece of screen owned by a FragmentActivity's FragmentManager. Lifecycle: onAttach, onCreate,
 * onCreateView when added; onResume/onPause with the activity; onPause (if resumed),
 * onDestroyView, onDestroy, onDetach when removed or when the activity is destroyed.
 */
public class Fragment {

    private FragmentActivity mActivity;
    private Bundle mArguments;
    private View mView;
    private boolean mResumed;
    // The ViewGroup the view was created for; the FragmentManager uses it to find hosted pages
    ViewGroup mContainer;

    public Fragment() {
    }

    public final FragmentActivity getActivity() {
        return mActivity;
    }

    public Context getContext() {
        return mActivity;
    }

    public final Resources getResources() {
        // Before attach this throws NullPointerException, where the library throws
        // IllegalStateException.
        return mActivity.getResources();
    }

    public final String getString(int resId) {
        return getResources().getString(resId);
    }

    public final String getString(int resId, Object... formatArgs) {
        return getResources().getString(resId, formatArgs);
    }

    public void startActivity(Intent intent) {
        mActivity.startActivity(intent);
    }

    public void setArguments(Bundle args) {
        mArguments = args;
    }

    public final Bundle getArguments() {
        return mArguments;
    }

    public View getView() {
        return mView;
    }

    /**
     * Here child pages share the activity's manager, which tears down every fragment whose
     * container lies inside this fragment's view when this one goes.
     */
    public final FragmentManager getChildFragmentManager() {
        return mActivity.getSupportFragmentManager();
    }

    public void onAttach(Context context) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onLowMemory() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    // Called by FragmentManager

    View performCreate(FragmentActivity activity, ViewGroup container) {
        mActivity = activity;
        onAttach(activity);
        // Saved state is always null here, so fragments never restore.
        onCreate(null);
        mContainer = container;
        mView = onCreateView(activity.getLayoutInflater(), container, null);
        return mView;
    }

    void performResume() {
        if (!mResumed) {
            mResumed = true;
            onResume();
        }
    }

    void performPause() {
        if (mResumed) {
            mResumed = false;
            onPause();
        }
    }

    void performDestroy() {
        performPause();
        onDestroyView();
        mView = null;
        onDestroy();
        onDetach();
        mActivity = null;
        mContainer = null;
    }
}
