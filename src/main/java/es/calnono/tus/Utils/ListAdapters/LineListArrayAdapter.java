/*
 * Fills row_line_list rows from a list of BusLine objects: the short name is painted on the line's
 * color and the long name sits beside it. Rows are inflated only when none can be recycled. Each
 * call resets the text and background, so a recycled row takes the new line's color.
 */
package es.calnono.tus.Utils.ListAdapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.calnono.tus.Model.BusLine;
import es.calnono.tus.R;

import java.util.ArrayList;

/**
 * Fila de línea: nombre corto sobre el color de la línea y nombre largo.
 */
public class LineListArrayAdapter extends ArrayAdapter<BusLine> {

    public LineListArrayAdapter(Context context, ArrayList<BusLine> lines) {
        super(context, 0, lines);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_line_list, parent, false);
        }
        BusLine line = getItem(position);
        // Color.parseColor throws IllegalArgumentException for a string it cannot read, so each
        // line color must be hex digits that make a valid color once '#' is added, e.g. "E30613"
        // becomes "#E30613".
        TextView shortName = (TextView) convertView.findViewById(R.id.tv_line);
        shortName.setText(line.getShortName());
        // El color se guarda sin '#'
        shortName.setBackgroundColor(Color.parseColor("#" + line.getColor()));
        ((TextView) convertView.findViewById(R.id.title)).setText(line.getLongName());
        return convertView;
    }
}
