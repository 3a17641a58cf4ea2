// Stands in for the Google Maps class com.google.android.gms.maps.MapsInitializer.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /** Nothing to load: the stand-in needs no map resources. */
    public static void initialize(Context context) {
    }
}
