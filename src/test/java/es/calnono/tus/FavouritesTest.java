/*
 * Covers the favourites section and the rules behind it. One part drives MainActivity against the
 * server: the favourites grid shows live arrivals, and a click opens BusStopActivity for that
 * stop. Another part feeds FavBusStopAdapter hand-built arrivals to check slot filling, the
 * bold-and-red highlighting of soon arrivals, and how a recycled row resets. The last part checks
 * that DataManager keeps favourite positions contiguous.
 */
package es.calnono.tus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import es.calnono.tus.Model.DBManager;
import es.calnono.tus.Model.DataManager;
import es.calnono.tus.Model.FavBusStop;
import es.calnono.tus.Model.NextArrival;
import es.calnono.tus.Utils.GridAdapters.FavBusStopAdapter;
import es.calnono.tus.Views.BusStopActivity;
import es.calnono.tus.Views.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;

/** The favourites section and the rules it rests on: the favourite row and favourite positions. */
public class FavouritesTest extends AppTestBase {

    /**
     * Database line ids; the rows show them by short name, 5 as "1", 2 as "2" and 7 as "3".
     */
    private static final int LINE_1 = 5, LINE_2 = 2, LINE_3 = 7;

    @Test
    public void favouriteStopShowsItsArrivalsAndOpensTheStop() {
        DataManager dm = DataManager.getInstance(app);
        // The last sequence is the next free position, so the favourite goes at the end.
        dm.addFavorite(new FavBusStop(dm.getLastFavoriteSequence(), "Plaza Mayor", 101, "default", LINE_1));

        // visible() lays out the grid so that its first child row exists.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        settle();

        // The info panel stays hidden whenever there is a favourite.
        assertEquals(View.GONE, activity.findViewById(R.id.ll_info).getVisibility());
        GridView grid = activity.findViewById(R.id.gridview);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(1, grid.getAdapter().getCount());
        View row = grid.getChildAt(0);
        assertEquals("101 Plaza Mayor", text(row, R.id.title));
        assertEquals("1", text(row, R.id.tv_fav_line));
        // Lines 1 and 2 serve stop 101 at any hour (night trips), so both have a time from the server
        assertTrue(text(row, R.id.tv_fav_time), isArrivalText(activity, text(row, R.id.tv_fav_time)));
        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_line1).getVisibility());
        // The other line serving stop 101 takes the first slot and is either "2" or "3".
        assertTrue(Arrays.asList("2", "3").contains(text(row, R.id.tv_line1)));
        assertTrue(isArrivalText(activity, text(row, R.id.tv_time1)));

        shadowOf(grid).performItemClick(0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BusStopActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(101, next.getIntExtra("STOP_ID", 0));
    }

    @Test
    public void favouriteRowFillsSlotsAndHighlightsSoonArrivals() throws Exception {
        // No activity starts in this test, so the database behind the rows' line names is created
        // and opened by hand.
        DBManager.getInstance(app).createDataBase();
        DBManager.getInstance(app).openDataBase();
        ArrayList<FavBusStop> stops = new ArrayList<>(Arrays.asList(
                // favourite line 6 min away, four other arrivals: three slots, soonest first
                fav(LINE_1, LINE_1, 6, LINE_2, 9, LINE_3, 0, LINE_2, 4, LINE_3, 30),
                // 5 min is still soon; two other lines
                fav(LINE_2, LINE_2, 5, LINE_1, 12, LINE_3, 1),
                // favourite line without arrival, one other line
                fav(LINE_1, LINE_2, 7),
                // at the stop, nothing else
                fav(LINE_1, LINE_1, 0),
                // later again: the recycled bold time turns normal
                fav(LINE_1, LINE_1, 8)));
        FavBusStopAdapter adapter = new FavBusStopAdapter(app, stops);
        GridView parent = new GridView(app);

        View row = adapter.getView(0, null, parent);
        assertFavTime(row, "6 min", false);
        // The four other arrivals sorted by minutes are 0, 4, 9 and 30. The first three fill the
        // slots, 0 shows "En parada" and 30 is dropped.
        assertSlots(row, "3", "En parada", "2", "4 min", "2", "9 min");
        // 0 minutes counts as soon; 9 minutes does not. Together with 5 (soon) and 6 (not soon)
        // for the favourite line, these values bound the threshold.
        assertTrue(isSoon(row.findViewById(R.id.tv_time1)));
        assertFalse(isSoon(row.findViewById(R.id.tv_time3)));

        // The same row recycled for stops with fewer lines: each unfilled slot is hidden again
        row = adapter.getView(1, row, parent);
        assertEquals("2", text(row, R.id.tv_fav_line));
        // Exactly 5 minutes is still highlighted.
        assertFavTime(row, "5 min", true);
        // The two others sort as line "3" at 1 minute, then line "1" at 12 minutes; the third slot
        // must be INVISIBLE again.
        assertSlots(row, "3", "1 min", "1", "12 min");

        row = adapter.getView(2, row, parent);
        // A favourite line with no arrival shows "No disponible" and is highlighted like a soon
        // arrival.
        assertFavTime(row, "No disponible", true);
        assertSlots(row, "2", "7 min");

        row = adapter.getView(3, row, parent);
        assertFavTime(row, "En parada", true);
        assertSlots(row);

        row = adapter.getView(4, row, parent);
        // Bold and red left over from the previous stop must be cleared for a later time.
        assertFavTime(row, "8 min", false);
    }

    @Test
    public void favouritePositionsStayContiguous() {
        DataManager dm = DataManager.getInstance(app);
        // With no favourites the next position is 0.
        assertEquals(0, (int) dm.getLastFavoriteSequence());
        dm.addFavorite(new FavBusStop(0, "A", 101, "default", LINE_1));
        dm.addFavorite(new FavBusStop(dm.getLastFavoriteSequence(), "B", 102, "default", LINE_1));
        assertEquals(2, (int) dm.getLastFavoriteSequence());

        // Added at the top: the others move down
        dm.addFavorite(new FavBusStop(0, "C", 103, "default", LINE_2));
        // Inserting at position 0 shifts 101 and 102 down to 1 and 2.
        assertPositions(dm, 103, 101, 102);

        // Deleting the middle one moves the later one up
        dm.deleteFavorite(dm.getFavoriteByStopId(101));
        assertFalse(dm.isBusStopFavoriteByStopId(101));
        assertPositions(dm, 103, 102);
        assertEquals(2, (int) dm.getLastFavoriteSequence());

        dm.deleteFavorite(dm.getFavoriteByStopId(103));
        dm.deleteFavorite(dm.getFavoriteByStopId(102));
        assertEquals(0, (int) dm.getLastFavoriteSequence());
    }

    /** A favourite as DataManager.getFavBusStopList builds it: line id, minutes pairs. */
    private static FavBusStop fav(int favLineId, int... lineAndMinutes) {
        ArrayList<NextArrival> arrivals = new ArrayList<>();
        for (int i = 0; i < lineAndMinutes.length; i += 2) {
            arrivals.add(new NextArrival(lineAndMinutes[i], lineAndMinutes[i + 1]));
        }
        return new FavBusStop(0, "Parada", 101, "default", favLineId, arrivals);
    }

    private void assertFavTime(View row, String expected, boolean soon) {
        assertEquals(expected, text(row, R.id.tv_fav_time));
        assertEquals(expected, soon, isSoon(row.findViewById(R.id.tv_fav_time)));
    }

    /** Line name and time of each visible slot, in order; the remaining slots are INVISIBLE. */
    private static void assertSlots(View row, String... lineAndTime) {
        int[][] slots = {{R.id.ll_line1, R.id.tv_line1, R.id.tv_time1},
                {R.id.ll_line2, R.id.tv_line2, R.id.tv_time2}, {R.id.ll_line3, R.id.tv_line3, R.id.tv_time3}};
        for (int i = 0; i < slots.length; i++) {
            if (2 * i < lineAndTime.length) {
                assertEquals(View.VISIBLE, row.findViewById(slots[i][0]).getVisibility());
                assertEquals(lineAndTime[2 * i], text(row, slots[i][1]));
                assertEquals(lineAndTime[2 * i + 1], text(row, slots[i][2]));
            } else {
                assertEquals("slot " + (i + 1), View.INVISIBLE, row.findViewById(slots[i][0]).getVisibility());
            }
        }
    }

    /**
     * Each stop's index must equal its place in the arguments, and the next free position must
     * equal their count.
     */
    private void assertPositions(DataManager dm, int... stopIds) {
        for (int i = 0; i < stopIds.length; i++) {
            assertEquals(i, (int) dm.getFavoriteByStopId(stopIds[i]).getIndex());
        }
        assertEquals(stopIds.length, (int) dm.getLastFavoriteSequence());
    }

    /**
     * Also asserts that bold and red agree, so a row that is only half-highlighted fails.
     */
    private boolean isSoon(TextView time) {
        boolean bold = (time.getTypeface().getStyle() & Typeface.BOLD) != 0;
        boolean red = time.getCurrentTextColor() == app.getColor(R.color.text_color_red);
        assertEquals("bold and red go together", bold, red);
        return red;
    }

    static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    /** "N min" or the next-to-stop text, as the app shows a server arrival. */
    static boolean isArrivalText(android.content.Context c, String text) {
        return text.matches("\\d+ " + c.getString(R.string.minutes)) || text.equals(c.getString(R.string.nexttostop));
    }
}
