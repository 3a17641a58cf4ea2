package es.calnono.tus.Utils.GridAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import es.calnono.tus.R;

import java.util.ArrayList;

/**
 * Adapter for a list of hour strings, each shown as given. It keeps the caller's list itself, not
 * a copy.
 */
public class HoursAdapter extends BaseAdapter {

    private final Context mContext;
    private ArrayList<String> mHourList;

    public HoursAdapter(Context context, ArrayList<String> hourList) {
        this.mContext = context;
        this.mHourList = hourList;
    }


    @Override
    public int getCount() {
        return mHourList.size();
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

        if (convertView == null) {
            // inflate the layout
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_hour, parent, false);

            // well set up the ViewHolder
            holder = new ViewHolder();
            // The hour text goes into the view with id tv_line in row_hour.
            holder.hour = (TextView) convertView.findViewById(R.id.tv_line);

            // store the holder with the view
            convertView.setTag(holder);
        } else {
            // we've just avoided calling findViewById() on resource every time just use the viewHolder
            holder = (ViewHolder) convertView.getTag();
        }

        // ViewHolder pattern prevents using findViewById() on resource over and over
        String hour = mHourList.get(position);
        holder.hour.setText(hour);
        return convertView;
    }

    static class ViewHolder {
        public TextView hour;
    }
}
