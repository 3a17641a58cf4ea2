/*
 * Checks how the caches fed by the open-data server refresh and when they are due. Each test
 * starts from the reset process state of AppTestBase, so every cache begins as never fetched.
 * Starting MainActivity triggers the shop refresh and the timetable check. The fares and
 * lost-objects managers are driven directly and report through a callback that the tests count. A
 * download only completes after settle() runs the queued background work. The timetable test
 * rewrites the database the server hands out and always puts the original file and modification
 * time back.
 */
package es.calnono.tus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import es.calnono.tus.Model.BusLine;
import es.calnono.tus.Model.DBFaresManager;
import es.calnono.tus.Model.DBLostObjectsManager;
import es.calnono.tus.Model.DataManager;
import es.calnono.tus.Model.Fare;
import es.calnono.tus.Model.SharedPrefManager;
import es.calnono.tus.Model.ShopsManager;
import es.calnono.tus.Model.TopupShop;
import es.calnono.tus.Views.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/** The caches refreshed from the open-data server, and their due-date rules. */
public class CachesTest extends AppTestBase {

    /**
     * Root of the stub server's files: "data" holds the served JSON and "state" the served
     * timetable database.
     */
    private static final Path SERVER = Paths.get(System.getProperty("tus.server.dir"));
    /**
     * The server decides whether this database is newer from the file's modification time, which
     * the tests set explicitly.
     */
    private static final Path SERVED_DB = SERVER.resolve("state/tus.sqlite");
    /**
     * The same fixed-width pattern the stored next-update dates use, so they can be parsed here
     * and also compared as plain strings.
     */
    private static final SimpleDateFormat DATE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Far enough before and after any run that the due check is forced one way or the other.
     */
    private static final String PAST = "2000-01-01 00:00:00", FUTURE = "2999-01-01 00:00:00";

    /**
     * A one-element array so the callback lambdas can increment it. JUnit builds a new instance
     * for each test, so each test starts at 0.
     */
    private final int[] callbacks = new int[1];

    @Test
    public void startRefreshesTheNeverFetchedShopList() throws Exception {
        // Truncated to whole seconds because the stored date has no milliseconds. For example,
        // 10:00:00.750 becomes 10:00:00.000, so a date stored later within that same second still
        // passes the lower bound.
        long before = System.currentTimeMillis() / 1000 * 1000;
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        long after = System.currentTimeMillis();

        assertEquals(serverShopNames(), shopNames());
        long next = DATE.parse(SharedPrefManager.getInstance(app).getShopDateNextUpdate()).getTime();
        // The next shop refresh must fall two calendar days after the start, somewhere inside the
        // measured window.
        assertTrue(next >= plusDays(before, 2) && next <= plusDays(after, 2));
    }

