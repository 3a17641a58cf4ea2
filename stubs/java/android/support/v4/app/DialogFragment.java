// Stands in for the Android support library class android.support.v4.app.DialogFragment.
package android.support.v4.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * A fragment that shows the Dialog built by onCreateDialog. When the dialog goes away,
 * onDismiss is called and the fragment is removed afterwards (posted, as getActivity() is still
 * needed inside onDismiss).
 */
public class DialogFragment extends Fragment implements DialogInterface.OnDismissListener {

    private Dialog mDialog;
    private FragmentManager mManager;

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity());
    }

    public void show(FragmentManager manager, String tag) {
        mManager = manager;
        // The tag is ignored here, unlike the library, which files the fragment under it.
        manager.add(this, null, false);
        mDialog = onCreateDialog(null);
        mDialog.setOnDismissListener(this);
        mDialog.show();
    }

    public Dialog getDialog() {
        return mDialog;
    }

    public void dismiss() {
        if (mDialog != null) mDialog.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        final FragmentManager manager = mManager;
        if (manager != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    manager.remove(DialogFragment.this);
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Torn down with its activity: close the dialog without a second removal
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.setOnDismissListener(null);
            mDialog.dismiss();
        }
    }
}
