/*
 * Shows top up shops as markers on a MapView and reacts to location changes, map taps, marker taps
 * and info window taps. The shops are first loaded on the UI thread in onCreateView and drawn once
 * the map is ready; after that, each GetAllTopUpShops run replaces mShopList and redraws every
 * marker. mShopList and mHashMap are shared state: each shop marker maps to an index in mShopList,
 * which onInfoWindowClick uses to find the shop to open. Tapping the map drops a touch marker and
 * merges the shops near that point into the same list and map; tapping that marker's info window
 * opens TopupShopNearPositionActivity at those coordinates.
 */
package es.calnono.tus.Views.TopupShops;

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
import es.calnono.tus.Model.DataManager;
import es.calnono.tus.Model.ShopsManager;
import es.calnono.tus.Model.TopupShop;
import es.calnono.tus.R;
import es.calnono.tus.Utils.PermissionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * @description: Fragment that contains a map to locate the Top Up Shops and additional functionality to show the Shops near a point
 **/
public class TopupShopMapFragment extends Fragment implements
        OnMapReadyCallback,  GoogleMap.OnMyLocationChangeListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnInfoWindowClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback {

    private GoogleMap mMap;
    private MapView mMapView;
    /**
     * The marker tapped last, so that a second tap on it clears the selection.
     */
    private Marker mSelectedMarker;
    private boolean mostrarSoloTipoTotem = false;
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    private boolean mPermissionDenied = false;
    /**
     * Every index stored in mHashMap points into this list; the list is replaced only just before
     * addMarkersToMap rebuilds the markers, and otherwise it is only appended to.
     */
    private ArrayList<TopupShop> mShopList = null;
    private HashMap<Marker, Integer> mHashMap = new HashMap<>();
    /**
     * Set on the first location fix from the map and never reset afterwards.
     */
    private Boolean mUserLocationAvailable = false;

    /**
     * The marker dropped where the user last tapped the map; at most one exists at a time.
     */
    private Marker markerUserTouch =  null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Loaded on the UI thread with the no-argument query, so the map has shops to draw as soon
        // as it is ready, before any filtered reload.
        mShopList = DataManager.getInstance(getActivity()).getAllTopUpShopOrderByDistance();
        View rootView = null;
        try {
            rootView = inflater.inflate(R.layout.fragment_topup_shop_map, container, false);

            // Initialised before the map is used so that BitmapDescriptorFactory can build the
            // marker icons.
            MapsInitializer.initialize(getActivity());

            mMapView = (MapView) rootView.findViewById(R.id.map);
            // A MapView needs the lifecycle calls forwarded by hand: onCreate here, and the rest
            // in onResume, onPause, onSaveInstanceState, onLowMemory and onDestroy.
            mMapView.onCreate(savedInstanceState);

            // onMapReady is called back later, so mMap stays null until then.
            mMapView.getMapAsync(this);

        } catch (InflateException e) {
            // inflate exception, when on the map screen
            Log.e("Map", "Inflate exception");
        }
        // Null if inflation threw.
        return rootView;
    }


    public void setMostrarSoloTipoTotem( boolean valor) {
        Globales.depurar("TopupShopMapFragment.setMostrarSoloTipoTotem " + valor);
        if (valor == mostrarSoloTipoTotem) return;
        mostrarSoloTipoTotem = valor;
        // No spinner is shown here; the markers are redrawn when the task finishes.
        new GetAllTopUpShops().execute();

    }


    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;
        // Registered before enableMyLocation so that the first fix from the location layer reaches
        // onMyLocationChange.
        mMap.setOnMyLocationChangeListener(this);
        enableMyLocation();
        centerMap();
        // The shops loaded in onCreateView are drawn now that the map exists.
        addMarkersToMap();
        mMap.setOnMarkerClickListener(this);
        mMap.setOnMapClickListener(this);
        mMap.setOnInfoWindowClickListener(this);

    }


    /**
     * Removes the old markers first so that a reload leaves no duplicates, then numbers the new
     * markers by their place in mShopList; for example, the third shop gets index 2. It needs
     * mMap, and it is called from onMapReady and after GetAllTopUpShops finishes.
     */
    private void addMarkersToMap( ) {
        for (Marker marker: mHashMap.keySet())
        {
            marker.remove();
        }

        mHashMap.clear();

        int i = 0;
        for (TopupShop shopToShow : mShopList) {
            Marker marker = mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(shopToShow.getLatitude(), shopToShow.getLongitude()))
                    .title(shopToShow.getTitle())
                    .snippet(shopToShow.getInfo())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.poi_shop)));
            mHashMap.put(marker, i);
            i++;
        }

    }

    private void centerMap( ){
        if (mMap != null) {
            // Uses the position stored in DataManager rather than the map's own fix, does nothing
            // until one is stored, and always zooms to 15.
            Location location = DataManager.getInstance(getActivity()).getCurrentPosition();
            if (location != null) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15));
            }
        }
    }


    /**
     * Enables the My Location layer if the fine location permission has been granted.
     */
    private void enableMyLocation() {
        // Enable the location layer. Request the location permission if needed.

        if (ContextCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The location layer stays off on this path; onRequestPermissionsResult calls this
            // method again when a grant for this request code comes back.
            PermissionUtils.requestPermission((AppCompatActivity) getActivity(), LOCATION_PERMISSION_REQUEST_CODE,
                    android.Manifest.permission.ACCESS_FINE_LOCATION, true);
        } else if (mMap != null) {
            mMap.setMyLocationEnabled(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Results for other request codes are ignored.
        if (requestCode != LOCATION_PERMISSION_REQUEST_CODE) {
            return;
        }

        if (PermissionUtils.isPermissionGranted(permissions, grantResults,
                android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Enable the my location layer if the permission has been granted.
            enableMyLocation();
        } else {
            // Permission was denied. Display an error message
            // Display the missing permission error dialog when the fragments resume.
            mPermissionDenied = true;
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
        // The error dialog waits until the fragment resumes, and the flag is cleared so the dialog
        // shows once for each denial.
        if (mPermissionDenied) showMissingPermissionError();
        mPermissionDenied = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    private void showMissingPermissionError() {
        PermissionUtils.PermissionDeniedDialog
                .newInstance(true).show(getActivity().getSupportFragmentManager(), "dialog");
    }


    @Override
    public void onMyLocationChange(Location location) {

        // The map's first fix, or one with no stored position, centres the map and loads whatever
        // the distance.
        Location locationPrevious = DataManager.getInstance(getActivity()).getCurrentPosition();
        // Worked out before mUserLocationAvailable is set, so the first call counts as a first fix
        // even when a position was already stored.
        boolean firstFix = !mUserLocationAvailable || locationPrevious == null;
        if (! mUserLocationAvailable) {
            mUserLocationAvailable = true;
        }

        // Later fixes reload only after moving more than 50 metres, for example 60 m; smaller
        // moves just update the stored position.
        if (firstFix || locationPrevious.distanceTo(location) > 50) {
            // The new position is stored before centerMap, which reads it back from DataManager.
            DataManager.getInstance(getActivity()).setCurrentPosition(location);
            if (firstFix) centerMap();
            new GetAllTopUpShops().execute();
        } else DataManager.getInstance(getActivity()).setCurrentPosition(location);


    }

    @Override
    public void onMapClick(LatLng latLng) {
        // A map tap clears the selected marker, so the next tap on that marker selects it again.
        mSelectedMarker = null;
        if (markerUserTouch != null) {
            // Only one touch marker is kept; the old one is removed before the new one is added.
            markerUserTouch.remove();
            markerUserTouch = null;
        }

        String title = getActivity().getResources().getString(R.string.show_shops_near_point);
        markerUserTouch = mMap.addMarker(new MarkerOptions()
                .position(latLng)
                .title(title));
        // The high z-index keeps the touch marker drawn above any shop marker at the same spot.
        markerUserTouch.setZIndex(99999);
        GetNearByShopsFromPointTask task = new GetNearByShopsFromPointTask();
        // The task reads its point from this field in doInBackground, so the field is set before
        // execute.
        task.latLng = markerUserTouch.getPosition();
        task.execute();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // true = disable default behavior
        if (marker.equals(mSelectedMarker)) {
            // A second tap on the selected marker clears the selection and consumes the event.
            mSelectedMarker = null;
            return true;
        }
        else if (marker.equals(markerUserTouch)) {
            // The touch marker only opens its info window; returning true stops the map's default
            // handling of the tap.
            markerUserTouch.showInfoWindow();
            return true;
        }
        else {
            // Any other marker becomes selected, and returning false lets the map handle the tap
            // as usual, showing its info window.
            mSelectedMarker = marker;
            return false;
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {

        if (marker.equals(markerUserTouch)) {
            Globales.depurar("Hay que buscar cercanos " + markerUserTouch.getPosition());

            Intent intent = new Intent(getActivity(), TopupShopNearPositionActivity.class);
            // "lat" and "long" are the extra keys that TopupShopNearPositionActivity reads.
            intent.putExtra("lat", markerUserTouch.getPosition().latitude);
            intent.putExtra("long", markerUserTouch.getPosition().longitude);
            startActivity(intent);

        }
        else {

            // Each shop marker was put into mHashMap when it was added, so the lookup gives its
            // index in mShopList.
            int position = mHashMap.get(marker);

            TopupShop shopToShow = mShopList.get(position);
            ShopsManager.launchGeoUrlShop(getContext(), shopToShow);

        }
    }

    /**
     * Replaces mShopList with a fresh query on the UI thread; addMarkersToMap then rebuilds all
     * markers from it.
     */
    private class GetAllTopUpShops extends AsyncTask<Void, Void, Boolean> {
        /**
         * Written on the background thread and read in onPostExecute on the UI thread.
         */
        private ArrayList<TopupShop> mLoadedList;

        @Override
        protected Boolean doInBackground(Void... params) {

            // Unlike the list page, no position is passed here, so the single-argument query
            // decides the order.
            mLoadedList = DataManager.getInstance(getActivity()).getAllTopUpShopOrderByDistance(mostrarSoloTipoTotem);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mShopList = mLoadedList;
            addMarkersToMap();
        }
    }

    private class GetNearByShopsFromPointTask extends AsyncTask<Void, Void,Boolean> {
        LatLng latLng = null;
        private ArrayList<Marker> markersToAdd = new ArrayList<Marker>();
        private ArrayList<TopupShop> nearShops = null;
        @Override
        protected Boolean doInBackground(Void... params) {

            // Builds a Location from the tapped point so the shops can be sorted by distance to
            // it, with the current totem filter applied.
            Location location = new Location("");
            location.setLatitude(latLng.latitude);
            location.setLongitude(latLng.longitude);
            nearShops = DataManager.getInstance(getActivity()).getAllTopUpShopOrderByDistance(location, mostrarSoloTipoTotem);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Crea un SET con las ubicaciones que ya se muestran
            HashSet<String> hashSetOfLocationsInMap = new HashSet<>();
            // The keys are "longitude,latitude" strings, so a near shop at exactly the same
            // coordinates as a shop already shown is skipped, even if it is a different shop.
            for (TopupShop shop : mShopList) {
                String shopLocation = shop.getLongitude() + "," + shop.getLatitude();
                hashSetOfLocationsInMap.add (shopLocation);
            }

            // añade al mapa las que se hayan obtenido
            for (TopupShop nearAddress : nearShops) {
                String found = nearAddress.getLongitude() + "," + nearAddress.getLatitude();
                if (!hashSetOfLocationsInMap.contains(found)) {
                    // The new shop and its marker share the new last index; for example, with 10
                    // shops listed, the first added shop gets index 10, which keeps mHashMap in
                    // step with mShopList.
                    mShopList.add(nearAddress);
                    Marker marker = mMap.addMarker(new MarkerOptions()
                            .position(new LatLng(nearAddress.getLatitude(), nearAddress.getLongitude()))
                            .title(nearAddress.getTitle())
                            .snippet(nearAddress.getInfo())
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.poi_shop)));
                    markersToAdd.add(marker);
                    mHashMap.put(marker, mShopList.size() -1 );
                }
            }

        }

    }

}
