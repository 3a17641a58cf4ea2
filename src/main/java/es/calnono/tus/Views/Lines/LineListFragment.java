package es.calnono.tus.Views.Lines;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import es.calnono.tus.Globales;
import es.calnono.tus.Model.BusStop;
import es.calnono.tus.Model.DataManager;
import es.calnono.tus.Model.TripLine;
import es.calnono.tus.R;
import es.calnono.tus.Utils.ListAdapters.BusStopLineArrayAdapter;
import es.calnono.tus.Views.BusStopActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * This is the list page of LineActivity. It casts its host to LineActivity to read the trip line
 * and the date, so it only works attached to that activity.
 */
public class LineListFragment extends Fragment {
    private BusStopLineArrayAdapter mAdapter;
    private ArrayList<BusStop> mBusStopList;
    private ListView mListView;
    private Date mSelectedDate;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TripLine mTripLine;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflamos el fragment_line_list
        View view = inflater.inflate(R.layout.fragment_line_list, container, false);

        // obtenemos el listView por identificador
        mListView = (ListView) view.findViewById(R.id.list);

        // añadimos un listener para manejar el clic sobre un elemento del listView
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // obtenemos la parada clicada por posición en la lista
                BusStop busStop = mBusStopList.get(i);

                Intent intent;
                // With a selected date, a click opens the timetable for that stop. Without one, it
                // opens the stop detail screen.
                if (mSelectedDate != null) {
                    // creamos un Intent para abrir la LineTimeTableActivity
                    intent = new Intent(getActivity(), LineTimeTableActivity.class);
                    // paso la fecha como un string con formato específico
                    intent.putExtra("DATE", new SimpleDateFormat("yyyy-MM-dd").format(mSelectedDate));
                    Globales.extraTripLine = mTripLine;
                    intent.putExtra("STOP_ID", busStop.getTusId());
                    // Position 0 is the first stop of the line. It is flagged as header so the
                    // timetable keeps its head-stop heading.
                    if (i != 0) {
                        intent.putExtra("IS_HEADER", "FALSE");
                    } else {
                        intent.putExtra("IS_HEADER", "TRUE");
                    }
                } else {
                    // creamos un Intent para abrir la BusStopActivity
                    intent = new Intent(getActivity(), BusStopActivity.class);
                    // añadimos al intent el id de la parada clicada para poder obtenerla
                    // desde la BusStopActivity
                    Globales.extraTripLine = mTripLine;
                    intent.putExtra("STOP_ID", busStop.getTusId());
                }
                // llamada al Activity con el nuevo intent
                startActivity(intent);
            }
        });

        // The cast throws ClassCastException if the host is not a LineActivity.
        mTripLine = ((LineActivity) getActivity()).getTripLine();

        // recojo la fecha seleccionada
        mSelectedDate = ((LineActivity) getActivity()).getSelectedDate();

        // creamos el array con las paradas de la línea pasada
        mBusStopList = new ArrayList<BusStop>();

        // Pull to refresh reruns the same load, which also updates the activity's head stop id
        // again.
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new GetBusStopsForTripLineTask().execute();
            }
        });

        //Pongo el rectángulo que hace de espera
        mSwipeRefreshLayout.setRefreshing(true);

        // Tarea que obtiene la información de las paradas por línea desde la BBDD
        new GetBusStopsForTripLineTask().execute();

        // creamos un BusStopLineArrayAdapter con la lista de paradas
        mAdapter = new BusStopLineArrayAdapter(getContext(), mBusStopList);

        // ListView implementa el Adapter para describir cómo se construyen las vistas
        mListView.setAdapter(mAdapter);

        // devolvemos la vista modificada en un principio
        return view;
    }

    /**
     * A new adapter is built instead of notifying the old one. The task replaces mBusStopList with
     * a new list object, and the old adapter still holds the original list.
     */
    private void reloadList() {
        // reiniciamos el adaptador creando uno nuevo con la ArrayList
        mAdapter = new BusStopLineArrayAdapter(getContext(), mBusStopList);
        // le pasamos el contenido al ListView
        mListView.setAdapter(mAdapter);
        // eliminamos el rectángulo de espera
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * doInBackground runs off the main thread. Only onPostExecute touches views.
     */
    private class GetBusStopsForTripLineTask extends AsyncTask<Void, Void, Boolean> {
        // Taken on the main thread when the task is made; the fragment may be detached later
        private final LineActivity mLineActivity = (LineActivity) getActivity();

        /**
         * @param voids valores nulos, no es necesario pasarle nada
         * @return siempre true
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            // Stops are loaded for both the trip line and the selected date, which may be null.
            // The first element, if any, becomes the activity's head stop id.
            Globales.depurar("LineListFragment.GetBusStopsForTripLineTask");
            // obtenemos el ArrayList con las paradas de la línea
            mBusStopList = DataManager.getInstance(mLineActivity).getBusStopsForTripLine(mTripLine, mSelectedDate);
            // obtengo para pasarlo al menú la id de la parada cabecera, sólo en este caso
            if (!mBusStopList.isEmpty()) {
                mLineActivity.setHeadStopId(mBusStopList.get(0).getTusId());
            }
            return true;
        }

        /**
         * @param aBoolean puede ser true o false, pero no lo utilizo
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // reinicia la lista, si el fragment sigue en su actividad
            if (getActivity() != null) reloadList();
        }
    }
}
