/*
 * Shows one row per BusLine at a stop: the line's long name as title, its display name and colour
 * from DataManager, and its next two arrival times. getView inflates row_arrivals_stop only when
 * no recycled row is given, caches the four labels in a ViewHolder tagged on the row, and rebinds
 * every label on each call. A waiting time of 0 shows the next-to-stop string, and any other value
 * shows that number of minutes. Times of five minutes or less are bold and red, and longer ones
 * use normal weight in the usual text colour.
 */
package es.calnono.tus.Utils.GridAdapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import es.calnono.tus.Model.BusLine;
import es.calnono.tus.Model.DataManager;
import es.calnono.tus.Model.NextArrival;
import es.calnono.tus.R;

import java.util.ArrayList;

public class NextArrivalAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Kept by reference, and getCount and getView read this same list, so changes the caller makes
     * to it appear on later calls.
     */
    private ArrayList<BusLine> mBusLines;

    public NextArrivalAdapter(Context context, ArrayList<BusLine> busLines) {
        this.mContext = context;
        this.mBusLines = busLines;
    }


    @Override
    public int getCount() {
        return mBusLines.size();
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

        // A convertView passed back here must be a row this adapter inflated, since the else
        // branch casts its tag to ViewHolder.
        if (convertView == null) {
            // inflate the layout
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_arrivals_stop, parent, false);

            // well set up the ViewHolder
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.line = (TextView) convertView.findViewById(R.id.tv_line);
            holder.arrival1Time = (TextView) convertView.findViewById(R.id.tv_time1);
            holder.arrival2Time = (TextView) convertView.findViewById(R.id.tv_time2);


            // store the holder with the view
            convertView.setTag(holder);
        } else {
            // we've just avoided calling findViewById() on resource every time just use the viewHolder
            holder = (ViewHolder) convertView.getTag();
        }

        // ViewHolder pattern prevents using findViewById() on resource over and over
        BusLine busLine = mBusLines.get(position);
        holder.title.setText(busLine.getLongName());
        holder.title.setSelected(true); // Mark the textview as selected
        // The line label uses DataManager's name for the line id rather than a field of the
        // BusLine, while the title above uses the long name.
        holder.line.setText(DataManager.getInstance(mContext).getLineNameByLineId(busLine.getLineId()));
        holder.line.setBackgroundColor(DataManager.getInstance(mContext).getLineColor(busLine.getLineId()));
        ArrayList<NextArrival> busLineNextArrivals = busLine.getNextArrivals();
        // Only the first two entries of the arrivals list are shown. With one entry the first time
        // is filled and the second hidden, and with none both are hidden.
        if(busLineNextArrivals.size() > 0) {
            holder.arrival1Time.setVisibility(View.VISIBLE);
            if(busLineNextArrivals.get(0).getWaitingTime() == 0) {
                holder.arrival1Time.setText(mContext.getString(R.string.nexttostop));
            }
            else {
                holder.arrival1Time.setText(busLineNextArrivals.get(0).getWaitingTime() + " " + mContext.getString(R.string.minutes));
            }
            // Style is reset in both branches because a recycled row keeps its last typeface and
            // colour. For example, 6 gives normal weight and the regular colour, while 0 to 5 give
            // bold red.
            if(busLineNextArrivals.get(0).getWaitingTime() > 5) {
                holder.arrival1Time.setTypeface(Typeface.create(holder.arrival1Time.getTypeface(), Typeface.NORMAL));
                holder.arrival1Time.setTextColor(mContext.getResources().getColor(R.color.text_color));
            }
            else {
                holder.arrival1Time.setTypeface(holder.arrival1Time.getTypeface(), Typeface.BOLD);
                holder.arrival1Time.setTextColor(mContext.getResources().getColor(R.color.text_color_red));
            }
            if (busLineNextArrivals.size() > 1){
                holder.arrival2Time.setVisibility(View.VISIBLE);
                if(busLineNextArrivals.get(1).getWaitingTime() == 0) {
                    holder.arrival2Time.setText(mContext.getString(R.string.nexttostop));
                }
                else {
                    holder.arrival2Time.setText(busLineNextArrivals.get(1).getWaitingTime() + " " + mContext.getString(R.string.minutes));
                }
                if(busLineNextArrivals.get(1).getWaitingTime() > 5) {
                    holder.arrival2Time.setTypeface(Typeface.create(holder.arrival2Time.getTypeface(), Typeface.NORMAL));
                    holder.arrival2Time.setTextColor(mContext.getResources().getColor(R.color.text_color));
                }
                else {
                    holder.arrival2Time.setTypeface(holder.arrival2Time.getTypeface(), Typeface.BOLD);
                    holder.arrival2Time.setTextColor(mContext.getResources().getColor(R.color.text_color_red));
                }
            }
            else {
                // Setting INVISIBLE hides any time left over from an earlier line shown in this
                // recycled row, while keeping the label's space in the layout.
                holder.arrival2Time.setVisibility(View.INVISIBLE);
            }
        }
        else {
            holder.arrival1Time.setVisibility(View.INVISIBLE);
            holder.arrival2Time.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    static class ViewHolder {
        public TextView title;
        public TextView line;
        public TextView arrival1Time;
        public TextView arrival2Time;
    }
}
