// Stands in for the Android support library class android.support.v4.app.ActivityCompat.
package android.support.v4.app;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

    /** Receives the answer to requestPermissions. */
    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                        @NonNull int[] grantResults);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
