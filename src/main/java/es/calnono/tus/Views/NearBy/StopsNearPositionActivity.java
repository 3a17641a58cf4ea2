/*
 * Hosts the near-by stop list for a fixed point: onCreate turns the lat and long extras into pos,
 * and getPosition hands that point to the list fragment, which then searches around it instead of
 * the current position.
 */
package es.calnono.tus.Views.NearBy;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;

import es.calnono.tus.Globales;
import es.calnono.tus.R;

public class StopsNearPositionActivity extends AppCompatActivity implements
        NearByListFragment.GetPositionInterface {

    private LatLng pos = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getIntent().getExtras();
        // getDouble returns 0.0 for a missing key, so an absent extra gives that coordinate rather
        // than an error.
        double lat = b.getDouble("lat");
        double lng = b.getDouble("long");
        pos = new LatLng(lat, lng);

        // pos is built before the layout is set, so it is already in place when a fragment created
        // from that layout calls getPosition.
        setContentView(R.layout.activity_stops_near_position);

        Globales.depurar("StopsNearPositionActivity - pos=" + pos);

        String title = getResources().getString(R.string.title_stops_near_point);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(title);
    }

    @Override
    public LatLng getPosition() {
        return pos;
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
