/*
 * Shows top up shops as a swipe-to-refresh list, loading them in a background task whenever the
 * fragment resumes, the user swipes down or the totem filter changes. If the hosting activity
 * implements GetPositionInterface, the shops are sorted by distance to the point it returns;
 * otherwise the single-argument DataManager query is used. Tapping a row opens that shop through
 * ShopsManager.
 */
package es.calnono.tus.Views.TopupShops;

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

import es.calnono.tus.Globales;
import es.calnono.tus.Model.DataManager;
import es.calnono.tus.Model.ShopsManager;
import es.calnono.tus.Model.TopupShop;
import es.calnono.tus.R;
import es.calnono.tus.Utils.ListAdapters.TopupShopArrayAdapter;

import java.util.ArrayList;

/**
 * @description: Fragment that shows a list with the Top Up Shops
 **/
public class TopupShopListFragment extends Fragment {

    private TopupShopArrayAdapter mAdapter;
    private ListView mListView;
    private LinearLayout mInfoLl;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ArrayList<TopupShop> mShopList;
    /**
     * Read by the background task at query time, so a change takes effect on the next load.
     */
    public boolean mostrarSoloTipoTotem = false;

    /**
     * Null unless the host activity implements GetPositionInterface; it is read again on every
     * onCreateView.
     */
    private LatLng posInMap = null;

    /**
     * Specifies the position to use to sort the top up shops by distance to it
     */
    public interface GetPositionInterface {
        LatLng getPosition();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_topup_shop_list, container, false);

        mInfoLl = (LinearLayout) rootView.findViewById(R.id.ll_info);

        mListView = (ListView) rootView.findViewById(R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mShopList, which matches the adapter's rows because
                // onPostExecute replaces the list and then builds a new adapter from it.
                TopupShop shopToShow = mShopList.get(position);
                ShopsManager.launchGeoUrlShop(getContext(), shopToShow);
            }
        });

        // Cleared first so that a recreated view does not keep the position from an earlier host.
        posInMap = null;

        // TODO los fragmentos de mapa hijos deberían implementar la interfaz GetPositionInterface y no la actividad,
        // ya que si se cambia la forma de implementar TopUpShops puede fallar.
        if (GetPositionInterface.class.isInstance(getActivity())) {
            posInMap = ((GetPositionInterface) getActivity()).getPosition();
        }

        mSwipeRefreshLayout = rootView.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new GetAllTopUpShops().execute();
            }
        });

        // Starts empty; the first load replaces this list instead of filling it.
        mShopList = new ArrayList<>();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The spinner is turned on here by hand; reloadList turns it off when the task finishes.
        mSwipeRefreshLayout.setRefreshing(true);
        new GetAllTopUpShops().execute();
    }

    public void setMostrarSoloTipoTotem(boolean valor) {
        Globales.depurar("TopupShopListFragment.setMostrarSoloTipoTotem " + valor);
        // An unchanged value returns early, so clicking the radio button that is already selected
        // does not reload.
        if (valor == mostrarSoloTipoTotem) return;
        mostrarSoloTipoTotem = valor;
        mSwipeRefreshLayout.setRefreshing(true);
        new GetAllTopUpShops().execute();

    }

    /**
     * A new adapter is built on every load instead of updating the old one, and the info layout is
     * hidden so the list shows.
     */
    private void reloadList() {
        mAdapter = new TopupShopArrayAdapter(getContext(), mShopList);
        mListView.setAdapter(mAdapter);
        mSwipeRefreshLayout.setRefreshing(false);
        mInfoLl.setVisibility(View.GONE);
        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
    }

    private class GetAllTopUpShops extends AsyncTask<Void, Void, Boolean> {
        // Swapped into mShopList on the UI thread, so a click reads the list the adapter shows
        private ArrayList<TopupShop> mLoadedList;

        @Override
        protected Boolean doInBackground(Void... params) {

            // With a host position, the shops are sorted by distance to that point; the Location
            // has an empty provider name and only carries the coordinates.
            if (posInMap != null) {
                Location location = new Location("");
                location.setLatitude(posInMap.latitude);
                location.setLongitude(posInMap.longitude);
                mLoadedList =  DataManager.getInstance(getActivity()).getAllTopUpShopOrderByDistance(location, mostrarSoloTipoTotem);
            }
            else mLoadedList = DataManager.getInstance(getActivity()).getAllTopUpShopOrderByDistance(mostrarSoloTipoTotem);

            // Always returns true, and onPostExecute does not look at the result.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mShopList = mLoadedList;
            reloadList();
        }
    }

}
