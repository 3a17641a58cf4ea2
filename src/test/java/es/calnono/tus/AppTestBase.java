package es.calnono.tus;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.StrictMode;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Common ground of the app's tests: a fresh process state for each test (the app's singletons
 * outlive Robolectric's application), background tasks run on demand, and location helpers.
 * The tests that reach the open-data server expect stubs/server/start.sh to have started it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** Centre of the sample network. */
    protected static final double CENTER_LAT = 43.4623, CENTER_LNG = -3.8100;

    protected Application app;
    private PausedExecutorService mBackground;

    @Before
    public void resetProcess() throws Exception {
        // The singletons hold the previous test's application and data in static mInstance fields,
        // so they are cleared by reflection. Each class listed must have that field, or every test
        // fails with NoSuchFieldException.
        for (String name : new String[]{"DataManager", "DBManager", "DBShopManager", "SharedPrefManager",
                "DBAuxManager", "DBFaresManager", "DBLostObjectsManager"}) {
            Field f = Class.forName("es.calnono.tus.Model." + name).getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Static state, cleared for the same reason.
        Globales.extraTripLine = null;
        app = RuntimeEnvironment.getApplication();
        // AsyncTasks wait in this executor until settle() runs them.
        mBackground = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(mBackground);
    }

    /** Runs every queued background task and main-thread message until nothing is left. */
    protected void settle() {
        // Background tasks post to the main thread, which can queue more background work. The
        // limit of 100 rounds makes endless requeueing fail the test instead of hanging it.
        for (int i = 0; i < 100; i++) {
            int ran = mBackground.runAll();
            shadowOf(Looper.getMainLooper()).idle();
            // Done only when a round ran nothing and both queues are empty.
            if (ran == 0 && !mBackground.hasQueuedTasks() && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
        throw new AssertionError("background work did not settle");
    }

    /**
     * The query of each cursor that the calls leave open, as StrictMode reports it once the
     * cursor is collected; garbage from before the calls is collected first.
     */
    protected static List<String> unclosedCursors(Runnable calls) throws InterruptedException {
        // Leaks are reported during finalization, possibly on another thread, so the list is
        // synchronized.
        List<String> leaks = Collections.synchronizedList(new ArrayList<>());
        // Collected first so that earlier leaks are not blamed on the calls.
        collectGarbage();
        StrictMode.VmPolicy before = StrictMode.getVmPolicy();
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects()
                .penaltyListener(Runnable::run, v -> leaks.add(v.getMessage())).build());
        try {
            calls.run();
            collectGarbage();
        } finally {
            // The previous policy comes back even if the calls throw.
            StrictMode.setVmPolicy(before);
        }
        return leaks;
    }

    private static void collectGarbage() throws InterruptedException {
        // System.gc is only a request, so five rounds of collection and finalization run, 20 ms
        // apart.
        for (int i = 0; i < 5; i++) {
            System.gc();
            System.runFinalization();
            Thread.sleep(20);
        }
    }

    protected void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    protected static Location location(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // A complete fix: provider, accuracy, wall time and elapsed time are all set.
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** A GPS fix delivered through the framework LocationManager to every listener. */
    protected void simulateFix(double lat, double lng) {
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        // The provider is enabled first so that GPS listeners receive the fix.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(location(lat, lng));
        settle();
    }
}
