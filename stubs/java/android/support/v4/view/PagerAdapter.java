// Stands in for the Android support library class android.support.v4.view.PagerAdapter.
package android.support.v4.view;

import android.view.ViewGroup;

/** Supplies the pages of a ViewPager. */
public abstract class PagerAdapter {

    public abstract int getCount();

    /** Creates the page at position, adding its view to container. */
    public abstract Object instantiateItem(ViewGroup container, int position);

    public CharSequence getPageTitle(int position) {
        return null;
    }
}
