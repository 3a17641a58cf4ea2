// Stands in for the Android support library class android.support.v4.app.FragmentStatePagerAdapter.
package android.support.v4.app;

import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

/** Pages are fragments, added to the given FragmentManager with the ViewPager as container. */
public abstract class FragmentStatePagerAdapter extends PagerAdapter {

    private final FragmentManager mManager;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        mManager = fm;
    }

    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment f = getItem(position);
        mManager.add(f, container, true);
        return f;
    }
}
