/*
 * Lists the bus lines that run on the date passed as the "DATE" extra, and opens TripLineActivity
 * for a tapped line. onCreate parses the date and sets the title and info text. It then wires the
 * list click and pull-to-refresh, binds an empty list and starts GetAllLinesTask. The task calls
 * DataManager.getAllLinesForDate off the UI thread and hands the result to reloadList in
 * onPostExecute. mLineList is shared by the task's result and the click handler, so a tapped
 * position indexes the list being shown.
 */
package es.calnono.tus.Views.Calendar;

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

import es.calnono.tus.Model.BusLine;
import es.calnono.tus.Model.DataManager;
import es.calnono.tus.R;
import es.calnono.tus.Utils.ListAdapters.LineListArrayAdapter;
import es.calnono.tus.Views.Lines.TripLineActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CalendarLinesActivity extends AppCompatActivity {

    /**
     * Replaced as a whole after each load rather than changed in place; reloadList wraps it in a
     * fresh adapter.
     */
    private ArrayList<BusLine> mLineList;
    private LineListArrayAdapter mAdapter;
    private ListView mListView;
    /**
     * Stays null when no extras arrive or the text fails to parse; the info text then falls back
     * to the generic message.
     */
    private Date mSelectedDate;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_lines);
        Bundle extras = getIntent().getExtras();
        String dateString = "";

        if (extras != null) {
            dateString = extras.getString("DATE");
            try {
                // The pattern matches the yyyy-MM-dd string that CalendarFragment puts into
                // "DATE".
                mSelectedDate = new SimpleDateFormat("yyyy-MM-dd").parse(dateString);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        String title = df.format(mSelectedDate);

        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setTitle(title);

        TextView infoTv = (TextView)findViewById(R.id.info_tv);
        String infoText = getString(R.string.warning_tripline_msg);
        // With a date, the message shows it as dd/MM/yyyy; without one, warning_tripline_msg is
        // kept.
        infoText = mSelectedDate!= null ? getString(R.string.warning_line_calendar_msg,df.format(mSelectedDate)) : infoText;
        infoTv.setText(infoText);


        mListView = (ListView)findViewById(R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                     int position, long id) {
                // The position indexes mLineList, which is the same list the current adapter was
                // built from, so rows and items line up.
                BusLine item = mLineList.get(position);
                Intent intent = new Intent(CalendarLinesActivity.this, TripLineActivity.class);
                intent.putExtra("LINE_ID", item.getLineId());
                // The date goes back to yyyy-MM-dd text so TripLineActivity receives it in the
                // same form, together with LINE_ID.
                intent.putExtra("DATE",new SimpleDateFormat("yyyy-MM-dd").format(mSelectedDate));
                startActivity(intent);
            }
        });

        // Swipe to refresh functionality view
        mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A new task is created for each pull, since an AsyncTask instance can run only
                // once.
                new GetAllLinesTask().execute();
            }
        });
        // The empty list is shown at once, and the task's result replaces it when onPostExecute
        // calls reloadList. The spinner is shown after the empty list, which stops it.
        mLineList = new ArrayList<>();
        reloadList();
        mSwipeRefreshLayout.setRefreshing(true);
        new GetAllLinesTask().execute();

    }

    /**
     * Builds a fresh adapter over the current mLineList and stops the refresh spinner; it is used
     * both for the initial empty list and after each load.
     */
    private void reloadList() {
        try {
            mAdapter = new LineListArrayAdapter(CalendarLinesActivity.this, mLineList);
            mListView.setAdapter(mAdapter);
            mSwipeRefreshLayout.setRefreshing(false);
        } catch (Exception err)
        {
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    //Task to get the list of all lines for the selected date
    private class GetAllLinesTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Holds the result on the task so the worker thread never writes mLineList; the swap
         * happens on the UI thread.
         */
        private ArrayList<BusLine> mLoadedList;

        @Override
        protected Boolean doInBackground(Void... params) {

            // Runs off the UI thread and loads a new list, which onPostExecute swaps into
            // mLineList and shows via reloadList on the UI thread.
            mLoadedList =  DataManager.getInstance(CalendarLinesActivity.this).getAllLinesForDate(mSelectedDate);
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mLineList = mLoadedList;
            reloadList();
        }
    }

}
