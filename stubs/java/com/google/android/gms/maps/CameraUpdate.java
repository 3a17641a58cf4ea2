// Stands in for the Google Maps class com.google.android.gms.maps.CameraUpdate.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera move: the new target and zoom, read by GoogleMap.moveCamera. */
public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
