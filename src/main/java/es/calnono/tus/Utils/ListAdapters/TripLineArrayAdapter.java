/*
 * Fills row_trip_line rows from a list of TripLine objects, putting the text returned by
 * getNombreParadasInicioFin into the title view. A row is inflated only when none can be recycled,
 * and its text is reset on each call.
 */
package es.calnono.tus.Utils.ListAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.calnono.tus.Model.TripLine;
import es.calnono.tus.R;

import java.util.ArrayList;

/**
 * Fila de trayecto: paradas de inicio y fin.
 */
public class TripLineArrayAdapter extends ArrayAdapter<TripLine> {

    public TripLineArrayAdapter(Context context, ArrayList<TripLine> trips) {
        // Resource id 0 is passed because getView inflates row_trip_line itself.
        super(context, 0, trips);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_trip_line, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.title)).setText(getItem(position).getNombreParadasInicioFin());
        return convertView;
    }
}
