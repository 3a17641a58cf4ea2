/*
 * Lists bus stops near a position and opens a stop's screen when one is tapped. The position comes
 * from the host activity when it implements GetPositionInterface, otherwise from the position
 * DataManager holds as current. Each load, at view creation or on swipe, runs GetNearByStopsTask
 * in the background. Its onPostExecute swaps the result into mBusStopList, and reloadList rebuilds
 * the adapter, stops the spinner and shows either the list or the info panel.
 */
package es.calnono.tus.Views.NearBy;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;

import es.calnono.tus.Model.BusStop;
import es.calnono.tus.Model.DataManager;
import es.calnono.tus.R;
import es.calnono.tus.Utils.ListAdapters.BusStopArrayAdapter;
import es.calnono.tus.Views.BusStopActivity;

import java.util.ArrayList;

public class NearByListFragment extends Fragment {

    private ArrayList<BusStop> mBusStopList;

    private ListView mListView;
    private BusStopArrayAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Null means search around the current position; it is set again on each onCreateView from the
     * host activity.
     */
    private LatLng posInMap = null;

    private LinearLayout mInfoLl;

    /**
     * A host activity implements this to make the list search around a fixed point instead of the
     * current position.
     */
    public interface GetPositionInterface {
        LatLng getPosition();
    }
    public NearByListFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_near_by_list, container, false);

        mInfoLl = (LinearLayout) v.findViewById(R.id.ll_info);
        mListView = (ListView)v.findViewById(R.id.list);
        // OnItemClickListener definition
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Indexes mBusStopList, which the task swaps in on the UI thread right before
                // reloadList rebuilds the adapter from that same list.
                BusStop busStop = mBusStopList.get(position);

                Intent i = new Intent(getActivity(), BusStopActivity.class);

                // Only the stop's getTusId value is passed, under the STOP_ID key.
                i.putExtra("STOP_ID", busStop.getTusId());
                startActivity(i);
            }
        });

        mBusStopList = new ArrayList<BusStop>();
        // An empty adapter is shown until the first load finishes and reloadList replaces it.
        mAdapter = new BusStopArrayAdapter(getContext(), mBusStopList);

        mListView.setAdapter(mAdapter);

        posInMap = null;
        // isInstance is false for a host that does not implement the interface, and also for a
        // null activity, and in both cases posInMap stays null.
        if (NearByListFragment.GetPositionInterface.class.isInstance(getActivity())) {
            posInMap =((GetPositionInterface)getActivity()).getPosition();
        }

        mSwipeRefreshLayout=(SwipeRefreshLayout) v.findViewById(R.id.swiperefresh);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new GetNearByStopsTask().execute();
            }
        });

        // The spinner stays on until reloadList runs after the first load.
        mSwipeRefreshLayout.setRefreshing(true);

        new GetNearByStopsTask().execute();


        return v;
    }



    private void reloadList() {
        mAdapter = new BusStopArrayAdapter(getContext(), mBusStopList);

        mListView.setAdapter(mAdapter);

        mSwipeRefreshLayout.setRefreshing(false);

        // An empty result hides the whole swipe layout and shows the info panel in its place; a
        // non-empty one does the reverse.
        if(!mBusStopList.isEmpty()){
            mInfoLl.setVisibility(View.GONE);
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        }else{
            mInfoLl.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Clase para ejecutar en segundo plano la carga de los nuevos puntos en la lista
     */
    private class GetNearByStopsTask extends AsyncTask<Void, Void, Boolean> {
        private ArrayList<BusStop> mLoadedList;

        @Override
        protected Boolean doInBackground(Void... voids) {
            //get near bus stops of the given position, or of currentpos if there is none
            if(posInMap != null){
                // getNearbyBusStop takes a Location, so the LatLng is copied into one; only
                // latitude and longitude are set.
                Location loc = new Location("");
                loc.setLatitude(posInMap.latitude);
                loc.setLongitude(posInMap.longitude);

                mLoadedList = DataManager.getInstance(getContext()).getNearbyBusStop(loc);
            }else{
                // The stored current position is read when the task runs, so a later swipe
                // searches around wherever it then points.
                mLoadedList = DataManager.getInstance(getContext()).getNearbyBusStop(DataManager.getInstance(getContext()).getCurrentPosition());
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The loaded list is taken from the field doInBackground filled, not from the unused
            // boolean result.
            mBusStopList = mLoadedList;
            reloadList();

        }


    }
}
