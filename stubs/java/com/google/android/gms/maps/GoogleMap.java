// Stands in for the Google Maps class com.google.android.gms.maps.GoogleMap.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map of a MapView: keeps markers, polylines, the camera and the listeners; MapView draws it
 * and turns taps into the listener calls.
 */
public final class GoogleMap {

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final MapView view;
    final List<Marker> markers = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    LatLng target = new LatLng(0, 0);
    float zoom = 2;

    private OnMyLocationChangeListener myLocationListener;
    OnMarkerClickListener markerClickListener;
    OnMapClickListener mapClickListener;
    OnInfoWindowClickListener infoWindowClickListener;

    // capa "mi ubicación": recibe los fixes del LocationManager del framework
    private final LocationListener locationListener = location -> {
        if (myLocationListener != null) myLocationListener.onMyLocationChange(location);
    };
    private boolean myLocationEnabled;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /**
     * Enabled: GPS and network fixes go to OnMyLocationChangeListener (SecurityException without
     * the location permission, as in the real map). Disabled: the updates are removed.
     */
    public void setMyLocationEnabled(boolean enabled) {
        // Only the fixes are passed on; no location dot or button is drawn, unlike the real map.
        if (enabled == myLocationEnabled) return;
        LocationManager lm = (LocationManager) view.getContext()
                .getSystemService(Context.LOCATION_SERVICE);
        if (enabled) {
            List<String> providers = lm.getAllProviders();
            for (String provider : new String[]{LocationManager.GPS_PROVIDER,
                    LocationManager.NETWORK_PROVIDER}) {
                if (providers.contains(provider)) {
                    lm.requestLocationUpdates(provider, 0, 0, locationListener,
                            Looper.getMainLooper());
                }
            }
        } else {
            lm.removeUpdates(locationListener);
        }
        myLocationEnabled = enabled;
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        // Zoom is stored unclamped; the real map limits it to its minimum and maximum zoom.
        zoom = update.zoom;
        view.invalidate();
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, view::invalidate);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    /** Stand-in extra (not in the real API): the markers on the map, in the order added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** Stand-in extra (not in the real API): the polylines on the map, in the order added. */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }
}
