package es.calnono.tus.Views.NearBy;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import es.calnono.tus.Globales;
import es.calnono.tus.Model.BusStop;
import es.calnono.tus.Model.DataManager;
import es.calnono.tus.R;
import es.calnono.tus.Utils.PermissionUtils;
import es.calnono.tus.Views.BusStopActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Map of bus stops near the user. It reloads when the user moves more than 50 m, and tapping empty
 * map drops a marker whose stops are merged into the map.
 */
public class NearByMapFragment extends Fragment implements OnMapReadyCallback,
        GoogleMap.OnMyLocationChangeListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnInfoWindowClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Request code for location permission request.
     *
     * @see #onRequestPermissionsResult(int, String[], int[])
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;

    private ArrayList<BusStop> mBusStopList;

    private MapView mMapView;
    private GoogleMap mMap;
    private Marker mSelectedMarker;

    private boolean mPermissionDenied = false;

    /**
     * Maps each marker to its index in mBusStopList. The index is only valid as long as the list
     * keeps the order it had when the markers were added.
     */
    private HashMap< Marker, Integer> mHashMap = new HashMap<>();

    private Boolean mUserLocationAvailable = false;


    public NearByMapFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Starts empty so that marker clicks and merges never see a null list before the first
        // load finishes.
        mBusStopList = new ArrayList<BusStop>();

        View v;

        try {
            // Inflate the layout for this fragment
            v = inflater.inflate(R.layout.fragment_near_by_map, container, false);

            // Initializes the Maps SDK before the map is used
            MapsInitializer.initialize(getActivity());

            mMapView = (MapView) v.findViewById(R.id.map);

            mMapView.onCreate(savedInstanceState);
            mMapView.getMapAsync(this);
        } catch (InflateException e) {
            Log.e("Map", "Inflate exception");
            // On a failed inflate the fragment returns no view. mMapView then stays null, and the
            // lifecycle forwards below would throw.
            v = null;
        }

        return v;
    }

    @Override
    public void onMapReady(GoogleMap map) {

        mMap = map;
        mMap.setOnMyLocationChangeListener(this);

        enableMyLocation();

        // Centres on the stored position before stops load. No camera move happens if no position
        // is known yet.
        centerMap();

        //get near bus stops of currentpos
        new GetNearByStopsTask().execute();

        mMap.setOnMarkerClickListener(this);
        mMap.setOnMapClickListener(this);
        mMap.setOnInfoWindowClickListener(this);
    }

    /**
     * Numbers markers in list order. The markers of an earlier load are removed first, so every
     * entry of mHashMap points into the new list; the touch marker is not in mHashMap and stays.
     */
    private void addMarkersToMap() {
        if(mMap != null){
            for (Marker marker : mHashMap.keySet()) {
                marker.remove();
            }
            mHashMap.clear();
            int i = 0;
            for(BusStop busStop: mBusStopList){
                Marker m = mMap.addMarker(new MarkerOptions().position(
                        new LatLng(busStop.getLatitude(), busStop.getLongitude())
                )
                        .title(busStop.getTitle())
                        .snippet(busStop.getInfo())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.poi_tus)));
                mHashMap.put(m, i);
                i++;
            }
        }
    }

    private void centerMap(){
        if(mMap != null){
            Location loc = DataManager.getInstance(getActivity()).getCurrentPosition();
            if(loc != null){

                // Zoom 15 is street level around the user.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), 15));
            }
        }
    }

    /**
     * Enables the My Location layer if the fine location permission has been granted.
     */
    private void enableMyLocation() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission to access the location is missing.
            PermissionUtils.requestPermission((AppCompatActivity) getActivity(), LOCATION_PERMISSION_REQUEST_CODE,
                    Manifest.permission.ACCESS_FINE_LOCATION, true);
        } else if (mMap != null) {
            // Access to the location has been granted to the app.
            mMap.setMyLocationEnabled(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case LOCATION_PERMISSION_REQUEST_CODE:
                if (PermissionUtils.isPermissionGranted(permissions, grantResults,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Enable the my location layer if the permission has been granted.
                    enableMyLocation();
                } else {
                    // Display the missing permission error dialog when the fragments resume.
                    mPermissionDenied = true;
                }
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
        if (mPermissionDenied) {
            // Permission was not granted, display error dialog.
            showMissingPermissionError();
            // Cleared so the dialog appears once per denial and not on every resume.
            mPermissionDenied = false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Displays a dialog with error message explaining that the location permission is missing.
     */
    private void showMissingPermissionError() {
        PermissionUtils.PermissionDeniedDialog.newInstance(true).show(getActivity().getSupportFragmentManager(), "dialog");
    }


    @Override
    public void onMyLocationChange(Location location) {
        // The map's first fix, or one with no stored position, centres the map and loads whatever
        // the distance.
        boolean firstFix = !mUserLocationAvailable || DataManager.getInstance(getActivity()).getCurrentPosition() == null;
        if(!mUserLocationAvailable){
            mUserLocationAvailable = true;
        }

        // Later fixes reload stops only after a move of more than 50 m, which avoids refetching on
        // every small GPS jitter. The position is stored either way.
        if(firstFix || DataManager.getInstance(getActivity()).getCurrentPosition().distanceTo(location) > 50){
            DataManager.getInstance(getActivity()).setCurrentPosition(location);
            if(firstFix) centerMap();
            //get near bus stops of currentpos
            new GetNearByStopsTask().execute();

        }else{
            DataManager.getInstance(getActivity()).setCurrentPosition(location);
        }
    }



    @Override
    public void onMapClick(LatLng latLng) {

        // Any tap on empty map deselects, so the next tap on the previous marker opens it again
        // instead of toggling it off.
        mSelectedMarker = null;

        if(markerUserTouch != null){

            // Only one touch marker exists at a time. The previous one is removed before the new
            // one is placed.
            markerUserTouch.remove();
            markerUserTouch = null;
        }


        String title = getResources().getString(R.string.show_stops_near_point);

        markerUserTouch = mMap.addMarker(new MarkerOptions().position(latLng).title(title));
        markerUserTouch.setZIndex(99999); // Pintarlo en la pila de visualización por delante del resto de marcadores

        GetNearByStopsFromPointTask t = new GetNearByStopsFromPointTask();
        t.latLng = latLng;
        t.execute();

    }

    @Override
    public boolean onMarkerClick(Marker marker) {


        // A second tap on the selected marker is consumed and clears the selection, which
        // suppresses the default camera move.
        if (marker.equals(mSelectedMarker)) {
            mSelectedMarker = null;
            return true;
        }

        // The touch marker only shows its info window, and it does not become mSelectedMarker.
        if (marker.equals(markerUserTouch)) {
            markerUserTouch.showInfoWindow();

            return true;
        }

        mSelectedMarker = marker;

        // We return false to indicate that we have not consumed the event and that we wish
        // for the default behavior to occur (which is for the camera to move such that the
        // marker is centered and for the marker's info window to open, if it has one).
        return false;
    }


    @Override
    public void onInfoWindowClick(Marker marker) {

        if (marker.equals(markerUserTouch)) {
            Globales.depurar("Hay que buscar cercanos " + markerUserTouch.getPosition());
            Intent intent = new Intent(getActivity(), StopsNearPositionActivity.class);
            intent.putExtra("lat", markerUserTouch.getPosition().latitude);
            intent.putExtra("long", markerUserTouch.getPosition().longitude);
            startActivity(intent);
        } else {
            // Unboxing throws if the marker has no entry, for example a marker that was never
            // registered in mHashMap.
            int position = mHashMap.get(marker);

            BusStop busStop = mBusStopList.get(position);

            Intent i = new Intent(getActivity(), BusStopActivity.class);
            i.putExtra("STOP_ID", busStop.getTusId());
            startActivity(i);
        }
    }


    /**
     * Clase para ejecutar en segundo plano la carga de los nuevos puntos en el mapa
     */
    private class GetNearByStopsTask extends AsyncTask<Void, Void, Boolean> {
        // Swapped into mBusStopList on the UI thread together with the markers
        private ArrayList<BusStop> mLoadedList;

        @Override
        protected Boolean doInBackground(Void... voids) {

            // Always queries around the stored current position, never around the touch marker.
            mLoadedList = DataManager.getInstance(getContext()).getNearbyBusStopWithInfo(DataManager.getInstance(getContext()).getCurrentPosition());

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mBusStopList = mLoadedList;
            addMarkersToMap();
        }
    }

    /**
     * Clase para ejecutar en segundo plano la carga en el mapa de las paradas cercanas a un punto
     */
    private class GetNearByStopsFromPointTask extends AsyncTask<Void, Void, Boolean> {

        LatLng latLng  = null;

        private ArrayList<Marker> markersToAdd = new ArrayList<Marker>();
        private ArrayList<BusStop> nearStops = null;

        @Override
        protected Boolean doInBackground(Void... voids) {

            Location loc = new Location("");
            loc.setLatitude(latLng.latitude);
            loc.setLongitude(latLng.longitude);

            nearStops = DataManager.getInstance(getContext()).getNearbyBusStopWithInfo(loc);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Holds the TusIds already shown, so duplicate stops get no second marker. Duplicates
            // within nearStops itself are not filtered.
            HashSet<Object> set = new HashSet<Object>();

            for(BusStop bs : mBusStopList){
                set.add(bs.getTusId());
            }

            for(BusStop busStop : nearStops){
                if(!set.contains(busStop.getTusId())){
                    mBusStopList.add(busStop);

                    Marker m = mMap.addMarker(new MarkerOptions().position(
                            new LatLng(busStop.getLatitude(), busStop.getLongitude())
                    )
                            .title(busStop.getTitle())
                            .snippet(busStop.getInfo())
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.poi_tus)));
                    markersToAdd.add(m);

                    // The stop was just appended, so its index is size-1. This keeps mHashMap
                    // consistent with mBusStopList.
                    mHashMap.put(m, mBusStopList.size()-1);

                }
            }

        }
    }

    /**
     * Marcador colocado donde el usuario toca el mapa
     */
    private Marker markerUserTouch = null;

}
