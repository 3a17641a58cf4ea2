// Stands in for the Google Maps class com.google.android.gms.maps.model.BitmapDescriptor.
package com.google.android.gms.maps.model;

/** A marker image, kept as the drawable resource it comes from. */
public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Stand-in extra (not in the real API): the drawable resource id given to fromResource. */
    public int getResourceId() {
        return resourceId;
    }
}
