package es.calnono.tus.Views.Lines;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import es.calnono.tus.Globales;
import es.calnono.tus.Model.TripLine;
import es.calnono.tus.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * La clase LineActivity sólo se encarga de gestionar los dos fragments que contiene,
 * la vista de lista (LineListFragment) y la vista de mapa (LineMapFragment)
 */
public class LineActivity extends AppCompatActivity {
    /**
     * Stays null until the list page's loading task sets it. While it is null, the timetable menu
     * item falls through to the default handling.
     */
    private Integer mHeadStopId;
    private TripLine mTripLine = null;
    private Date mSelectedDate = null;
    private static final String STATE_TRIP_LINE = "TRIP_LINE";

    /**
     * @param savedInstanceState último estado de la actividad
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_line);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        Globales.depurar("LineActivity.onCreate()");

        // recojo los parámetros del intent
        Bundle extras = getIntent().getExtras();

        // compruebo si el intent tiene extras
        if (extras != null) {

            // obtengo el trip line
            if (mTripLine == null) {
                // The trip line arrives through the shared static field, not the intent; a
                // recreated screen takes it back from its saved state. The field is cleared at
                // once so a later screen cannot pick up this line by mistake.
                mTripLine = savedInstanceState != null
                        ? (TripLine) savedInstanceState.getParcelable(STATE_TRIP_LINE) : Globales.extraTripLine;
                Globales.extraTripLine = null;
                Globales.depurar("LineActivity.onCreate(), OBTENGO mTripLine=" + mTripLine);
            }
            Globales.depurar("LineActivity.onCreate(), mTripLine=" + mTripLine);

            // pongo un título dinámico, el nombre de la línea
            actionBar.setTitle(getString(R.string.line) + " " + mTripLine.getShortName());

            // RECOJO LA FECHA SELECCIONADA
            if (extras.getString("DATE") != null) {
                // se pasa un extra con el valor, que se vuelve a convertir a fecha
                String dateString = extras.getString("DATE");
                try {
                    // The DATE extra must use the same pattern the senders use: four-digit year,
                    // two-digit month, two-digit day. If parsing fails, the trace is printed and
                    // mSelectedDate stays null, so the screen behaves as if no date was chosen.
                    mSelectedDate = new SimpleDateFormat("yyyy-MM-dd").parse(dateString);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        // Preparo el fragment que muestra el contenido en forma lista y mapa

        // el ViewPager, forma en que se implementan los fragment, es inicialmente igual para ambos
        ViewPager viewPager = (ViewPager) findViewById(R.id.container);
        // se crea el viewPagerAdapter
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // se añade el fragment que muestra el contenido en forma lista
        adapter.addFragment(new LineListFragment(), getString(R.string.list));
        // se añade el fragment que muestra el contenido en forma mapa
        adapter.addFragment(new LineMapFragment(), getString(R.string.map));
        // y se actualiza el viewPager con este fragment
        viewPager.setAdapter(adapter);

        // objecto tabLayout que representa las secciones de cada fragment, son 2: lista y mapa
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // se actualiza también el adaptador de las secciones
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The static handoff is gone when the screen is recreated, so the line is kept here
        outState.putParcelable(STATE_TRIP_LINE, mTripLine);
    }

    /**
     * ACCESORES A LAS PROPIEDADES Y MÉTODOS DE ESTA CLASE
     */

    public TripLine getTripLine() {
        Globales.depurar("LineActivity.getTripLine() - mTripLine=" + mTripLine);
        return mTripLine;
    }

    /**
     * This is null when no DATE extra was passed or it failed to parse. Both fragments use null to
     * choose between the stop screen and the timetable screen.
     */
    public Date getSelectedDate() { return mSelectedDate; }


    /**
     *
     * Clase de tipo adapter que se encarga de gestionar el cambio de fragment de tipo lista y mapa.
     * Devuelve un fragment para cada una de las páginas que representa el ViewPager.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * addFragment keeps these two lists in step, so index n in both refers to the same page.
         * Pages appear in insertion order: list first, then map.
         */
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        /**
         *
         * @param fm gestor de fragments de esta clase
         */
        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * @param position posición de la página
         * @return fragment correspondiente para esta página
         */
        @Override
        public Fragment getItem(int position) {
            // The ViewPager only asks for positions from 0 to getCount() - 1.
            return mFragmentList.get(position);
        }

        /**
         *
         * @return número de posiciones o tamaño de mFragmentList
         */
        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         *
         * @param fragment     fragment a añadir
         * @param title        título de cada fragment
         */
        public void addFragment(Fragment fragment, String title) {
            // fragment, por ejemplo: LineListFragment, para mostrar el contenido en forma lista,
            // y LineMapFragment, para mostrar el contenido en forma mapa
            mFragmentList.add(fragment);
            // título, por ejemplo: Lista o Mapa
            mFragmentTitleList.add(title);
        }

        /**
         * @param position  posición de página
         * @return título de la página
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_line, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_timetable) {
            // Before the stop list has loaded, the head stop id is null and the click is passed on
            // to super.
            if (getHeadStopId() != null) {
                Intent intent = new Intent(LineActivity.this, LineTimeTableActivity.class);
                // The trip line must be put in the static field before starting the screen.
                // LineTimeTableActivity reads it and clears it in onCreate.
                Globales.extraTripLine = mTripLine;
                // The head stop id is the first stop of the list loaded by LineListFragment.
                intent.putExtra("STOP_ID", getHeadStopId());
                if (mSelectedDate != null) {
                    // paso la fecha como un string con formato específico
                    intent.putExtra("DATE", new SimpleDateFormat("yyyy-MM-dd").format(mSelectedDate));
                }
                // IS_HEADER is a string. The timetable compares it ignoring case and changes its
                // heading only for "FALSE".
                intent.putExtra("IS_HEADER", "TRUE");
                startActivity(intent);

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    public Integer getHeadStopId() {return mHeadStopId;}
    public void setHeadStopId(Integer headStopId) {mHeadStopId = headStopId;}

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation only finishes this screen and returns to whatever launched it; no parent
        // stack is built.
        finish();
        return true;
    }
}
