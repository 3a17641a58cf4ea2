/*
 * Shows the saved favorite stops in a grid and opens BusStopActivity for a tapped one.
 * onCreateView hides both the grid and the info panel and wires the click and refresh listeners.
 * Each onResume then shows the spinner and starts GetFavBusStopTask, which reads
 * DataManager.getFavBusStopList off the UI thread. onPostExecute stores the result in mBusStops
 * and calls reloadList. reloadList rebinds the grid, stops the spinner and shows the info panel
 * when the list is empty and the grid otherwise.
 */
package es.calnono.tus.Views.Favorite;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import es.calnono.tus.Model.DataManager;
import es.calnono.tus.Model.FavBusStop;
import es.calnono.tus.R;
import es.calnono.tus.Utils.GridAdapters.FavBusStopAdapter;
import es.calnono.tus.Views.BusStopActivity;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 */
public class FavoriteFragment extends Fragment {

    /**
     * Replaced as a whole by each load; the grid's click handler indexes it by position.
     */
    private ArrayList<FavBusStop> mBusStops;
    private FavBusStopAdapter mBusAdapter;
    private GridView mGridView;
    private LinearLayout mInfoLl;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    public FavoriteFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume always follows onCreateView, so the refresh layout exists by now; reloading
        // here picks up favorites saved while this screen was hidden.
        mSwipeRefreshLayout.setRefreshing(true);
        new GetFavBusStopTask().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.drawer_bus);
        View rootView = inflater.inflate(R.layout.fragment_favorite, container, false);
        mInfoLl = (LinearLayout) rootView.findViewById(R.id.ll_info);
        mGridView = (GridView) rootView.findViewById(R.id.gridview);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                FavBusStop item = mBusStops.get(position);
                Intent intent = new Intent(getActivity(), BusStopActivity.class);
                // The stop's TUS id is sent under "STOP_ID" for BusStopActivity to look up.
                intent.putExtra("STOP_ID", item.getTusId());
                startActivity(intent);
            }
        });
        mBusStops = new ArrayList<>();
        // Both views stay hidden until the first load decides which one fits, so neither an empty
        // grid nor the empty message flashes first.
        mInfoLl.setVisibility(View.GONE);
        mGridView.setVisibility(View.GONE);

        mSwipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull starts a new task, since an AsyncTask instance can run only once.
                new GetFavBusStopTask().execute();
            }
        });

        return rootView;
    }

    /**
     * Refresh the stop list
     */
    private void reloadList() {
        mBusAdapter = new FavBusStopAdapter(getContext(),mBusStops);
        mGridView.setAdapter(mBusAdapter);
        mSwipeRefreshLayout.setRefreshing(false);

        // An empty list shows the info panel in place of the grid, so the user sees a message
        // instead of a blank area.
        if(mBusStops.isEmpty()){
            mInfoLl.setVisibility(View.VISIBLE);
            mGridView.setVisibility(View.GONE);
        }else{
            mInfoLl.setVisibility(View.GONE);
            mGridView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    private class GetFavBusStopTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Held on the task so the worker thread never writes mBusStops; the swap happens in
         * onPostExecute on the UI thread.
         */
        private ArrayList<FavBusStop> mLoadedList;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Loads a new list off the UI thread; mBusStops and the grid only pick it up in
            // onPostExecute.
            mLoadedList =DataManager.getInstance(getContext()).getFavBusStopList();
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mBusStops = mLoadedList;
            reloadList();
        }
    }
}
