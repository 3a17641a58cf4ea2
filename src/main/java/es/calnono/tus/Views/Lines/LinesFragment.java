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

import es.calnono.tus.Model.BusLine;
import es.calnono.tus.Model.DataManager;
import es.calnono.tus.R;
import es.calnono.tus.Utils.ListAdapters.LineListArrayAdapter;

import java.util.ArrayList;

/**
 * Clase fragmento de tipo lista que muestra las líneas del día.
 */
public class LinesFragment extends Fragment {
    private LineListArrayAdapter mAdapter;
    private ArrayList<BusLine> mLineList;
    private ListView mListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Crea la vista del fragment con la lista de líneas
     *
     * @param inflater           para obtener la vista del fragment
     * @param container          vista padre del fragment
     * @param savedInstanceState estado guardado previo
     * @return View.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_lines, container, false);

        // obtenemos el listView por identificador
        mListView = (ListView) parentView.findViewById(R.id.list);

        // añadimos un listener para manejar el clic sobre un elemento del listView
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The line is passed as a LINE_ID extra in the intent, unlike trip lines, which go
            // through Globales.
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // obtenemos la línea clicada por posición en la lista
                BusLine busLine = mLineList.get(i);

                // creamos un Intent para abrir la TripLineActivity
                Intent intent = new Intent(getActivity(), TripLineActivity.class);
                // añadimos al intent el id de la línea clicada para poder obtenerla
                // desde la TripLineActivity
                intent.putExtra("LINE_ID", busLine.getLineId());
                // llamada al Activity con el nuevo intent
                startActivity(intent);
            }
        });

        // Pull to refresh reruns the full query for today's lines.
        mSwipeRefreshLayout = (SwipeRefreshLayout) parentView.findViewById(R.id.swiperefresh);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new GetAllLinesTask().execute();
            }
        });

        // iniciamos el array con las líneas
        mLineList = new ArrayList<BusLine>();
        // cargamos la lista
        reloadList();

        //Pongo el rectángulo que hace de espera, después de la lista vacía, que lo quita
        mSwipeRefreshLayout.setRefreshing(true);

        // Tarea que obtiene la información de las líneas desde la BBDD
        new GetAllLinesTask().execute();

        return parentView;
    }

    /**
     * A new adapter is built each time because the task replaces mLineList with a new list object.
     */
    private void reloadList() {

        // Any exception here is ignored. The refresh indicator is only stopped when both steps
        // before it succeed.
        try {
            // reiniciamos el adaptador creando uno nuevo con la ArrayList
            mAdapter = new LineListArrayAdapter(getActivity(), mLineList);
            // le pasamos el contenido al ListView
            mListView.setAdapter(mAdapter);
            mSwipeRefreshLayout.setRefreshing(false);
        } catch (Exception e) {
        }

    }

    /**
     * AsyncTask que obtiene las líneas del día sin bloquear el hilo principal.
     */
    private class GetAllLinesTask extends AsyncTask<Void, Void, Boolean> {
        // The lines are swapped into mLineList on the UI thread, together with the adapter
        private ArrayList<BusLine> mLoadedList;

        /**
         * @param raw valores nulos, no es necesario pasarle nada
         * @return siempre true
         */
        @Override
        protected Boolean doInBackground(Void... raw) {
            // Only today's lines are fetched, and the list is rebuilt from DataManager on every
            // refresh.
            mLoadedList = DataManager.getInstance(getActivity()).getTodayLines();
            return true;
        }

        /**
         * @param goodResponse puede ser true o false, pero no lo utilizo
         */
        @Override
        protected void onPostExecute(Boolean goodResponse) {
            // cargo la lista
            mLineList = mLoadedList;
            reloadList();
        }
    }

}
