/*
 * Supplies one grid cell per BusLine in the list given to the constructor, each showing the line's
 * short name on the background colour DataManager returns for that line id. getView inflates
 * row_line_in_stop only when no recycled cell is passed in, and keeps the cell's single TextView
 * in a ViewHolder set as its tag.
 */
package es.calnono.tus.Utils.GridAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import es.calnono.tus.Model.BusLine;
import es.calnono.tus.Model.DataManager;
import es.calnono.tus.R;

import java.util.ArrayList;

public class LinesInStopGridAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Stored by reference, so later changes to the caller's list are what getCount and getView
     * read.
     */
    private ArrayList<BusLine> mLineList;

    public LinesInStopGridAdapter(Context context, ArrayList<BusLine> lineList) {
        this.mContext = context;
        this.mLineList = lineList;
    }


    @Override
    public int getCount() {
        return mLineList.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // A recycled cell must come from this adapter, because the else branch casts its tag to
        // ViewHolder.
        if (convertView == null) {
            // inflate the layout
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_line_in_stop, parent, false);

            // well set up the ViewHolder
            holder = new ViewHolder();
            holder.line = (TextView) convertView.findViewById(R.id.tv_line);

            // store the holder with the view
            convertView.setTag(holder);
        } else {
            // we've just avoided calling findViewById() on resource every time just use the viewHolder
            holder = (ViewHolder) convertView.getTag();
        }

        // ViewHolder pattern prevents using findViewById() on resource over and over
        BusLine line = mLineList.get(position);
        holder.line.setText(line.getShortName());
        // Both the text and the background are set on every bind, so a recycled cell never keeps
        // the previous line's name or colour.
        holder.line.setBackgroundColor(DataManager.getInstance(mContext).getLineColor(line.getLineId()));
        return convertView;
    }

    static class ViewHolder {
        public TextView line;
    }
}
