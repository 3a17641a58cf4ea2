// Stands in for the Google Maps class com.google.android.gms.maps.model.Marker.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker on the map, made by GoogleMap.addMarker. equals/hashCode are Object's (identity), so
 * markers can be HashMap keys as the fragments use them.
 */
public final class Marker {

    private final List<Marker> owner;
    private final Runnable changed;
    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private String snippet;
    private float zIndex;
    private boolean infoWindowShown;

    /**
     * Stand-in constructor, used by GoogleMap: owner is the map's marker list (remove() and the
     * one-open-info-window rule act on it), changed redraws the map.
     */
    public Marker(MarkerOptions options, List<Marker> owner, Runnable changed) {
        this.owner = owner;
        this.changed = changed;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
        changed.run();
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        changed.run();
    }

    /** Stand-in extra (not in the real API): the icon given in the options, or null. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    /** Takes the marker off the map (and closes its info window). */
    public void remove() {
        infoWindowShown = false;
        owner.remove(this);
        changed.run();
    }

    /** Opens this marker's info window, closing any other one on the map. */
    public void showInfoWindow() {
        // Opens even without a title, where the real map shows no window.
        if (!owner.contains(this)) return;
        for (Marker m : owner) {
            m.infoWindowShown = false;
        }
        infoWindowShown = true;
        changed.run();
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        changed.run();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
