/*
 * Drives the lines and timetable screens end to end under Robolectric and checks the data queries
 * behind them. Each screen test starts at MainActivity's menu and walks through the line list, the
 * trip list, the stop list with its map, and the timetable grid. At each step follow() takes the
 * intent the last screen started, checks its target, builds that activity from it and settles so
 * its loads finish. Helpers read row texts straight from adapters, fake a calendar day tap through
 * the widget's private listener, drag a view to pull-to-refresh, and rebuild an activity from
 * parcelled saved state. The last tests call DataManager and DBManager directly for stop search,
 * trip merging and cursor use.
 */
package es.calnono.tus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import es.calnono.tus.Model.BusStop;
import es.calnono.tus.Model.DBManager;
import es.calnono.tus.Model.DataManager;
import es.calnono.tus.Model.TripLine;
import es.calnono.tus.Views.BusStopActivity;
import es.calnono.tus.Views.Calendar.CalendarLinesActivity;
import es.calnono.tus.Views.Lines.LineActivity;
import es.calnono.tus.Views.Lines.LineTimeTableActivity;
import es.calnono.tus.Views.Lines.TripLineActivity;
import es.calnono.tus.Views.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Today's lines, the timetable by date, the stop look-up, and the trip and filter rules. */
public class LinesTimetableTest extends AppTestBase {

    // Line "1" (lineId 5): 06:30..23:30 every 20 min plus 00:15 and 00:45 -> 54 trips a day each way
    private static final List<String> LINE1_STOPS = Arrays.asList("Estación de Autobuses", "Plaza Mayor",
            "Mercado Central", "Avenida del Puerto", "Paseo Marítimo", "Playa Larga");

