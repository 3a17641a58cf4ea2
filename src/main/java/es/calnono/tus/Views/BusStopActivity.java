/*
 * Shows one stop given by the "STOP_ID" intent extra. The title and the grid of lines through the
 * stop come from DataManager when the screen is created. The arrivals grid is filled once a
 * background task returns and replaces mArrivalList. The single menu item toggles favorite state:
 * removing happens in place, while adding opens AddFavoriteActivity. onResume refreshes the menu
 * so its label matches the stored state after returning.
 */
package es.calnono.tus.Views;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import es.calnono.tus.Model.BusLine;
import es.calnono.tus.Model.BusStop;
import es.calnono.tus.Model.DataManager;
import es.calnono.tus.R;
import es.calnono.tus.Utils.GridAdapters.LinesInStopGridAdapter;
import es.calnono.tus.Utils.GridAdapters.NextArrivalAdapter;
import es.calnono.tus.Views.Favorite.AddFavoriteActivity;

import java.util.ArrayList;

/**
 * Pantalla de una parada (extra "STOP_ID"): próximas llegadas por línea, líneas que pasan por ella
 * y opción de añadirla a favoritos o quitarla.
 */
public class BusStopActivity extends AppCompatActivity {

    private Integer mStopId;
    private ArrayList<BusLine> mArrivalList = new ArrayList<>();
    private GridView mArrivalsGridView;
    private TextView mNoArrivalsTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_stop);

        // A missing extra gives 0; the id must match a stop DataManager knows, since its title is
        // read from the result straight away.
        mStopId = getIntent().getIntExtra("STOP_ID", 0);
        BusStop busStop = DataManager.getInstance(this).getBusStopByStopId(mStopId);
        String title = busStop.getTitle();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(title);

        ((TextView) findViewById(R.id.stop_name)).setText(mStopId + " " + title);

        // Líneas que pasan por la parada (consulta local)
        GridView linesGridView = (GridView) findViewById(R.id.gridview_lines);
        linesGridView.setAdapter(new LinesInStopGridAdapter(this,
                DataManager.getInstance(this).getLinesByStopId(mStopId, false)));

        mArrivalsGridView = (GridView) findViewById(R.id.gridview);
        mNoArrivalsTv = (TextView) findViewById(R.id.tv_no_arrivals);
        // Stays hidden while arrivals load; reloadArrivals decides whether it shows once the task
        // finishes.
        mNoArrivalsTv.setVisibility(View.GONE);

        // Las llegadas vienen del servidor: fuera del hilo principal
        new GetLinesNextArrivalsTask().execute();
    }

    @Override
    protected void onResume() {
        // Invalidating makes onPrepareOptionsMenu ask DataManager again, so the item's label
        // follows the favorite state after AddFavoriteActivity closes.
        super.onResume();
        // Al volver de AddFavoriteActivity el menú debe reflejar si ya es favorita
        invalidateOptionsMenu();
    }

    private void reloadArrivals() {
        // A fresh adapter is built from the current list each time, and the "no arrivals" text
        // shows only when that list is empty.
        mArrivalsGridView.setAdapter(new NextArrivalAdapter(this, mArrivalList));
        mNoArrivalsTv.setVisibility(mArrivalList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bus_stop, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_favorite);
        // The label is worked out again each time the menu is prepared, so it always reflects the
        // stored state rather than a cached flag.
        item.setTitle(isFavorite() ? R.string.action_remove_favorite : R.string.action_add_favorite);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_favorite) {
            if (isFavorite()) {
                // Removal reads the stored favorite by stop id and deletes it at once, then the
                // menu is invalidated so the label switches back to "add".
                DataManager.getInstance(this).deleteFavorite(
                        DataManager.getInstance(this).getFavoriteByStopId(mStopId));
                invalidateOptionsMenu();
            } else {
                // Adding is left to AddFavoriteActivity with the same STOP_ID; the menu label
                // updates through onResume when that screen closes.
                Intent intent = new Intent(this, AddFavoriteActivity.class);
                intent.putExtra("STOP_ID", mStopId);
                startActivity(intent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean isFavorite() {
        // Comparing with Boolean.TRUE means a null answer counts as not favorite instead of
        // failing to unbox.
        return Boolean.TRUE.equals(DataManager.getInstance(this).isBusStopFavoriteByStopId(mStopId));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation just finishes this screen, returning to whatever screen opened it.
        finish();
        return true;
    }

    private class GetLinesNextArrivalsTask extends AsyncTask<Void, Void, ArrayList<BusLine>> {
        @Override
        protected ArrayList<BusLine> doInBackground(Void... voids) {
            return DataManager.getInstance(BusStopActivity.this).getLinesNextArrivalsByStopId(mStopId);
        }

        @Override
        protected void onPostExecute(ArrayList<BusLine> result) {
            // onPostExecute runs on the main thread, so the list swap and grid refresh happen
            // where views may be touched.
            mArrivalList = result;
            reloadArrivals();
        }
    }
}
