// Stands in for the Android support library class android.support.v7.app.AlertDialog (its Builder).
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

/** Only the Builder is used; it builds a framework android.app.AlertDialog. */
public class AlertDialog {

    public static class Builder {

        private final android.app.AlertDialog.Builder mBuilder;

        public Builder(Context context) {
            mBuilder = new android.app.AlertDialog.Builder(context);
        }

        public Builder setMessage(CharSequence message) {
            mBuilder.setMessage(message);
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mBuilder.setPositiveButton(text, listener);
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mBuilder.setNegativeButton(text, listener);
            return this;
        }

        /**
         * Returns a framework dialog; the support Builder's show returns a support AlertDialog.
         */
        public android.app.AlertDialog show() {
            return mBuilder.show();
        }
    }
}
