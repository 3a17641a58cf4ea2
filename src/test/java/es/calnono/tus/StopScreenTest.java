/*
 * Tests the bus stop screen, reached the way a tap in any section reaches it: the app starts first
 * so its databases are installed, then BusStopActivity opens with a stop id extra. One test checks
 * the arrivals grid, the lines grid and removing a favourite. Another follows the add-favourite
 * menu into AddFavoriteActivity and checks the saved alias, line and place. A third denies the
 * fine-location permission and checks that the dialog finishes the activity. Favourite state is
 * read back through the DataManager singleton and through a freshly built options menu.
 */
package es.calnono.tus;

import static es.calnono.tus.FavouritesTest.isArrivalText;
import static es.calnono.tus.FavouritesTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;

import es.calnono.tus.Model.DataManager;
import es.calnono.tus.Model.FavBusStop;
import es.calnono.tus.Views.BusStopActivity;
import es.calnono.tus.Views.Favorite.AddFavoriteActivity;
import es.calnono.tus.Views.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The stop screen, adding a favourite, and the location permission. */
public class StopScreenTest extends AppTestBase {

    /** The app started (databases installed), then a stop tapped, as every section does. */
    private BusStopActivity openStop(int stopId) {
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        // The stop is passed as an int extra under the key STOP_ID.
        Intent tap = new Intent(app, BusStopActivity.class).putExtra("STOP_ID", stopId);
        BusStopActivity stop = Robolectric.buildActivity(BusStopActivity.class, tap).setup().visible().get();
        settle();
        return stop;
    }

    @Test
    public void stopScreenShowsArrivalsLinesAndRemovesFavourite() {
        // Stop 101 is made a favourite before the screen opens, so the menu must start on the
        // remove action.
        DataManager.getInstance(app).addFavorite(new FavBusStop(0, "Casa", 101, "default", 5));
        BusStopActivity stop = openStop(101);

        assertEquals("Plaza Mayor", String.valueOf(stop.getActionBar().getTitle()));
        // The title shows only the stop name, while the stop_name view puts the stop number before
        // it.
        assertEquals("101 Plaza Mayor", text(stop.getWindow().getDecorView(), R.id.stop_name));

        // Arrivals from the server, one row per line in line order (lines 1 and 2 run at any hour)
        GridView arrivals = stop.findViewById(R.id.gridview);
        assertEquals(View.GONE, stop.findViewById(R.id.tv_no_arrivals).getVisibility());
        assertTrue(arrivals.getAdapter().getCount() >= 2);
        View first = arrivals.getChildAt(0);
        assertEquals("1", text(first, R.id.tv_line));
        // The time text is also the failure message, so a failed check shows what the row
        // displayed.
        assertTrue(text(first, R.id.tv_time1), isArrivalText(stop, text(first, R.id.tv_time1)));
        assertFalse(text(first, R.id.title).isEmpty());
        assertEquals("2", text(arrivals.getChildAt(1), R.id.tv_line));

        GridView lines = stop.findViewById(R.id.gridview_lines);
        // Three lines serve stop 101, and they appear in the lines grid in number order, 1 to 3.
        assertEquals(3, lines.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(String.valueOf(i + 1), text(lines.getChildAt(i), R.id.tv_line));
        }

        assertEquals(stop.getString(R.string.action_remove_favorite), favouriteMenuTitle(stop));
        // Removing takes effect at once; unlike adding, it opens no form.
        shadowOf(stop).clickMenuItem(R.id.action_favorite);
        assertFalse(DataManager.getInstance(app).isBusStopFavoriteByStopId(101));
        // favouriteMenuTitle builds a new menu on each call, so this title reflects the database
        // after the removal.
        assertEquals(stop.getString(R.string.action_add_favorite), favouriteMenuTitle(stop));
    }

    @Test
    public void addFavouriteFromStopScreenKeepsStopNameLineAndPosition() {
        // Only stop 102 is a favourite, so stop 101 opens with the add action, and the form's
        // place spinner offers two places: before and after the existing favourite.
        DataManager.getInstance(app).addFavorite(new FavBusStop(0, "Puerto", 102, "default", 5));
        BusStopActivity stop = openStop(101);

        shadowOf(stop).clickMenuItem(R.id.action_favorite);
        // Robolectric records the started activity instead of launching it, so the test builds the
        // form from that intent itself.
        Intent intent = shadowOf(stop).getNextStartedActivity();
        assertEquals(AddFavoriteActivity.class.getName(), intent.getComponent().getClassName());
        AddFavoriteActivity form = Robolectric.buildActivity(AddFavoriteActivity.class, intent).setup().visible().get();
        // The form receives the stop name from the stop screen.
        assertEquals("Plaza Mayor", text(form.getWindow().getDecorView(), R.id.stop_name));

        Spinner line = form.findViewById(R.id.line_spinner);
        Spinner position = form.findViewById(R.id.position_spinner);
        assertEquals(3, line.getCount());
        assertEquals(2, position.getCount());
        line.setSelection(1);        // line "2"
        position.setSelection(0);    // first place
        settle();
        shadowOf(form).clickMenuItem(R.id.action_save);
        // A successful save closes the form.
        assertTrue(form.isFinishing());

        FavBusStop saved = DataManager.getInstance(app).getFavoriteByStopId(101);
        assertNotNull(saved);
        // With no alias typed, the alias saved is the stop name.
        assertEquals("Plaza Mayor", saved.getAlias());
        assertEquals(2, (int) saved.getFavLineId());
        assertEquals(0, (int) saved.getIndex());
        // Putting the new favourite first moves the favourite at stop 102 to place 1.
        assertEquals(1, (int) DataManager.getInstance(app).getFavoriteByStopId(102).getIndex());
        // The stop screen, still open behind the form, now builds its menu with the remove action.
        assertEquals(stop.getString(R.string.action_remove_favorite), favouriteMenuTitle(stop));
    }

    @Test
    public void deniedLocationShowsDialogThatFinishesActivity() {
        // The controller is kept so that the test can pause and resume the activity around the
        // permission answer.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        MainActivity activity = controller.get();

        // Opening the nearby map asks for fine location; Robolectric records the request and shows
        // no system dialog.
        shadowOf(activity).clickMenuItem(R.id.nav_nearby_map);
        settle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        // The system's permission dialog pauses the activity; the answer arrives before it resumes
        controller.pause();
        // The denial is delivered directly, using the recorded request code and permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        controller.resume();
        settle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.location_permission_denied), String.valueOf(shadowOf(dialog).getMessage()));
        // The dialog alone does not close the screen; only dismissing it finishes the activity.
        assertFalse(activity.isFinishing());
        dialog.dismiss();
        settle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Calls both onCreateOptionsMenu and onPrepareOptionsMenu on a new menu, so the title is right
     * whichever of the two sets it, and it follows the current favourite state.
     */
    private static String favouriteMenuTitle(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return String.valueOf(menu.findItem(R.id.action_favorite).getTitle());
    }
}
