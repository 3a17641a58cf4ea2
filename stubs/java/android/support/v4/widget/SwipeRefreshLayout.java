// Stands in for the Android support library class android.support.v4.widget.SwipeRefreshLayout.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A container whose content can be pulled down to refresh: a touch that goes down by more than
 * 64dp (while the content cannot scroll up) and is released calls the listener. While refreshing
 * a coloured bar shows at the top.
 */
public class SwipeRefreshLayout extends FrameLayout {

    /** Told when a pull asks for a refresh. */
    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final float PULL_DP = 64;

    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private final View mBar;
    private float mDownY = Float.NaN;
    private float mPull;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBar = new View(context);
        // A flat bar takes the place of the support library's circular spinner.
        mBar.setBackgroundColor(0xFF3F51B5);
        mBar.setVisibility(GONE);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        if (mBar.getParent() == null) {
            // Added after the content, so it is drawn over it
            addView(mBar, new LayoutParams(LayoutParams.MATCH_PARENT, dp(4), Gravity.TOP));
        }
        mBar.setVisibility(refreshing ? VISIBLE : GONE);
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                View content = getChildCount() > 0 ? getChildAt(0) : null;
                boolean atTop = content == null || content == mBar || !content.canScrollVertically(-1);
                mDownY = atTop ? ev.getY() : Float.NaN;
                mPull = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                mPull = Math.max(mPull, ev.getY() - mDownY);
                break;
            case MotionEvent.ACTION_UP:
                mPull = Math.max(mPull, ev.getY() - mDownY);
                if (!mRefreshing && mPull > dp(PULL_DP)) {
                    setRefreshing(true);
                    if (mListener != null) mListener.onRefresh();
                }
                mDownY = Float.NaN;
                break;
            case MotionEvent.ACTION_CANCEL:
                mDownY = Float.NaN;
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev) || !Float.isNaN(mDownY);
    }

    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
