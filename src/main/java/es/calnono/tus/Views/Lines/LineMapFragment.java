package es.calnono.tus.Views.Lines;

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
import com.google.android.gms.maps.model.PolylineOptions;

import es.calnono.tus.Globales;
import es.calnono.tus.Model.BusStop;
import es.calnono.tus.Model.DataManager;
import es.calnono.tus.Model.PolylinePoint;
import es.calnono.tus.Model.TripLine;
import es.calnono.tus.R;
import es.calnono.tus.Utils.PermissionUtils;
import es.calnono.tus.Views.BusStopActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Fragmento inflado que presenta la información en forma mapa
 *
 * Clase que se comporta como callback de los eventos del mapa y de los markers
 */
public class LineMapFragment extends Fragment
        implements OnMapReadyCallback,
        GoogleMap.OnMyLocationChangeListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnInfoWindowClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback {

    // código de petición del usuario para activar el servicio de localización
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;

    // lista de paradas
    private ArrayList<BusStop> mBusStopList;
    // puntos interpolados del trazo de líneas
    private ArrayList<PolylinePoint> mPolyPointlist;
    // referencia al fragmento de vista de mapa
    private MapView mMapView;
    /**
     * This is null until onMapReady runs, which is why centerMap and enableMyLocation check it.
     */
    private GoogleMap mMap;

    // trip line
    private TripLine mTripLine;
    // fecha seleccionada
    private Date mSelectedDate;
    // Marker del popup seleccionado (cuando el usuario pulsa sobre él)
    private Marker mSelectedMarker;
    // Diccionario de correspondencia marker - posición de la parada en la lista
    private HashMap<Marker, Integer> mHashMap = new HashMap<>();

    /**
     * The permission result can arrive while the fragment is not resumed. The error dialog is
     * therefore deferred to onResume through this flag.
     */
    private boolean mPermissionDenied = false;
    // la ubicación del usuario está disponible o no, no lo está al principio y se activa desde
    // el callback setOnMyLocationChangeListener()
    private Boolean mUserLocationAvailable = false;

    /**
     * Método que se ejecuta al crear el fragment
     * @param inflater  para obtener la vista del fragment
     * @param container vista padre del fragment
     * @param savedInstanceState estado guardado previo
     * @return          vista modificada final
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // obtengo el trip line que viene del activity
        mTripLine = ((LineActivity) getActivity()).getTripLine();

        // recojo la fecha seleccionada
        mSelectedDate = ((LineActivity) getActivity()).getSelectedDate();

        // Inicializo las listas
        mBusStopList = new ArrayList();
        // Both lists start empty so they are never null before the load task replaces them.
        mPolyPointlist = new ArrayList();

        // This stays null if inflating throws InflateException, and the fragment then returns no
        // view.
        View parentView = null;

        // Only InflateException is caught. The map view is created and asked for its map inside
        // the same block, so a failed inflate skips those steps.
        try {
            // parentView estará formado por el fragment_line_map inflado
            parentView = inflater.inflate(R.layout.fragment_line_map, container, false);

            // se inicializa mapResources
            MapsInitializer.initialize(getActivity());

            // obtenemos el mapView por identificador
            mMapView = (MapView) parentView.findViewById(R.id.map);

            // crea el mapView a partir del último estado guardado
            mMapView.onCreate(savedInstanceState);

            // inicializa el mapa automáticamente (método onMapReady), OnMapReadyCallback después
            mMapView.getMapAsync(this);

        } catch (InflateException e) {
            // algún error ha ocurrido durante el inflado
            Log.e("Map", "Inflate exception");
        }

        // devolvemos la vista modificada en un principio
        return parentView;
    }

    /**
     * Método callback que se activa cuando el mapa está listo para ser utilizado
     * @param googleMap objeto que representa el mapa
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // obtengo la propiedad de la clase
        mMap = googleMap;

        // Activo el listener que detecta cuándo cambia la localización del usuario
        mMap.setOnMyLocationChangeListener(this);

        // activa el servicio de localización del usuario
        enableMyLocation();

        // centra el mapa en la posición del usuario (si la tiene disponible)
        centerMap();

        // Tarea que obtiene las paradas y el trazado de la línea desde la BBDD; al terminar,
        // onPostExecute() añade los marcadores y la polilínea al mapa
        new GetBusStopsForTripLineTask().execute();

        // Coloco un listener para que me notifique los eventos que se producen en el mapa, estamos
        // implementando una ventana de popup
        mMap.setOnMarkerClickListener(this);
        // onPostExecute also runs on the main thread, so it cannot run before onMapReady returns.
        // These listeners are therefore set before any marker exists.
        mMap.setOnMapClickListener(this);
        mMap.setOnInfoWindowClickListener(this);
    }


    /**
     * Método que usa la lista con las paradas obtenidas de la base de datos y pone un marker por cada
     * una en el mapa de la aplicación
     */
    private void addMarkersToMap() {
        // i is the stop's index in mBusStopList, stored per marker so a click can find its stop.
        // mHashMap is never cleared here, so these indexes are valid only for the list the markers
        // were built from.
        int i = 0;
        for (BusStop busStop : mBusStopList) {
            // nuevo objeto Marker con sus propiedades y lo añadimos al mapa
            Marker marker = mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(busStop.getLatitude(), busStop.getLongitude())) // lat y lng
                    .title(busStop.getTitle()) // título
                    // cambio la imagen del marker
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.poi_tus))
            );
            // añado la posición de la parada en el diccionario con la clave marker
            mHashMap.put(marker, i);
            i++;
        }
    }

    /**
     * Método que usa la lista con las polilineas obtenidas de la base de datos y las pone en el mapa
     * de la aplicación
     */
    private void addPolyline() {

        // The stroke colour comes from the line's record in DataManager, looked up by the trip
        // line's line id.
        int lineColor = DataManager.getInstance(getActivity()).getLineColor(mTripLine.getLineId());

        // Width is in screen pixels. geodesic(true) draws each segment along the earth's curvature
        // instead of a straight screen line.
        PolylineOptions rectOptions = new PolylineOptions()
                .width(10)
                .color(lineColor)
                .geodesic(true);

        // añado cada punto del trazado de la línea
        for (PolylinePoint point : mPolyPointlist) {
            // Points are added in list order, so the order returned by DataManager defines the
            // drawn path.
            rectOptions.add(new LatLng(point.getLatitude(), point.getLongitude()));
        }
        // añado la polilínea al mapa
        mMap.addPolyline(rectOptions);
    }


    /**
     * Método que centra el mapa en la localización del usuario o en una por defecto
     *
     * Nota importante: este método se ejecuta de manera no bloqueante mientras se ejecuta
     * en paralelo la tarea GetBusStopsForTripLineTask que recoge los datos de las paradas para añadírselas
     * al mapa como marcadores posteriormente
     */
    private void centerMap() {
        // si el mapa está listo para ser utilizado
        if (mMap != null) {
            // obtenemos la última posición geográfica conocida que se guarda en la clase DataManager
            Location userLocation = DataManager.getInstance(getActivity()).getCurrentPosition();

            // posición por defecto si no se conoce la del usuario
            if (userLocation == null) {
                // This fallback is used when DataManager holds no stored position yet. The
                // provider name is only a label.
                userLocation = new Location("Current Position");
                userLocation.setLatitude(43.462333);
                userLocation.setLongitude(-3.809989);
            }

            // The camera jumps without animation, at zoom level 15.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(userLocation.getLatitude(),
                    userLocation.getLongitude()), 15));
        }
    }

    /**
     * Método que activa el servicio de GPS requiriendo al usuario el permiso correspondiente
     */
    private void enableMyLocation() {
        // si el permiso no ha sido activado, el programa lo requerirá la primera vez
        // que se intente esta operación
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // The answer comes back through onRequestPermissionsResult with
            // LOCATION_PERMISSION_REQUEST_CODE.
            PermissionUtils.requestPermission((AppCompatActivity) getActivity(),
                    LOCATION_PERMISSION_REQUEST_CODE,
                    Manifest.permission.ACCESS_FINE_LOCATION, true);
        } else if (mMap != null) {
            // Reached only when the permission is granted and the map exists. setMyLocationEnabled
            // throws SecurityException without the location permission.
            mMap.setMyLocationEnabled(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // operación para recoger en permiso para actualizar la ubicación del usuario
        if (requestCode != LOCATION_PERMISSION_REQUEST_CODE) {
            // Results for other request codes are not for this fragment and are ignored.
            return;
        }

        // On grant, enableMyLocation runs again and now takes the branch that turns on the
        // location layer.
        if (PermissionUtils.isPermissionGranted(permissions, grantResults,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Enable the my location layer if the permission has been granted.
            enableMyLocation();
        } else {
            // Variable mPermissionDenied a true para que en el onResume() se muestre el error
            mPermissionDenied = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // MapView needs each host lifecycle event forwarded, or the map does not draw, pause or
        // release its resources.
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

    /**
     * Método que se activa cuando la vista esta visible; si se denegó el permiso de localización
     * muestra el error correspondiente
     */
    @Override
    public void onResume() {
        super.onResume();
        // The map view is resumed after super, mirroring the order used by the other forwarded
        // lifecycle calls.
        mMapView.onResume();

        if (mPermissionDenied) {
            // El usuario no activó el servicio de localización, así que se muestra un
            // error DialogFragment
            showMissingPermissionError();
            // Cleared so the dialog shows once per denial, not on every later resume.
            mPermissionDenied = false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Mostrar el diálogo de error por falta de permiso
     */
    private void showMissingPermissionError() {
        // showMissingPermissionError(): shows the error dialog
        PermissionUtils.PermissionDeniedDialog
                .newInstance(true).show(getActivity().getSupportFragmentManager(), "dialog");
    }


    /**
     * MÉTODOS IMPLEMENTADOS POR LOS INTERFACES/LISTENERS
     */


    /**
     * GoogleMap.OnMyLocationChangeListener
     *
     * Se notifica cuando cambia la localización del usuario
     */
    @Override
    public void onMyLocationChange(Location location) {
        // se marca que la ubicación del usuario ya está disponible
        if (!mUserLocationAvailable) {
            // Every fix is stored in DataManager, so centerMap can start from the last one the
            // next time a map opens.
            mUserLocationAvailable = true;
        }

        // Guardamos la última posición geográfica conocida en la clase DataManager
        DataManager.getInstance(getActivity()).setCurrentPosition(location);
    }

    /**
     * GoogleMap.OnMapClickListener
     *
     * Notifica cuando se pulsa en un punto vacío del mapa
     */
    @Override
    public void onMapClick(LatLng latLng) {
        // se vacía la variable que contendrá el marker seleccionado
        mSelectedMarker = null;
    }

    /**
     * GoogleMap.OnMarkerClickListener
     *
     * Interfaz de escucha que captura cuando se ha pulsado sobre un marker
     * @param marker marker del mapa
     * @return true consume el evento, false deja el comportamiento por defecto (mostrar la infoventana)
     */
    @Override
    public boolean onMarkerClick(Marker marker) {

        // si se vuelve a pulsar el marker ya seleccionado
        if (marker.equals(mSelectedMarker)) {
            // se vacía el marker seleccionado
            mSelectedMarker = null;
            // se consume el evento
            return true;
        }

        // almaceno el marker seleccionado para luego vaciarlo
        mSelectedMarker = marker;

        // obtengo la posición de la parada a partir del marker y con ello busco la parada
        // en la lista para obtener su información adicional y actualizarla
        int busStopIndex = mHashMap.get(marker);
        // Stop info is reloaded on each new selection. It is written to the snippet before
        // returning false, so the default info window opens with the new text.
        BusStop busStop = mBusStopList.get(busStopIndex);
        busStop.setInfo(DataManager.getInstance(getContext()).getBusStopInfo(
                busStop.getTusId()));
        mSelectedMarker.setSnippet(busStop.getInfo());

        // comportamiento por defecto (mostrar la info. del marker)
        return false;
    }

    /**
     * OnInfoWindowClickListener
     *
     * Este callback se activa cuando se pulsa la ventana de información de la parada
     * @param busStopInfoPopup objeto de tipo Marker
     */
    @Override
    public void onInfoWindowClick(Marker busStopInfoPopup) {
        // recojo la parada seleccionada según su objeto marker al pulsar sobre ella
        int busStopIndex = mHashMap.get(busStopInfoPopup);

        // The marker-to-index map gives the stop's position in mBusStopList, which also decides
        // the header flag below.
        BusStop busStop = mBusStopList.get(busStopIndex);

        // Al pulsar la ventana de información se genera un intent según haya fecha seleccionada o no
        Intent intent;
        // Si hay fecha seleccionada se muestran los horarios
        if (mSelectedDate != null) {
            intent = new Intent(getActivity(), LineTimeTableActivity.class);
            // paso la fecha como un string con formato específico
            intent.putExtra("DATE", new SimpleDateFormat("yyyy-MM-dd").format(mSelectedDate));
            // The trip line is handed over through the static field, which the target screen reads
            // and clears.
            Globales.extraTripLine = mTripLine;
            intent.putExtra("STOP_ID", busStop.getTusId());
            // Index 0 is the first stop of the line, as in the list page, so only it is sent as
            // header.
            if (busStopIndex != 0) {
                intent.putExtra("IS_HEADER", "FALSE");
            } else {
                intent.putExtra("IS_HEADER", "TRUE");
            }
        } else {
            // si no hay fecha seleccionada se abre la BusStopActivity
            intent = new Intent(getActivity(), BusStopActivity.class);
            // recojo la parada para poder obtenerla desde la BusStopActivity
            Globales.extraTripLine = mTripLine;
            intent.putExtra("STOP_ID", busStop.getTusId());
        }
        // llamada al Activity con el nuevo intent
        startActivity(intent);
    }

    /**
     * Stops and route points are both loaded off the main thread. Drawing waits for onPostExecute.
     */
    private class GetBusStopsForTripLineTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            // Obtener la lista de paradas de la línea
            mBusStopList = DataManager.getInstance(getContext())
                    .getBusStopsForTripLine(mTripLine, mSelectedDate);

            // obtenemos el ArrayList con los puntos de líneas de la bbdd
            mPolyPointlist = DataManager.getInstance(getActivity())
                    .getRoutePolylinePointsByRouteId(mTripLine.getRouteId());

            return true;
        }

        /**
         * onPostExecute runs on the main thread, as the map calls require. mMap is already set
         * because the task is only started from onMapReady.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // añade los marcadores para cada parada de la lista obtenida, en la posición
            // correspondiente
            addMarkersToMap();
            // Lo mismo con los trazados de las líneas
            addPolyline();
        }
    }
}
