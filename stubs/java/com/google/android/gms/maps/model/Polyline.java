// Stands in for the Google Maps class com.google.android.gms.maps.model.Polyline.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A line on the map, made by GoogleMap.addPolyline from the options given. */
public final class Polyline {

    private final List<LatLng> points;
    private final int color;
    private final float width;

    public Polyline(PolylineOptions options) {
        points = Collections.unmodifiableList(new ArrayList<>(options.getPoints()));
        color = options.getColor();
        width = options.getWidth();
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }
}
