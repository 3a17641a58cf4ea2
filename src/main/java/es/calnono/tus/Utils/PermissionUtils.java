package es.calnono.tus.Utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;

import es.calnono.tus.R;

/**
 * Utilidades para pedir permisos en tiempo de ejecución y avisar cuando se deniegan.
 */
public abstract class PermissionUtils {

    /**
     * Pide el permiso; la respuesta llega a onRequestPermissionsResult con requestCode.
     * finishActivity no se usa aquí: lo decide el diálogo de permiso denegado.
     */
    public static void requestPermission(AppCompatActivity activity, int requestCode,
                                         String permission, boolean finishActivity) {
        // Returns at once; the user's answer arrives later in the activity's
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    /**
     * True si el permiso aparece en la respuesta y fue concedido.
     */
    public static boolean isPermissionGranted(String[] grantPermissions, int[] grantResults,
                                              String permission) {
        // The two arrays are parallel, so the result is matched by name. A cancelled request gives
        // empty arrays and therefore false.
        for (int i = 0; i < grantPermissions.length; i++) {
            if (permission.equals(grantPermissions[i])) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }

    /**
     * Diálogo que avisa de que falta el permiso de localización; al cerrarse termina la actividad
     * si así se pidió.
     */
    public static class PermissionDeniedDialog extends DialogFragment {

        private static final String ARGUMENT_FINISH_ACTIVITY = "finish";

        private boolean mFinishActivity = false;

        public static PermissionDeniedDialog newInstance(boolean finishActivity) {
            Bundle arguments = new Bundle();
            arguments.putBoolean(ARGUMENT_FINISH_ACTIVITY, finishActivity);

            PermissionDeniedDialog dialog = new PermissionDeniedDialog();
            dialog.setArguments(arguments);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Read from the arguments, which are restored when the fragment is recreated, so the
            // choice survives rotation.
            mFinishActivity = getArguments().getBoolean(ARGUMENT_FINISH_ACTIVITY);

            // The OK button has no listener; it only dismisses the dialog, and that leads to
            // onDismiss.
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.location_permission_denied)
                    .setPositiveButton(R.string.ok, null)
                    .create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // getActivity is null once the fragment is detached, so there is nothing to finish
            // then.
            if (mFinishActivity && getActivity() != null) {
                getActivity().finish();
            }
        }
    }
}
