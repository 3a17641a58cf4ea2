package es.calnono.tus;

import android.util.Log;

import es.calnono.tus.Model.TripLine;

/**
 * Valores y utilidades comunes a toda la aplicación.
 */
public class Globales {

    /**
     * One tag for every log line of the app, so a single logcat filter shows them all.
     */
    private static final String TAG = "TUS";

    /**
     * Trayecto elegido que una pantalla deja a la siguiente; la que lo recoge lo pone a null.
     */
    public static TripLine extraTripLine = null;

    /**
     * Escribe una línea de depuración en el log.
     */
    public static void depurar(String texto) {
        Log.d(TAG, texto);
    }
}
