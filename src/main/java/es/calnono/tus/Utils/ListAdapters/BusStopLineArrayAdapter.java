/*
 * Fills row_bus_stop_line rows from a list of BusStop objects with the stop id and title only,
 * without distance. A row is inflated only when there is none to recycle, and both fields are
 * reset on every call so recycled rows carry no old text.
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
 * Fila de parada de un trayecto: número de parada y nombre.
 */
public class BusStopLineArrayAdapter extends ArrayAdapter<BusStop> {

    public BusStopLineArrayAdapter(Context context, ArrayList<BusStop> stops) {
        // Resource id 0 is passed because getView inflates its own layout.
        super(context, 0, stops);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_bus_stop_line, parent, false);
        }
        BusStop stop = getItem(position);
        ((TextView) convertView.findViewById(R.id.tv_stop_id)).setText(String.valueOf(stop.getTusId()));
        ((TextView) convertView.findViewById(R.id.title)).setText(stop.getTitle());
        return convertView;
    }
}