    /**
     * The full path from the lines menu: trips in both directions, six stops with matching markers
     * and a route line, then the stop screen, the head timetable and the screen's own controls.
     */
    @Test
    public void todaysLinesToTripToStopsMapAndHeadTimetable() {
        grantLocation();
        MainActivity main = startApp();
        shadowOf(main).clickMenuItem(R.id.nav_lines);
        settle();
        ListView lines = main.findViewById(R.id.list);
        // Sequence order, not lineId order (5, 2, 7, 4)
        assertEquals(Arrays.asList("1", "2", "3"), texts(lines, R.id.tv_line).subList(0, 3));

        // click() builds row 0's view and fires its item click, which leaves a started intent on
        // the shadow for the next step to read.
        click(lines, 0);
        // The spinner shows until the trips have loaded
        TripLineActivity trips = Robolectric.buildActivity(TripLineActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Built by hand rather than through follow(), because follow() settles at once and the
        // refreshing state would already be gone.
        SwipeRefreshLayout spinner = trips.findViewById(R.id.swiperefresh);
        assertTrue(spinner.isRefreshing());
        settle();
        assertFalse(spinner.isRefreshing());
        ListView tripList = trips.findViewById(R.id.list);
        assertEquals(Arrays.asList("Estación de Autobuses-Playa Larga", "Playa Larga-Estación de Autobuses"),
                texts(tripList, R.id.title));

        click(tripList, 0);
        LineActivity line = follow(trips, LineActivity.class);
        ListView stops = line.findViewById(R.id.list);
        assertEquals(LINE1_STOPS, texts(stops, R.id.title));

        // mapOf() searches the window's views for the MapView and waits for its getMapAsync
        // callback.
        GoogleMap map = mapOf(line);
        assertEquals(6, map.getMarkers().size());
        for (int i = 0; i < 6; i++) {
            Marker m = map.getMarkers().get(i);
            assertEquals(LINE1_STOPS.get(i), m.getTitle());
            // Every stop marker on a line map uses the bus stop icon, whatever the stop.
            assertEquals(R.drawable.poi_tus, m.getIcon().getResourceId());
        }
        assertEquals(1, map.getPolylines().size());
        Polyline route = map.getPolylines().get(0);
        // The route colour comes from the line's colour code, the same "E30613" that the
        // hand-built TripLine carries below.
        assertEquals(Color.parseColor("#E30613"), route.getColor());
        assertEquals(new LatLng(43.4600, -3.8130), route.getPoints().get(0));
        // The last point is Playa Larga, the coordinates nameOrIdFilterWithLocation uses as its
        // position.
        assertEquals(new LatLng(43.4682, -3.7995), route.getPoints().get(route.getPoints().size() - 1));

        // From a line reached through today's lines, a stop tap opens the stop screen; row 1 is
        // Plaza Mayor, id 101.
        click(stops, 1);
        Intent stop = shadowOf(line).getNextStartedActivity();
        assertEquals(BusStopActivity.class.getName(), stop.getComponent().getClassName());
        assertEquals(101, stop.getIntExtra("STOP_ID", 0));

        shadowOf(line).clickMenuItem(R.id.action_timetable);
        // The timetable menu item opens the head stop's hours, so the header uses the first title
        // string, not the per-stop one.
        LineTimeTableActivity table = follow(line, LineTimeTableActivity.class);
        assertEquals(line.getString(R.string.activity_timetable_title), text(table, R.id.header_text));
        List<String> hours = texts(table.findViewById(R.id.gridview), R.id.tv_line);
        // 06:30 to 23:30 is 1020 minutes, which gives 51 gaps of 20 minutes and so 52 departures,
        // plus 00:15 and 00:45: 54 in all.
        assertEquals(54, hours.size());
        assertTrue(hours.containsAll(Arrays.asList("06:30", "06:50", "23:30", "00:15", "00:45")));

        // A pull reloads the stop list, the map tab replaces the list page, Up closes the screen
        ListAdapter before = stops.getAdapter();
        pull(line.findViewById(R.id.swiperefresh));
        settle();
        // Comparing adapter identity shows the pull ran a new load that set a new adapter, not
        // just a refresh of the old one.
        assertTrue(stops.getAdapter() != before);
        ((ViewGroup) line.findViewById(R.id.tabs)).getChildAt(1).performClick();
        assertEquals(1, ((ViewPager) line.findViewById(R.id.container)).getCurrentItem());
        shadowOf(line).clickMenuItem(android.R.id.home);
        assertTrue(line.isFinishing());
    }

    /**
     * Line and timetable screens rebuilt by restored() from a parcelled Bundle must show the same
     * stops and hours as before.
     */
    @Test
    public void lineAndTimetableScreensComeBackFromTheirSavedState() {
        MainActivity main = startApp();
        shadowOf(main).clickMenuItem(R.id.nav_lines);
        settle();
        click(main.findViewById(R.id.list), 0);
        TripLineActivity trips = follow(main, TripLineActivity.class);
        click(trips.findViewById(R.id.list), 0);
        // The rebuilt LineActivity gets both the original intent and the saved state, so either
        // one may supply the trip line.
        LineActivity line = restored(follow(trips, LineActivity.class));
        assertEquals(LINE1_STOPS, texts(line.findViewById(R.id.list), R.id.title));

        shadowOf(line).clickMenuItem(R.id.action_timetable);
        LineTimeTableActivity table = restored(follow(line, LineTimeTableActivity.class));
        assertEquals(54, texts(table.findViewById(R.id.gridview), R.id.tv_line).size());
    }

    @Test
    public void lineScreenWithoutStopsOrLeftWhileLoading() {
        startApp();
        // A trip line with no stops: an empty list, and no head stop for the timetable item
        TripLine noStops = new TripLine(5, "1", "Línea 1", "E30613", "Playa Larga", 0, 1);
        // Globales.extraTripLine is set together with the intent extra before each LineActivity is
        // built here.
        Globales.extraTripLine = noStops;
        LineActivity empty = Robolectric.buildActivity(LineActivity.class,
                new Intent(app, LineActivity.class).putExtra("TRIP_LINE", noStops)).setup().get();
        settle();
        assertEquals(0, ((ListView) empty.findViewById(R.id.list)).getAdapter().getCount());
        // With no stops there is no head stop, so getHeadStopId() gives null rather than an id.
        assertEquals(null, empty.getHeadStopId());

        // The user leaves the line screen before its stops have loaded
        TripLine trip = DataManager.getInstance(app).getTripsForLine(5, null).get(0);
        Globales.extraTripLine = trip;
        Robolectric.buildActivity(LineActivity.class, new Intent(app, LineActivity.class)
                .putExtra("TRIP_LINE", trip)).setup().pause().stop().destroy();
        // The pending load ends after destroy; the test has no assertion after this and passes as
        // long as nothing throws.
        settle();
    }

    /**
     * A new instance of the activity's screen, built from its intent and from its saved state after
     * a trip through a parcel, as when the process is restored.
     */
    private <T extends Activity> T restored(T activity) {
        Bundle saved = new Bundle();
        // performSaveInstanceState is not public API on Activity, so it is called by reflection to
        // fill the Bundle the way the framework would.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performSaveInstanceState",
                ReflectionHelpers.ClassParameter.from(Bundle.class, saved));
        // Writing and reading the Bundle through a Parcel forces every saved value to be
        // parcelled, as after process death, instead of handing back the same objects.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(saved);
        parcel.setDataPosition(0);
        // Read with the activity's class loader so that app classes stored in the Bundle can be
        // rebuilt.
        Bundle state = parcel.readBundle(activity.getClassLoader());
        parcel.recycle();
        @SuppressWarnings("unchecked")
        T again = (T) Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup(state).get();
        settle();
        return again;
    }