    @Test
    public void startInstallsANewerTimetableDatabaseOnce() throws Exception {
        byte[] original = Files.readAllBytes(SERVED_DB);
        FileTime originalTime = Files.getLastModifiedTime(SERVED_DB);
        // One minute after the served file's time, truncated to whole seconds to match the
        // timestamp's second resolution. For example, 1,700,000,000,500 ms becomes
        // 1,700,000,060,000 ms.
        long newTime = (originalTime.toMillis() / 1000 + 60) * 1000;
        try {
            serve(withExtraLine(original), newTime);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            settle();
            // The lines section lists today's lines. Seeing "9" there proves the new database was
            // copied in and reopened.
            shadowOf(activity).clickMenuItem(R.id.nav_lines);
            settle();
            assertTrue(shownLines(activity).contains("9"));
            // The timestamp is stored as yyyyMMddHHmmss in the JVM's local time zone.
            String stamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(newTime));
            assertEquals(stamp, SharedPrefManager.getInstance(app).getGTFSTimeStamp());

            // The server goes back to an older database: nothing newer than the stored timestamp
            serve(original, originalTime.toMillis());
            Robolectric.buildActivity(MainActivity.class).setup();
            settle();
            assertEquals(stamp, SharedPrefManager.getInstance(app).getGTFSTimeStamp());
            assertTrue(lineNames(DataManager.getInstance(app).getTodayLines()).contains("9"));
        } finally {
            // Restores the original bytes and time so that later tests and runs see the stock
            // database.
            serve(original, originalTime.toMillis());
        }
    }

    @Test
    public void faresAreDownloadedWhenNeverFetchedKeepingOnlyVisibleRows() {
        DBFaresManager fares = DBFaresManager.getInstance(app);
        // The table is empty and never fetched, so the callback waits for the download instead of
        // firing at once.
        fares.updateFares(app, () -> callbacks[0]++);
        assertEquals(0, callbacks[0]);
        settle();

        assertEquals(1, callbacks[0]);
        // "si" in any letter case is visible; the "no" row is dropped
        ArrayList<String> titles = new ArrayList<>();
        for (Fare f : fares.getAllFares()) {
            titles.add(f.getTitle());
        }
        // Only the visible rows remain, in this order.
        assertEquals(Arrays.asList("Billete ordinario", "Bono 10 viajes", "Pase mensual", "Bono joven"), titles);
        Fare second = fares.getFareById(2);
        assertEquals("Bono 10 viajes", second.getTitle());
        assertEquals("7,50 €", second.getPrice());
        assertEquals("https://datos.calnono.es/tarifas/bono10", second.getLink());
        // An id with no row gives null.
        assertNull(fares.getFareById(99));
    }

    @Test
    public void lostObjectsAreDownloadedWhenNeverFetched() throws Exception {
        DBLostObjectsManager lost = DBLostObjectsManager.getInstance(app);
        long before = System.currentTimeMillis() / 1000 * 1000;
        lost.updateLostObjects(app, () -> callbacks[0]++);
        settle();

        assertEquals(1, callbacks[0]);
        ArrayList<DBLostObjectsManager.LostObject> all = lost.getAllLostObjects();
        assertEquals(4, all.size());
        assertEquals("Paraguas negro", all.get(0).title);
        DBLostObjectsManager.LostObject last = lost.getLostobjectById(all.get(3).id);
        assertEquals("Mochila infantil", last.title);
        assertEquals("2025-11-12", last.date);
        long next = DATE.parse(SharedPrefManager.getInstance(app).getLostobjectsDateNextUpdate()).getTime();
        // The next lost-objects refresh is set 15 minutes after the download.
        assertTrue(next >= before + 15 * 60_000 && next <= System.currentTimeMillis() + 15 * 60_000);
    }

    @Test
    public void cachesDownloadOnlyWhenDue() throws Exception {
        SharedPrefManager prefs = SharedPrefManager.getInstance(app);

        // Shops not due: the start leaves the bundled list alone
        prefs.setShopDateNextUpdate(FUTURE);
        // With shops not due, the bundled list must survive the start untouched.
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        assertTrue(shopNames().contains("Kiosco El Mercado"));
        assertEquals(FUTURE, prefs.getShopDateNextUpdate());
        // Shops past due: the server's list replaces it and a new date is set
        prefs.setShopDateNextUpdate(PAST);
        ShopsManager.sharedInstance.updateShops(app);
        settle();
        assertEquals(serverShopNames(), shopNames());
        // A string comparison works here because the format is fixed-width with the most
        // significant field first.
        assertTrue(prefs.getShopDateNextUpdate().compareTo(DATE.format(new Date())) > 0);

        // Fares not due with rows: answered at once, the table is not refilled
        DBFaresManager fares = DBFaresManager.getInstance(app);
        // The first call downloads because fares were never fetched; after settle the callback
        // count is 1.
        fares.updateFares(app, () -> callbacks[0]++);
        settle();
        // Removing one row directly leaves 3 rows but keeps the table non-empty.
        fares.getWritableDatabase().execSQL("delete from fares where faresId = 1");
        fares.updateFares(app, () -> callbacks[0]++);
        // Not due with rows: the callback fires synchronously (count 2) and the 3 rows stay.
        assertEquals(2, callbacks[0]);
        settle();
        assertEquals(3, fares.getAllFares().size());
        // Fares past due: downloaded again
        prefs.setFaresDateNextUpdate(PAST);
        fares.updateFares(app, () -> callbacks[0]++);
        settle();
        // Past due: the download refills all 4 rows, bringing the count to 3.
        assertEquals(4, fares.getAllFares().size());
        // Fares not due but empty: downloaded again
        fares.getWritableDatabase().execSQL("delete from fares");
        fares.updateFares(app, () -> callbacks[0]++);
        // An empty table forces a download even when not due, so the count stays 3 until settle
        // and then becomes 4.
        assertEquals(3, callbacks[0]);
        settle();
        assertEquals(4, callbacks[0]);
        assertEquals(4, fares.getAllFares().size());

        // Lost objects not due: answered at once, no download even with an empty table
        DBLostObjectsManager lost = DBLostObjectsManager.getInstance(app);
        prefs.setLostobjectsDateNextUpdate(FUTURE);
        lost.updateLostObjects(app, () -> callbacks[0]++);
        // Unlike fares, lost objects answer at once when not due (count 5) even though the table
        // is empty.
        assertEquals(5, callbacks[0]);
        settle();
        assertTrue(lost.getAllLostObjects().isEmpty());
        // Lost objects past due: downloaded
        prefs.setLostobjectsDateNextUpdate(PAST);
        lost.updateLostObjects(app, () -> callbacks[0]++);
        settle();
        // Past due: a download occurs and the count reaches 6 with 4 rows.
        assertEquals(6, callbacks[0]);
        assertEquals(4, lost.getAllLostObjects().size());
    }

    private Set<String> shopNames() {
        Set<String> names = new HashSet<>();
        // Distances are measured from the network centre; a set is collected so the ordering plays
        // no part.
        for (TopupShop s : DataManager.getInstance(app).getAllTopUpShopOrderByDistance(location(CENTER_LAT, CENTER_LNG), false)) {
            names.add(s.getTitle());
        }
        return names;
    }

    private static Set<String> serverShopNames() throws Exception {
        // The server's shop list: the "dc:title" of each entry in "resources".
        JSONArray rows = new JSONObject(new String(Files.readAllBytes(SERVER.resolve("data/tus_puntos_recarga.json")),
                "UTF-8")).getJSONArray("resources");
        Set<String> names = new HashSet<>();
        for (int i = 0; i < rows.length(); i++) {
            names.add(rows.getJSONObject(i).getString("dc:title"));
        }
        return names;
    }

    private static long plusDays(long millis, int days) {
        // Calendar.add on DATE keeps the local clock time across a daylight-saving change, which
        // adding 48 hours would not.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.add(Calendar.DATE, days);
        return c.getTimeInMillis();
    }

    private static ArrayList<String> shownLines(MainActivity activity) {
        // The list of the lines section currently shown; each adapter item is a BusLine.
        ListView list = activity.findViewById(R.id.list);
        ArrayList<BusLine> lines = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            lines.add((BusLine) list.getAdapter().getItem(i));
        }
        return lineNames(lines);
    }

    private static ArrayList<String> lineNames(ArrayList<BusLine> lines) {
        ArrayList<String> names = new ArrayList<>();
        for (BusLine l : lines) {
            names.add(l.getShortName());
        }
        return names;
    }

    /** The served database plus line "9", with a trip on a calendar of today and tomorrow. */
    private byte[] withExtraLine(byte[] original) throws Exception {
        // The edits go to a copy in the app cache so the served file only changes through serve().
        File copy = new File(app.getCacheDir(), "served-copy.sqlite");
        Files.write(copy.toPath(), original);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        long now = System.currentTimeMillis();
        // Positional VALUES depend on the column order of the served tables.
        db.execSQL("INSERT INTO Lines VALUES (9, '9', 'Plaza Mayor - Playa Larga', '6A1B9A', 9)");
        db.execSQL("INSERT INTO Trips VALUES (90, 9, 90001, 0, 'Playa Larga', 99)");
        db.execSQL("INSERT INTO StopTimes VALUES (101, '1970-01-01 12:00:00', 1, 90001), (112, '1970-01-01 12:10:00', 2, 90001)");
        db.execSQL("INSERT INTO CalendarDates VALUES (?, 99), (?, 99)",
                new Object[]{day.format(new Date(now)), day.format(new Date(plusDays(now, 1)))});
        db.close();
        return Files.readAllBytes(copy.toPath());
    }

    /** Swaps the served database in one rename, so the server never reads a half-written file. */
    private static void serve(byte[] bytes, long mtime) throws Exception {
        // A sibling in the same directory, so the move can be atomic.
        Path tmp = SERVED_DB.resolveSibling("tus.sqlite.cachestest");
        Files.write(tmp, bytes);
        // The time is set before the move, which keeps it on the renamed file.
        Files.setLastModifiedTime(tmp, FileTime.fromMillis(mtime));
        Files.move(tmp, SERVED_DB, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
