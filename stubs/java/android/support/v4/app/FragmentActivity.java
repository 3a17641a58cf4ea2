// Stands in for the Android support library class android.support.v4.app.FragmentActivity.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * An Activity that hosts support fragments: passes its lifecycle on to them, hands them the
 * permission results and inflates layout {@code <fragment android:name="..."/>} tags.
 */
public class FragmentActivity extends Activity {

    private final FragmentManager mFragments = new FragmentManager(this);

    public FragmentManager getSupportFragmentManager() {
        return mFragments;
    }

    /** The activity is its layout inflater's private factory, so it sees every tag. */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        if ("fragment".equals(name)) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    new int[]{android.R.attr.name, android.R.attr.id});
            String className = a.getString(0);
            int id = a.getResourceId(1, View.NO_ID);
            a.recycle();
            Class<?> c = null;
            try {
                if (className != null) c = Class.forName(className, true, context.getClassLoader());
            } catch (ClassNotFoundException e) {
                // not a class this activity can make: let the framework try
            }
            if (c != null && Fragment.class.isAssignableFrom(c)) {
                Fragment f;
                try {
                    f = (Fragment) c.getConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException("Cannot instantiate fragment " + className, e);
                }
                View v = mFragments.add(f, parent instanceof ViewGroup ? (ViewGroup) parent : null, false);
                if (v == null) {
                    throw new IllegalStateException("Fragment " + className + " did not create a view.");
                }
                if (v.getId() == View.NO_ID) v.setId(id);
                return v;
            }
        }
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFragments.dispatchResume();
    }

    @Override
    protected void onPause() {
        mFragments.dispatchPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each fragment gets a new Bundle that is thrown away, and nothing goes into outState, so
        // fragment state is not kept across recreation here, unlike the support library.
        mFragments.dispatchSaveInstanceState();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mFragments.dispatchLowMemory();
    }

    @Override
    protected void onDestroy() {
        mFragments.dispatchDestroy();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every live fragment that implements the callback gets every result here, whichever
        // fragment asked; the support library routes a result through its request code to the one
        // fragment that requested it.
        for (Fragment f : mFragments.live()) {
            if (f instanceof ActivityCompat.OnRequestPermissionsResultCallback) {
                ((ActivityCompat.OnRequestPermissionsResultCallback) f)
                        .onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