    /**
     * Sends a single touch drag to the view: down at y 10, then move and up at y 500, all at x 50
     * with one timestamp, a 490 px pull downwards.
     */
    private static void pull(View view) {
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 500}, {MotionEvent.ACTION_UP, 500}}) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 50, e[1], 0));
        }
    }

    /**
     * With a direct executor each AsyncTask runs inside execute(), so a screen that sets an empty
     * adapter after starting its load could hide the result; every list here must still show it.
     */
    @Test
    public void listScreensKeepALoadThatEndsBeforeTheyAreShown() {
        MainActivity main = startApp();
        // Every load now ends inside execute(), before the screen sets its empty list
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(main).clickMenuItem(R.id.nav_lines);
        settle();
        ListView lines = main.findViewById(R.id.list);
        assertEquals(Arrays.asList("1", "2", "3"), texts(lines, R.id.tv_line).subList(0, 3));
        click(lines, 0);
        TripLineActivity trips = follow(main, TripLineActivity.class);
        ListView tripList = trips.findViewById(R.id.list);
        assertEquals(2, tripList.getAdapter().getCount());
        click(tripList, 0);
        LineActivity line = follow(trips, LineActivity.class);
        shadowOf(line).clickMenuItem(R.id.action_timetable);
        LineTimeTableActivity table = follow(line, LineTimeTableActivity.class);
        assertEquals(54, ((GridView) table.findViewById(R.id.gridview)).getAdapter().getCount());

        shadowOf(main).clickMenuItem(R.id.nav_timetable);
        // The dated timetable is checked too, because its list screen also loads through an
        // AsyncTask.
        chooseDay(main.findViewById(R.id.simpleCalendarView), dayInRange(Calendar.SUNDAY));
        CalendarLinesActivity dated = follow(main, CalendarLinesActivity.class);
        assertEquals(Arrays.asList("1", "2", "3"), texts(dated.findViewById(R.id.list), R.id.tv_line));
    }

    /**
     * The dated timetable: the calendar's range comes from the data, the day decides which lines
     * run, and a stop tap opens that stop's own hours.
     */
    @Test
    public void timetableByDateToNonHeadStopHours() {
        grantLocation();
        MainActivity main = startApp();
        shadowOf(main).clickMenuItem(R.id.nav_timetable);
        settle();
        CalendarView calendar = main.findViewById(R.id.simpleCalendarView);
        DataManager data = DataManager.getInstance(app);
        // The calendar's selectable range is the data's first and last dates, both in epoch
        // milliseconds.
        assertEquals(data.getFirstDate().getTime(), calendar.getMinDate());
        assertEquals(data.getLastDate().getTime(), calendar.getMaxDate());

        // Line "4" runs on weekdays only
        chooseDay(calendar, dayInRange(Calendar.SUNDAY));
        CalendarLinesActivity weekend = follow(main, CalendarLinesActivity.class);
        assertEquals(Arrays.asList("1", "2", "3"), texts(weekend.findViewById(R.id.list), R.id.tv_line));

        chooseDay(calendar, dayInRange(Calendar.WEDNESDAY));
        CalendarLinesActivity weekday = follow(main, CalendarLinesActivity.class);
        ListView lines = weekday.findViewById(R.id.list);
        assertEquals(Arrays.asList("1", "2", "3", "4"), texts(lines, R.id.tv_line));

        // Row 3 is line "4", present only on the weekday list.
        click(lines, 3);
        TripLineActivity trips = follow(weekday, TripLineActivity.class);
        ListView tripList = trips.findViewById(R.id.list);
        assertEquals("Barrio Alto-Hospital General", texts(tripList, R.id.title).get(0));
        click(tripList, 0);
        LineActivity line = follow(trips, LineActivity.class);

        // Third stop, Universidad: 6 minutes after each 07:00..21:00 half-hourly departure
        click(line.findViewById(R.id.list), 2);
        LineTimeTableActivity table = follow(line, LineTimeTableActivity.class);
        assertEquals(line.getString(R.string.activity_timetable_title2), text(table, R.id.header_text));
        List<String> hours = texts(table.findViewById(R.id.gridview), R.id.tv_line);
        // 07:00 to 21:00 is 14 hours of half-hourly departures, 28 gaps and so 29 times, each
        // shifted by 6 minutes.
        assertEquals(29, hours.size());
        assertEquals("07:06", hours.get(0));
        assertEquals("21:06", hours.get(28));
    }

    /**
     * Text is matched against stop names without case ("mayor" finds Plaza Mayor), and digits are
     * read as a stop id.
     */
    @Test
    public void stopLookUpByNameOrId() throws Exception {
        startApp();
        DataManager data = DataManager.getInstance(app);
        assertEquals(Arrays.asList("Plaza Mayor"), titles(data.getNearBusStopFilteredByNameOrId(null, "mayor")));
        assertEquals(Arrays.asList("Universidad"), titles(data.getNearBusStopFilteredByNameOrId(null, "107")));

        List<String> all = titles(DBManager.getInstance(app).getAllStops());
        // getAllStops returns all 12 stops already ordered by title, checked against a
        // natural-order sort of the same list.
        assertEquals(12, all.size());
        List<String> sorted = new ArrayList<>(all);
        sorted.sort(null);
        assertEquals(sorted, all);
        // unclosedCursors should report nothing once the look-ups have run, both with a location
        // and with none.
        assertEquals(new ArrayList<String>(), unclosedCursors(() -> {
            data.getNearBusStopFilteredByNameOrId(location(CENTER_LAT, CENTER_LNG), "mayor");
            data.getNearBusStopFilteredByNameOrId(null, "107");
        }));
    }

    @Test
    public void nameOrIdFilterWithLocation() {
        startApp();
        DataManager data = DataManager.getInstance(app);
        // At Playa Larga; distances are measured from here, with no position of the user known
        Location here = location(43.4682, -3.7995);

        ArrayList<BusStop> pla = data.getNearBusStopFilteredByNameOrId(here, "pla");
        assertEquals(Arrays.asList("Playa Larga", "Plaza Mayor"), titles(pla));
        // Playa Larga is the given position itself, so its distance is 0 m; Plaza Mayor is over
        // 500 m away.
        assertEquals(0, (int) pla.get(0).getDistance());
        assertTrue(pla.get(1).getDistance() > 500);

        // 11 stop names hold an "a": the text branch stops at 10, nearest first
        ArrayList<BusStop> a = data.getNearBusStopFilteredByNameOrId(here, "a");
        assertEquals(10, a.size());
        // Each distance is no greater than the next, which confirms the capped text results come
        // back nearest first.
        for (int i = 1; i < a.size(); i++) {
            assertTrue(a.get(i - 1).getDistance() <= a.get(i).getDistance());
        }

        // A number is an exact id, whatever the location
        assertEquals(Arrays.asList("Universidad"), titles(data.getNearBusStopFilteredByNameOrId(here, "107")));
        // An id that matches no stop gives an empty list, not a name search for "999".
        assertTrue(data.getNearBusStopFilteredByNameOrId(here, "999").isEmpty());
    }

    /**
     * Trips on a Saturday merge into one TripLine per pair of end stops, each stop with its own
     * sorted list of times.
     */
    @Test
    public void tripsMergeByEndStopsWithSortedHours() {
        startApp();
        DataManager data = DataManager.getInstance(app);
        ArrayList<TripLine> trips = data.getTripsForLine(5, dayInRange(Calendar.SATURDAY));
        assertEquals(2, trips.size());
        assertEquals("Estación de Autobuses-Playa Larga", trips.get(0).getNombreParadasInicioFin());
        assertEquals("Playa Larga-Estación de Autobuses", trips.get(1).getNombreParadasInicioFin());
        for (TripLine trip : trips) {
            assertEquals(6, trip.getStops().size());
            for (BusStop stop : trip.getStops()) {
                List<String> hours = stop.getHorasPaso();
                assertEquals(54, hours.size());
                List<String> sorted = new ArrayList<>(hours);
                // Times are "HH:mm" strings, so a plain string sort is the expected order and it
                // puts 00:15 and 00:45 before 06:30.
                sorted.sort(null);
                assertEquals(sorted, hours);
            }
        }
        // Each stop keeps its own times: 3 minutes per stop from the head
        assertTrue(trips.get(0).getStops().get(0).getHorasPaso().contains("06:30"));
        assertTrue(trips.get(0).getStops().get(1).getHorasPaso().contains("06:33"));
        // The sixth stop is 5 × 3 = 15 minutes from the head, so the 00:15 departure passes there
        // at 00:30.
        assertTrue(trips.get(0).getStops().get(5).getHorasPaso().contains("00:30"));

        assertTrue(data.getTripsForLine(4, dayInRange(Calendar.SATURDAY)).isEmpty());
    }

    /**
     * Builds MainActivity with no intent and lets its first loads finish before the test touches
     * it.
     */
    private MainActivity startApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    /** Checks that from started target, builds target from that intent and lets its loading finish. */
    private <T extends Activity> T follow(Activity from, Class<T> target) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(target.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume before settle lets its loads
        // complete.
        T activity = Robolectric.buildActivity(target, intent).setup().get();
        settle();
        return activity;
    }

    private static void click(ListView list, int position) {
        // getView with a null convertView builds a fresh row; the position is also passed as the
        // item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The text of view textId in each row the adapter of list (or grid) makes. */
    private static List<String> texts(View listOrGrid, int textId) {
        ViewGroup parent = (ViewGroup) listOrGrid;
        ListAdapter adapter = listOrGrid instanceof GridView ? ((GridView) listOrGrid).getAdapter()
                : ((ListView) listOrGrid).getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A fresh row is inflated for each position, so every adapter item is read, not only
            // the rows laid out on screen.
            out.add(((TextView) adapter.getView(i, null, parent).findViewById(textId)).getText().toString());
        }
        return out;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> titles(List<BusStop> stops) {
        List<String> out = new ArrayList<>();
        for (BusStop s : stops) {
            out.add(s.getTitle());
        }
        return out;
    }

    /** The first such weekday from the data's first date (the data spans over a year). */
    private Date dayInRange(int dayOfWeek) {
        Calendar c = Calendar.getInstance();
        c.setTime(DataManager.getInstance(app).getFirstDate());
        while (c.get(Calendar.DAY_OF_WEEK) != dayOfWeek) {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return c.getTime();
    }

    /** A tap on a day: the widget hands it to the listener the fragment set. */
    private void chooseDay(CalendarView calendar, Date day) {
        // Calendar.getInstance() uses the default time zone, the same zone the fragment's listener
        // would get its date in.
        Calendar c = Calendar.getInstance();
        c.setTime(day);
        // setDate only moves the widget's selection, so the listener is then called directly with
        // the date's parts.
        calendar.setDate(day.getTime());
        Object delegate = ReflectionHelpers.getField(calendar, "mDelegate");
        // CalendarView has no getter for its listener, so it is read from the delegate's field by
        // reflection.
        CalendarView.OnDateChangeListener listener = ReflectionHelpers.getField(delegate, "mOnDateChangeListener");
        // Calendar.MONTH is zero-based, the same as the month that onSelectedDayChange receives.
        listener.onSelectedDayChange(calendar, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    private GoogleMap mapOf(Activity activity) {
        MapView view = find(activity.getWindow().getDecorView(), MapView.class);
        GoogleMap[] map = new GoogleMap[1];
        // The lambda must capture a final variable, so a one-element array holds the map the
        // callback gives.
        view.getMapAsync(m -> map[0] = m);
        settle();
        // Stays null if settle() did not run the map callback.
        return map[0];
    }

    /**
     * Depth-first search in child order that returns the first view of the type, or null when none
     * is found.
     */
    private static <V extends View> V find(View root, Class<V> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
