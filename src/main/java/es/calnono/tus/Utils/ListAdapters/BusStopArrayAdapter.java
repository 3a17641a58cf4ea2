/*
 * Fills row_bus_stop rows from a list of BusStop objects, showing the title, the numeric stop id
 * and the distance followed by " m". A row is inflated only when there is none to recycle, and
 * every field is set again on each call so a recycled row shows no leftover values.
 */
package es.calnono.tus.Utils.ListAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.calnono.tus.Model.BusStop;
import es.calnono.tus.R;

import java.util.ArrayList;

/**
 * Fila de parada cercana: nombre, número de parada y distancia en metros.
 */
public class BusStopArrayAdapter extends ArrayAdapter<BusStop> {

    public BusStopArrayAdapter(Context context, ArrayList<BusStop> stops) {
        // Resource id 0 is passed because getView inflates its own layout, so the base adapter's
        // default view is never used.
        super(context, 0, stops);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_bus_stop, parent, false);
        }
        BusStop stop = getItem(position);
        ((TextView) convertView.findViewById(R.id.title)).setText(stop.getTitle());
        ((TextView) convertView.findViewById(R.id.tv_stop_id)).setText(String.valueOf(stop.getTusId()));
        ((TextView) convertView.findViewById(R.id.tv_distance)).setText(stop.getDistance() + " m");
        return convertView;
    }
}
