package es.calnono.tus.Views;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import es.calnono.tus.HTTPClient.I_GTFSControllerObserver;
import es.calnono.tus.Model.DBManager;
import es.calnono.tus.Model.DBShopManager;
import es.calnono.tus.Model.DataManager;
import es.calnono.tus.Model.SharedPrefManager;
import es.calnono.tus.Model.ShopsManager;
import es.calnono.tus.R;
import es.calnono.tus.Views.Calendar.CalendarFragment;
import es.calnono.tus.Views.Favorite.FavoriteFragment;
import es.calnono.tus.Views.Lines.LinesFragment;
import es.calnono.tus.Views.NearBy.NearByListFragment;
import es.calnono.tus.Views.NearBy.NearByMapFragment;
import es.calnono.tus.Views.TopupShops.TopupShopFragment;

import java.io.File;
import java.io.IOException;

/**
 * Actividad de arranque: prepara las bases de datos, lanza las actualizaciones, sigue la posición
 * del usuario y cambia de sección desde el menú (favoritos al empezar).
 */
public class MainActivity extends AppCompatActivity implements I_GTFSControllerObserver {

    private static final String STATE_SECTION = "SECTION";

    private int mSection = R.id.nav_favorites;
    private LocationManager mLocationManager;

    // Cada posición recibida queda en DataManager, donde la leen los mapas y la lista de cercanas.
    // Con un mapa de cercanas o de recarga a la vista la guarda el propio mapa, que recarga al
    // moverse más de 50 m desde la posición anterior.
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            DataManager dataManager = DataManager.getInstance(MainActivity.this);
            // The first fix is stored even with a map on screen, so DataManager never stays
            // without a position; after that the maps keep it themselves.
            if (dataManager.getCurrentPosition() == null
                    || (mSection != R.id.nav_nearby_map && mSection != R.id.nav_topup_shops)) {
                dataManager.setCurrentPosition(location);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Las bases de datos son singletons de todo el proceso: se les da el contexto de la aplicación
        Context appContext = getApplicationContext();
        // Each database is created before it is opened. A failed copy is fatal: the activity
        // throws an Error instead of running without data.
        try {
            DBManager.getInstance(appContext).createDataBase();
            DBShopManager.getInstance(appContext).createDataBase();
        } catch (IOException e) {
            throw new Error("Error creating database");
        }
        DBManager.getInstance(appContext).openDataBase();
        DBShopManager.getInstance(appContext).openDataBase();

        // Actualizaciones en segundo plano: puntos de recarga y horarios (GTFS)
        ShopsManager.sharedInstance.updateShops(this);
        // This activity is the observer; gtfsHandler receives the result.
        DataManager.getInstance(appContext).getGTFSFile(this);

        // Runs before the first section is built, so any last known position is already in
        // DataManager when it appears.
        startLocationUpdates();

        // After a recreate the saved section comes back; favourites is the default.
        if (savedInstanceState != null) {
            mSection = savedInstanceState.getInt(STATE_SECTION, R.id.nav_favorites);
        }
        showSection(mSection);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SECTION, mSection);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }
    }

    /**
     * Solo con el permiso concedido: toma la última posición conocida y pide actualizaciones a GPS
     * y red. Sin permiso son los mapas los que lo piden.
     */
    private void startLocationUpdates() {
        // Called from onCreate and after every permission result. The non-null manager makes later
        // calls return at once, so the listener is registered only once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED || mLocationManager != null) {
            return;
        }
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // Only providers the device has. requestLocationUpdates throws
            // IllegalArgumentException for a provider that does not exist.
            if (!mLocationManager.getAllProviders().contains(provider)) {
                continue;
            }
            Location last = mLocationManager.getLastKnownLocation(provider);
            Location current = DataManager.getInstance(this).getCurrentPosition();
            // Keeps the newest fix. If GPS last fixed at t=1000 ms and network at t=5000 ms,
            // network wins. A stored position newer than both is left alone.
            if (last != null && (current == null || last.getTime() > current.getTime())) {
                DataManager.getInstance(this).setCurrentPosition(last);
            }
            // No more than one update every 10000 ms or 10 m. Updates come on the main looper, so
            // the listener reads mSection on the UI thread.
            mLocationManager.requestLocationUpdates(provider, 10000, 10, mLocationListener, Looper.getMainLooper());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Un mapa pidió el permiso; si se concedió empezamos a seguir la posición antes que el mapa,
        // que lee en cada posición la anterior guardada
        startLocationUpdates();
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Muestra la sección del menú con ese id; false si el id no es de una sección.
     */
    private boolean showSection(int sectionId) {
        Fragment fragment;
        // 0: el fragment pone su propio título
        int title = 0;
        if (sectionId == R.id.nav_favorites) {
            fragment = new FavoriteFragment();
        } else if (sectionId == R.id.nav_lines) {
            fragment = new LinesFragment();
            title = R.string.drawer_lines;
        } else if (sectionId == R.id.nav_nearby_map) {
            fragment = new NearByMapFragment();
            title = R.string.drawer_nearby_map;
        } else if (sectionId == R.id.nav_nearby_list) {
            fragment = new NearByListFragment();
            title = R.string.drawer_nearby_list;
        } else if (sectionId == R.id.nav_timetable) {
            fragment = new CalendarFragment();
        } else if (sectionId == R.id.nav_topup_shops) {
            fragment = new TopupShopFragment();
        } else {
            // False lets onOptionsItemSelected hand unknown items to the superclass.
            return false;
        }
        // Set only for real sections, so onSaveInstanceState always stores a valid one.
        mSection = sectionId;
        if (title != 0) {
            getSupportActionBar().setTitle(title);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return showSection(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    /**
     * Respuesta de la comprobación de horarios: con un fichero nuevo se sustituye la base de datos
     * de horarios y se guarda su marca de tiempo.
     */
    @Override
    public void gtfsHandler(Boolean newFile, File gtfsFile, String timeStamp) {
        // Null counts as no new file.
        if (!Boolean.TRUE.equals(newFile)) {
            return;
        }
        // Llega en el hilo principal, así que ninguna consulta de la interfaz la usa mientras tanto
        DBManager dbManager = DBManager.getInstance(getApplicationContext());
        // Closed before the file is overwritten, and reopened below.
        dbManager.close();
        try {
            dbManager.copyNewDataBase(gtfsFile);
            // The timestamp is saved only after a successful copy. A failed copy keeps the old
            // timestamp.
            SharedPrefManager.getInstance(getApplicationContext()).setGTFSTimeStamp(timeStamp);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reopened whether or not the copy worked, so queries find a database again.
        dbManager.openDataBase();
    }
}
