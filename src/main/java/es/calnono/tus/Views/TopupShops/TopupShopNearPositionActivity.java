/*
 * Hosts a list of shops near a point passed in the launching intent, and hands that point to the
 * list fragment through GetPositionInterface.
 */
package es.calnono.tus.Views.TopupShops;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;

import es.calnono.tus.R;

/**
 * @description: Activity that contains a fragment showing a list of the Top Up Shops near the position received as parameter
 **/
public class TopupShopNearPositionActivity extends AppCompatActivity implements TopupShopListFragment.GetPositionInterface {

    private LatLng pos = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The coordinates come from the "lat" and "long" extras, and pos is set before
        // setContentView so it is ready for any fragment created while the layout inflates.
        Bundle b = getIntent().getExtras();
        double  lat = b.getDouble("lat");
        double  lon = b.getDouble("long");
        pos = new LatLng(lat, lon);
        setContentView(R.layout.activity_topupshop_near_position);

        String title = getResources().getString(R.string.title_shops_near_point);
        getSupportActionBar().setTitle(title);

    }

    @Override
    public LatLng getPosition() {
        return pos;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation just finishes this activity.
        finish();
        return true;
    }
}
