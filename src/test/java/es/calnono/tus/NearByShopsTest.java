/*
 * Checks the near-me map and list, the top-up shop screens, and the queries behind them. Map tests
 * start through openThenFix(), which opens a menu section with no position, checks the map is
 * empty, then sends a fix and checks the camera centres there at zoom 15; startAt() instead sends
 * the fix before opening the section. Fragments are found by reading the support FragmentManager's
 * fragment list by reflection. Maps are taken from getMapAsync after idling the main looper.
 * followed() checks each started intent's target and, for a stop, builds the stop screen to check
 * its name begins with the id. The last two tests query DBShopManager and DataManager directly for
 * metre order, the type filter, line texts and cursor use.
 */
package es.calnono.tus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import es.calnono.tus.Model.BusStop;
import es.calnono.tus.Model.DBManager;
import es.calnono.tus.Model.DBShopManager;
import es.calnono.tus.Model.DataManager;
import es.calnono.tus.Model.TopupShop;
import es.calnono.tus.Views.BusStopActivity;
import es.calnono.tus.Views.MainActivity;
import es.calnono.tus.Views.NearBy.NearByMapFragment;
import es.calnono.tus.Views.NearBy.StopsNearPositionActivity;
import es.calnono.tus.Views.TopupShops.TopupShopMapFragment;
import es.calnono.tus.Views.TopupShops.TopupShopNearPositionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The near-me map, the near-me list, the top-up shops, and the rules under them: near stops sorted
 * by real metres with their "Linea(s)" text, and the shop type filter.
 */
public class NearByShopsTest extends AppTestBase {

    /**
     * The two shop types the totem filter keeps; the tests compare them with a shop's type and
     * with the end of a marker's snippet.
     */
    private static final String TOTEM = "Tótem multimedia", MACHINE = "Máquina Desatendida";

    @Test
    public void nearMapShowsNearestStopsAndOpensStopOrPointList() {
        // The map's first fix loads the 10 nearest stops: at Mercado Central all are on lines 1
        // or 2, served at any hour. A fix less than 50 m away does not reload them.
        MainActivity activity = openThenFix(43.4628, -3.8075, R.id.nav_nearby_map).get();
        NearByMapFragment fragment = fragment(activity, NearByMapFragment.class);
        List<Marker> markers = map(activity).getMarkers();
        assertEquals(10, markers.size());
        for (Marker m : markers) {
            // The snippet is "Linea n" for one line or "Lineas n, m…" for more, as
            // getTextFromLineArr builds it.
            assertTrue(m.getSnippet(), m.getSnippet().matches("Linea \\d|Lineas \\d(, \\d)+"));
        }
        Marker nearest = markers.get(0);
        assertEquals("Mercado Central", nearest.getTitle());
        // 0.0002° of latitude is about 22 m, under the 50 m reload distance, so the same marker
        // objects remain.
        simulateFix(43.4630, -3.8075);
        assertSame(nearest, markers.get(0));
        // Returning false for a stop marker leaves the map's default handling, the info window, in
        // place.
        assertFalse(fragment.onMarkerClick(nearest));
        fragment.onInfoWindowClick(nearest);
        assertEquals(108, followed(activity, BusStopActivity.class).getIntExtra("STOP_ID", 0));

        // A tap at Universidad (not among the 10) adds the touch marker and merges its stops
        fragment.onMapClick(new LatLng(43.4635, -3.8225));
        settle();
        Marker touch = marker(activity, app.getString(R.string.show_stops_near_point));
        Marker universidad = marker(activity, "Universidad");
        // 13 is the first 10 markers plus the touch marker and two stops near the tap that were
        // not yet shown, Universidad among them.
        assertEquals(13, markers.size());
        fragment.onInfoWindowClick(universidad);
        assertEquals(107, followed(activity, BusStopActivity.class).getIntExtra("STOP_ID", 0));

        // For the touch marker the fragment handles the click itself and returns true, having
        // shown its info window.
        assertTrue(fragment.onMarkerClick(touch));
        assertTrue(touch.isInfoWindowShown());
        fragment.onInfoWindowClick(touch);
        Intent intent = followed(activity, StopsNearPositionActivity.class);
        // The tapped longitude reaches the list screen in the "long" extra unchanged.
        assertEquals(-3.8225, intent.getDoubleExtra("long", 0), 1e-9);
        Activity near = Robolectric.buildActivity(StopsNearPositionActivity.class, intent).setup().get();
        settle();
        View row = row(near, 0);
        assertEquals("Universidad", text(row, R.id.title));
        // The stop list is built around the tapped point, which here is Universidad's own
        // position, so its distance is 0 m.
        assertEquals("0 m", text(row, R.id.tv_distance));

        // A move of more than 50 m reloads the nearest stops in place of the old ones; the touch
        // marker stays. The start screen's listener gets this fix too, and leaves it to the map.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        simulateFix(CENTER_LAT, CENTER_LNG);
        // 11 is the 10 stops nearest the new fix plus the touch marker, which survives the reload.
        assertEquals(11, markers.size());
    }

