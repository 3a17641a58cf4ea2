/*
 * Starts MainActivity with Robolectric, waits for the start-up work with the base class's
 * settle(), and then checks what that work left behind: both bundled SQLite databases exist and
 * return rows, and a shop update date is stored in the shared preferences. It then checks the
 * first screen, which must be the favourites section with its info panel and a six-item options
 * menu. Last, it prints the visible texts and menu titles and draws the decor view into a PNG. The
 * NATIVE graphics mode makes decor.draw paint real pixels into that bitmap.
 */
package es.calnono.tus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.calnono.tus.Model.DataManager;
import es.calnono.tus.Model.SharedPrefManager;
import es.calnono.tus.Views.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, and the README's start command: launches MainActivity as a new user would, lets the
 * start-up work finish, prints what the screen shows and writes target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest extends AppTestBase {

    @Test
    public void startShowsFavouritesAndEverySection() throws Exception {
        // visible() attaches the window, so the decor view is measured and laid out and has the
        // width and height the capture needs.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        settle();

        // Both bundled databases were installed and answer queries
        assertTrue(app.getDatabasePath("tus.sqlite").exists());
        assertTrue(app.getDatabasePath("shops.sqlite").exists());
        // The data is read through the DataManager singleton, so these queries use the databases
        // that the activity's start-up installed.
        assertFalse(DataManager.getInstance(app).getTodayLines().isEmpty());
        // The shop query takes a location and sorts by distance from it; an empty list would mean
        // the shops database holds no rows.
        assertFalse(DataManager.getInstance(app).getAllTopUpShopOrderByDistance(location(CENTER_LAT, CENTER_LNG), false).isEmpty());
        // The start-up updates ran against the open-data server
        assertTrue(SharedPrefManager.getInstance(app).getShopDateNextUpdate() != null);

        // Favourites first: a new user sees the info panel
        String title = String.valueOf(activity.getActionBar().getTitle());
        assertEquals(activity.getString(R.string.drawer_bus), title);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_info).getVisibility());

        // A fresh RoboMenu is filled by the activity's own onCreateOptionsMenu, because
        // Robolectric does not hand the activity's real menu to the test.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(6, menu.size());

        View decor = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        // Only visible views count, so text inside gone or invisible panels is left out of the
        // printed screen.
        collectTexts(decor, texts);
        System.out.println("Título: " + title);
        System.out.println("Pantalla:" + texts);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menú: " + menu.getItem(i).getTitle());
        }
        // ARGB_8888 keeps full colour and alpha; the bitmap has the decor view's size, which is
        // non-zero only because the view was laid out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The relative path resolves against the test's working directory, and FileOutputStream
        // throws if the target folder does not exist.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Captura: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first in child order and appends each non-empty TextView text on its
     * own indented line; a view that is not VISIBLE is skipped together with all its children.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
