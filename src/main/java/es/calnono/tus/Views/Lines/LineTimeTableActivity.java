package es.calnono.tus.Views.Lines;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.GridView;
import android.widget.TextView;

import es.calnono.tus.Globales;
import es.calnono.tus.Model.DataManager;
import es.calnono.tus.Model.TripLine;
import es.calnono.tus.R;
import es.calnono.tus.Utils.GridAdapters.HoursAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Actividad que muestra en una cuadrícula las horas de salida de una línea desde una parada
 */
public class LineTimeTableActivity extends AppCompatActivity {
    private GridView mGridView;
    /**
     * This is the stop whose departures are listed, taken from STOP_ID.
     */
    private Integer mHeadStopId;
    private ArrayList<String> mHourList;
    private HoursAdapter mHoursAdapter;
    private TripLine mTripLine = null;
    private Date mSelectedDate = null;
    private static final String STATE_TRIP_LINE = "TRIP_LINE";

    /**
     * @param savedInstanceState último estado de la actividad
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_line_time_table);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // recojo los extras del intent
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // obtengo el trip line
            if (mTripLine == null) {
                // The trip line is taken from the static handoff and cleared so it is used only
                // once; a recreated screen takes it back from its saved state.
                mTripLine = savedInstanceState != null
                        ? (TripLine) savedInstanceState.getParcelable(STATE_TRIP_LINE) : Globales.extraTripLine;
                mTripLine.depurar("LineTimeTableActivity");
                Globales.extraTripLine = null;
            }
            // pongo un título dinámico, el nombre de la línea
            actionBar.setTitle(getString(R.string.line) + " " + mTripLine.getShortName());

            // getInt returns 0 when STOP_ID is absent.
            mHeadStopId = extras.getInt("STOP_ID");

            // RECOJO LA FECHA SELECCIONADA
            if (extras.getString("DATE") != null) {
                // se pasa un extra con el valor, que se vuelve a convertir a fecha
                String dateString = extras.getString("DATE");
                try {
                    mSelectedDate = new SimpleDateFormat("yyyy-MM-dd").parse(dateString);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // IS_HEADER must be present whenever extras exist. Any value other than "FALSE", in
            // any case, keeps the default heading.
            if (extras.getString("IS_HEADER").equalsIgnoreCase("FALSE")) {
                TextView textView = (TextView) findViewById(R.id.header_text);
                textView.setText(getText(R.string.activity_timetable_title2));
            }
        }

        mGridView = (GridView) findViewById(R.id.gridview);

        mHourList = new ArrayList<String>();

        new GetDepartureHoursTask().execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The static handoff is gone when the screen is recreated, so the line is kept here
        outState.putParcelable(STATE_TRIP_LINE, mTripLine);
    }

    /**
     * A new adapter is built because the task replaces mHourList with a new list object.
     */
    private void reloadList() {
        // iniciamos el adaptador con la lista obtenida anteriormente
        mHoursAdapter = new HoursAdapter(this, mHourList);
        // le pasamos el contenido al gridView
        mGridView.setAdapter(mHoursAdapter);
    }

    /**
     * Departures are queried by stop, trip line and selected date. A null date is passed on
     * unchanged.
     */
    private class GetDepartureHoursTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * @param voids valores nulos, no es necesario pasarle nada
         * @return siempre true
         */
        @Override
        protected Boolean doInBackground(Void... voids) {

            // para ver la informacion del trip
            mTripLine.depurar("LineTimeTableActivity");

            // obtengo las horas de salida de la línea desde la parada indicada
            mHourList = DataManager.getInstance(LineTimeTableActivity.this)
                    .getHourHeadStopDeparturesByTripLine(mHeadStopId, mTripLine, mSelectedDate);

            return true;
        }

        /**
         * @param aBoolean puede ser true o false, pero no lo utilizo
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // reinicia la lista
            reloadList();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
