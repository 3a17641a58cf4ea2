/*
 * Form that saves a bus stop as a favorite. onCreate looks up the stop from the "STOP_ID" extra,
 * fills a line spinner from that stop's lines, and fills a position spinner with 0 through the
 * last favorite sequence. Both spinners report to the same onItemSelected, which tells them apart
 * by reference. A line pick updates mFavLineIdIndex; a position pick overwrites mSequence. The
 * Save action builds a FavBusStop from those two values and the alias, passes it to
 * DataManager.addFavorite, and closes the screen.
 */
package es.calnono.tus.Views.Favorite;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import es.calnono.tus.Model.BusLine;
import es.calnono.tus.Model.BusStop;
import es.calnono.tus.Model.DataManager;
import es.calnono.tus.Model.FavBusStop;
import es.calnono.tus.R;

import java.util.ArrayList;

public class AddFavoriteActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener{

    private String mAlias = "";
    /**
     * Starts as the last favorite sequence, which sizes the position list; a position pick later
     * replaces it with the chosen position, and that value is what gets saved.
     */
    private Integer mSequence;
    private Integer mStopId;
    private BusStop mBusStop;
    private EditText mAliasEditText;
    private ArrayList<BusLine> mLineArr;
    private Spinner mLineSpinner;
    /**
     * Index into mLineArr; it starts at 0 to agree with the line spinner's initial selection.
     */
    private Integer mFavLineIdIndex =0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_favorite);


        final ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mStopId = extras.getInt("STOP_ID");
            mBusStop =  DataManager.getInstance( getBaseContext()).getBusStopByStopId(mStopId);
            mActionBar.setTitle(getString(R.string.add_favorite_title));
        }

        TextView stopNameTextView = (TextView)findViewById(R.id.stop_name);
        stopNameTextView.setText(mBusStop.getTitle());

        mSequence = DataManager.getInstance(this).getLastFavoriteSequence();


        mLineArr = DataManager.getInstance(this).getLinesByStopId(mStopId,false);
        mLineSpinner = (Spinner) findViewById(R.id.line_spinner);
        // Spinner click listener
        mLineSpinner.setOnItemSelectedListener(this);

        //Line Array init
        String[] spinnerArray = new String[mLineArr.size()];
        int i=0;
        for (BusLine bl : mLineArr) {
            String text =getString(R.string.line)+" "+bl.getShortName()+ " - "+bl.getLongName();
            spinnerArray[i]= text;
            i++;
        }

        ArrayAdapter<String> lineAdapter = new ArrayAdapter<String>(this,	android.R.layout.simple_spinner_item, spinnerArray);
        lineAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mLineSpinner.setAdapter(lineAdapter);
        mLineSpinner.setSelection(0);

        //Array of Position
        Spinner positionSpinner = (Spinner) findViewById(R.id.position_spinner);
        positionSpinner.setOnItemSelectedListener(this);

        // Length mSequence+1 gives the choices 0 to mSequence inclusive; with mSequence 3 the list
        // is "0", "1", "2", "3".
        String[] spinnerArrayPosition = new String[mSequence+1];
        for (int j=0;j<=mSequence;j++) {
            spinnerArrayPosition[j] =j+"";
        }

        ArrayAdapter<String> positionAdapter = new ArrayAdapter<String>(this,	android.R.layout.simple_spinner_item, spinnerArrayPosition);
        positionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        positionSpinner.setAdapter(positionAdapter);
        positionSpinner.setSelection(0);

        //Alias EditText
        mAliasEditText =(EditText)findViewById(R.id.alias_edit);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_favorite, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save) {
            // Save favorite on DB
            FavBusStop fb = new FavBusStop(mSequence,mAliasEditText.getText().toString().isEmpty()?mBusStop.getTitle():mAliasEditText.getText().toString(),mBusStop.getTusId(),"default",mLineArr.get(mFavLineIdIndex).getLineId());
            DataManager.getInstance(this).addFavorite(fb);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        Spinner spinner = (Spinner) parent;
        // Comparing the reference separates the line spinner from the position spinner, the only
        // two views that register this listener.
        if (spinner==mLineSpinner){
            // On selecting a spinner item
            mFavLineIdIndex=position;
        }else {
            // Here the position chosen in the position spinner becomes the sequence stored with
            // the new favorite.
            mSequence=position;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