    @Test
    public void nearListSortsStopsByDistanceAndOpensOne() {
        MainActivity activity = startAt(CENTER_LAT, CENTER_LNG, R.id.nav_nearby_list);
        ListView list = activity.findViewById(R.id.list);
        // The list shows the 10 nearest stops, each distance formatted as whole metres with " m".
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("Plaza Mayor", text(row(activity, 0), R.id.title));
        int previous = -1;
        for (int i = 0; i < 10; i++) {
            String distance = text(row(activity, i), R.id.tv_distance);
            assertTrue(distance, distance.matches("\\d+ m"));
            int metres = Integer.parseInt(distance.replace(" m", ""));
            assertTrue(metres >= previous);
            previous = metres;
        }
        // With a position known, the info panel stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.ll_info).getVisibility());

        // A null view is enough: the item click is read by position, and row 1 is Mercado Central,
        // id 108.
        list.performItemClick(null, 1, 0);
        assertEquals(108, followed(activity, BusStopActivity.class).getIntExtra("STOP_ID", 0));
    }

    /**
     * Location is never granted and no fix is sent, so the list has no position to work from.
     */
    @Test
    public void nearListWithoutAnyPositionShowsTheInfoPanel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        shadowOf(activity).clickMenuItem(R.id.nav_nearby_list);
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_info).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.swiperefresh).getVisibility());
    }

    @Test
    public void shopsListAndMapFilterLaunchGeoAndListShopsNearAPoint() {
        // The map's first fix loads the shops around it; a fix less than 50 m away does not
        // reload them. The list tab loads when the screen resumes.
        enableProviders(true);
        ActivityController<MainActivity> controller = openThenFix(CENTER_LAT, CENTER_LNG, R.id.nav_topup_shops);
        MainActivity activity = controller.get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.tabs)).getChildCount());
        Marker first = map(activity).getMarkers().get(0);
        assertEquals(7, map(activity).getMarkers().size());
        simulateFix(CENTER_LAT + 0.0002, CENTER_LNG);
        assertSame(first, map(activity).getMarkers().get(0));
        // A pause and resume is what starts the list tab's load, as the comment above says.
        controller.pause().resume();
        settle();
        ListView list = activity.findViewById(R.id.list);
        assertEquals(7, list.getAdapter().getCount());
        assertEquals("Estanco Plaza Mayor", text(row(activity, 0), R.id.title));

        // The totem radio button filters the list and the map together, keeping 4 of the 7 shops.
        activity.findViewById(R.id.radioSoloTotems).performClick();
        settle();
        assertEquals(4, list.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            String type = ((TopupShop) list.getAdapter().getItem(i)).getType();
            assertTrue(type, type.equals(TOTEM) || type.equals(MACHINE));
        }
        List<Marker> markers = map(activity).getMarkers();
        assertEquals(4, markers.size());
        for (Marker m : markers) {
            // Filtered shop markers still use the shop icon, while their snippet carries the shop
            // type.
            assertEquals(R.drawable.poi_shop, m.getIcon().getResourceId());
            assertTrue(m.getSnippet(), m.getSnippet().endsWith(TOTEM) || m.getSnippet().endsWith(MACHINE));
        }

        list.performItemClick(null, 0, 0);
        Intent geo = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        assertEquals("geo", geo.getData().getScheme());
        // A shop tap opens a geo: URI whose label, in parentheses, is the shop's title.
        assertTrue(geo.getData().getSchemeSpecificPart().contains("(Tótem Estación de Autobuses)"));

        TopupShopMapFragment shopMap = fragment(activity, TopupShopMapFragment.class);
        // The tap is at the Tótem Universidad shop, so the near-point list shows it first at 0 m.
        shopMap.onMapClick(new LatLng(43.4637, -3.8221));
        settle();
        shopMap.onInfoWindowClick(marker(activity, app.getString(R.string.show_shops_near_point)));
        Intent intent = followed(activity, TopupShopNearPositionActivity.class);
        Activity near = Robolectric.buildActivity(TopupShopNearPositionActivity.class, intent).setup().get();
        settle();
        assertEquals("Tótem Universidad", text(row(near, 0), R.id.title));
        assertEquals("0 m", text(row(near, 0), R.id.tv_distance));
    }

    @Test
    public void shopsWarnWhenALocationProviderIsOff() {
        // GPS on but the network provider off, which should bring up the shop warning.
        enableProviders(false);
        MainActivity activity = startAt(CENTER_LAT, CENTER_LNG, R.id.nav_topup_shops);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(app.getString(R.string.gps_network_not_enabled_shop), shadowOf(dialog).getMessage().toString());
        // The dialog's positive button opens the system location settings screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void shopTypeFilterKeepsTotemsAndMachinesSortedByMetres() throws Exception {
        DBShopManager shops = DBShopManager.getInstance(app);
        // createDataBase is called before openDataBase, the order both database tests here use.
        shops.createDataBase();
        shops.openDataBase();
        // Here the SQL's degree order (Estación, Plaza Mayor, Hospital, Universidad) is not the metre order
        Location centre = location(43.4640, -3.8140);
        // Without the type filter 11 shops come back for the same query.
        assertEquals(11, shops.getNearByShops(20, centre, false).size());
        ArrayList<TopupShop> filtered = shops.getNearByShops(20, centre, true);
        String[] names = {"Tótem Plaza Mayor", "Tótem Estación de Autobuses", "Máquina Universidad", "Máquina Hospital General"};
        assertEquals(names.length, filtered.size());
        for (int i = 0; i < names.length; i++) {
            TopupShop shop = filtered.get(i);
            assertEquals(names[i], shop.getTitle());
            assertTrue(shop.getType().equals(TOTEM) || shop.getType().equals(MACHINE));
            // The stored distance is Location.distanceTo from the centre, both truncated to whole
            // metres for the comparison.
            assertEquals((int) centre.distanceTo(shop.getLocation()), (int) shop.getDistance());
        }
        // Running the filtered query again should leave no cursor open.
        assertEquals(new ArrayList<String>(), unclosedCursors(() -> shops.getNearByShops(20, centre, true)));
    }

    @Test
    public void nearStopsAreSortedByMetresWithTheirLinesText() throws Exception {
        DBManager.getInstance(app).createDataBase();
        DBManager.getInstance(app).openDataBase();
        DataManager data = DataManager.getInstance(app);
        Location centre = location(CENTER_LAT, CENTER_LNG);
        ArrayList<BusStop> stops = data.getNearbyBusStopWithInfo(centre);
        assertEquals(10, stops.size());
        for (int i = 0; i < stops.size(); i++) {
            // Each stop's distance is recomputed in metres from the centre, and the list must be
            // in ascending order of it.
            assertEquals((int) centre.distanceTo(stops.get(i).getLocation()), (int) stops.get(i).getDistance());
            assertTrue(i == 0 || stops.get(i - 1).getDistance() <= stops.get(i).getDistance());
        }
        // The degree order puts Parque de la Alameda (617 m) before Paseo Marítimo (600 m)
        assertEquals("Paseo Marítimo", stops.get(5).getTitle());
        // Plaza Mayor: lines 1 and 2 run at any hour, line 3 only until 23:36
        assertTrue(stops.get(0).getInfo(), stops.get(0).getInfo().matches("Lineas 1, 2(, 3)?"));

        assertEquals("Lineas 1, 2, 3", data.getTextFromLineArr(data.getLinesByStopId(101, false)));
        assertEquals("Lineas 1, 3", data.getTextFromLineArr(data.getLinesByStopId(102, false)));
        assertEquals("Linea 1", data.getTextFromLineArr(data.getLinesByStopId(112, false)));
        // An empty line list gives an empty string, not "Linea" with no number.
        assertEquals("", data.getTextFromLineArr(new ArrayList<>()));
        // The nearby query with line info should leave no cursor open.
        assertEquals(new ArrayList<String>(), unclosedCursors(() -> data.getNearbyBusStopWithInfo(centre)));
    }

    /** MainActivity with location granted and a fix at (lat, lng), showing the menu's section. */
    private MainActivity startAt(double lat, double lng, int section) {
        // Location is granted before the activity is built, and the fix is sent before the section
        // opens.
        grantLocation();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        simulateFix(lat, lng);
        shadowOf(activity).clickMenuItem(section);
        settle();
        return activity;
    }

    /**
     * MainActivity with location granted and no position known, showing the menu's section, whose
     * map stays empty until the first fix at (lat, lng) centres it there.
     */
    private ActivityController<MainActivity> openThenFix(double lat, double lng, int section) {
        grantLocation();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        shadowOf(controller.get()).clickMenuItem(section);
        settle();
        GoogleMap map = map(controller.get());
        assertEquals(0, map.getMarkers().size());
        simulateFix(lat, lng);
        CameraPosition camera = map.getCameraPosition();
        assertEquals(lat, camera.target.latitude, 1e-9);
        assertEquals(lng, camera.target.longitude, 1e-9);
        // A zoom tolerance of 0 means the first fix must set exactly zoom 15.
        assertEquals(15, camera.zoom, 0);
        return controller;
    }

    private void enableProviders(boolean network) {
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        // GPS is always on; only the network provider follows the argument.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
    }

    /** The support FragmentManager stand-in has no look-up by class: read its live fragments. */
    private static <T> T fragment(FragmentActivity activity, Class<T> type) {
        // mFragments is the manager's private list of added fragments; the first instance of the
        // type is returned.
        List<?> live = ReflectionHelpers.getField(activity.getSupportFragmentManager(), "mFragments");
        for (Object f : live) {
            if (type.isInstance(f)) return type.cast(f);
        }
        // An AssertionError, so a missing fragment fails the test with the class's name in the
        // message.
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static GoogleMap map(Activity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.map)).getMapAsync(m -> map[0] = m);
        // Idling the main looper lets the getMapAsync callback run before the map is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static Marker marker(Activity activity, String title) {
        for (Marker m : map(activity).getMarkers()) {
            if (title.equals(m.getTitle())) return m;
        }
        // Fails the test when no marker on the current map has that title.
        throw new AssertionError("no marker " + title);
    }

    private static Intent followed(Activity activity, Class<?> target) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(target.getName(), intent.getComponent().getClassName());
        // Only the stop screen is built here: its stop_name text must begin with the id from the
        // intent and a space.
        if (target == BusStopActivity.class) {
            Activity stop = Robolectric.buildActivity(BusStopActivity.class, intent).setup().get();
            String name = text(stop.getWindow().getDecorView(), R.id.stop_name);
            assertTrue(name, name.startsWith(intent.getIntExtra("STOP_ID", 0) + " "));
        }
        return intent;
    }

    private static View row(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.list);
        // A fresh row view is built for the position, so any row can be read whether or not it is
        // on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
