/*
 * Shows the trips of one bus line, optionally for a chosen date, and opens the line screen when a
 * trip is tapped. onCreate reads the line id and an optional date from the intent extras, sets the
 * title and info text, wires the list and pull-to-refresh, then starts a background load. Each
 * load, at start or on swipe, runs GetTripsForLineTask, whose result replaces mLineList before
 * reloadList rebuilds the adapter and stops the spinner. The chosen date is passed on to the next
 * screen in the same yyyy-MM-dd form.
 */
package es.calnono.tus.Views.Lines;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import es.calnono.tus.Globales;
import es.calnono.tus.Model.BusLine;
import es.calnono.tus.Model.DataManager;
import es.calnono.tus.Model.TripLine;
import es.calnono.tus.R;
import es.calnono.tus.Utils.ListAdapters.TripLineArrayAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TripLineActivity extends AppCompatActivity {

    private ListView mListView;
    private TripLineArrayAdapter mAdapter;
    /**
     * Stays null when no DATE extra is given or it fails to parse; it is then passed as null to
     * getTripsForLine and the plain warning text is shown.
     */
    private Date mSelectedDate = null;
    private ArrayList<TripLine> mLineList;

    private BusLine mBusLine;
    /**
     * Boxed; stays null when the activity starts without extras, and the task then passes null to
     * getTripsForLine.
     */
    private Integer mLineId;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_line);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle b = getIntent().getExtras();

        if(b != null){
            mLineId = b.getInt("LINE_ID");

            mBusLine = DataManager.getInstance(this).getBusLineByLineId(mLineId);

            actionBar.setTitle(getString(R.string.line) + " " + mBusLine.getShortName());
            if(b.getString("DATE") != null){
                String date = b.getString("DATE");
                try {
                    // Date-only pattern; a malformed string is only logged and leaves
                    // mSelectedDate null, so the screen falls back to the undated text and load.
                    mSelectedDate = new SimpleDateFormat("yyyy-MM-dd").parse(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        TextView tv = (TextView) findViewById(R.id.info_tv);
        String txt = getString(R.string.warning_tripline_msg);
        if(mSelectedDate != null){
            // The same date is shown back in day/month/year order inside the calendar message.
            txt = getString(R.string.warning_tripline_calendar_msg, new SimpleDateFormat("dd/MM/yyyy").format(mSelectedDate));
        }
        tv.setText(txt);

        mListView = (ListView) findViewById(R.id.list);
        // OnItemClickListener definition
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Reads mLineList, which the task replaces on the UI thread together with the
                // adapter, so position always indexes the list the current adapter was built from.
                TripLine tripLine = mLineList.get(position);
                tripLine.depurar("TripLineActivity.setOnItemClickListener ");

                Intent i = new Intent(TripLineActivity.this, LineActivity.class);
                // The trip is handed over twice, through the shared Globales field and as the
                // TRIP_LINE extra.
                Globales.extraTripLine=tripLine;
                i.putExtra("TRIP_LINE", tripLine);
                if(mSelectedDate != null){
                    // Re-formats with the pattern used to parse the incoming DATE, so the next
                    // screen receives the date in the same form this one did.
                    i.putExtra("DATE", new SimpleDateFormat("yyyy-MM-dd").format(mSelectedDate));
                }
                startActivity(i);
            }
        });

        mSwipeRefreshLayout=(SwipeRefreshLayout)findViewById(R.id.swiperefresh);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each swipe starts its own task; if several overlap, each replaces the list when
                // it finishes, so the last to finish is what stays shown.
                new GetTripsForLineTask().execute();
            }
        });

        // The empty list is set before the task starts, so the task's result always replaces it.
        mLineList = new ArrayList<TripLine>();
        reloadList();

        // The spinner is shown after the empty list, which stops it, and until the load ends.
        mSwipeRefreshLayout.setRefreshing(true);

        new GetTripsForLineTask().execute();
    }

    /**
     * Builds a new adapter rather than updating the old one, because the task replaces the list
     * object itself. It also stops the refresh spinner, so each load ends here.
     */
    private void reloadList(){


        mAdapter = new TripLineArrayAdapter(TripLineActivity.this, mLineList);
        mListView.setAdapter(mAdapter);

        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Loads the trips off the UI thread. mLineList is only replaced in onPostExecute, right before
     * reloadList shows it.
     */
    private class GetTripsForLineTask extends AsyncTask<Void, Void, Boolean> {
        private ArrayList<TripLine> mLoadedList;

        @Override
        protected Boolean doInBackground(Void... voids) {
            //get trips for line
            mLoadedList = DataManager.getInstance(TripLineActivity.this).getTripsForLine(mLineId, mSelectedDate);
            // The flag is always true and onPostExecute does not read it.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mLineList = mLoadedList;
            reloadList();
        }
    }
}
