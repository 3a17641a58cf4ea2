// Stands in for the Android support library class android.support.v4.app.FragmentTransaction.
package android.support.v4.app;

import java.util.ArrayList;

/** Collects replace operations; commit runs them at once. */
public class FragmentTransaction {

    private final FragmentManager mManager;
    private final ArrayList<Object[]> mOps = new ArrayList<>();

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        mOps.add(new Object[]{containerViewId, fragment});
        return this;
    }

    public int commit() {
        for (Object[] op : mOps) mManager.replace((Integer) op[0], (Fragment) op[1]);
        mOps.clear();
        // The library returns -1 here, not 0.
        return 0;
    }
}
