// Stands in for the Android support library class android.support.v7.app.ActionBar.
package android.support.v7.app;

/** Passes its calls on to the framework action bar of the activity. */
public class ActionBar {

    private final android.app.ActionBar mBar;

    ActionBar(android.app.ActionBar bar) {
        mBar = bar;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        mBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setTitle(int resId) {
        mBar.setTitle(resId);
    }

    public void setTitle(CharSequence title) {
        mBar.setTitle(title);
    }
}
