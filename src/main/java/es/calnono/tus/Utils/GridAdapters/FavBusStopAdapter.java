/*
 * Binds a list of favourite stops to rows, one row per FavBusStop in the list given to the
 * constructor. getView inflates row_fav_bus_stop only when no recycled row is passed in. It caches
 * the row's child views in a ViewHolder kept as the row's tag, then refills every field from the
 * stop at that position. Each row shows the stop's id and alias, the favourite line with its
 * waiting time, and up to three other upcoming arrivals, with each line's name and colour looked
 * up through DataManager. Waiting times of five minutes or less are drawn bold in red, and longer
 * ones in the normal text colour.
 */
package es.calnono.tus.Utils.GridAdapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.calnono.tus.Model.DataManager;
import es.calnono.tus.Model.FavBusStop;
import es.calnono.tus.Model.NextArrival;
import es.calnono.tus.R;

import java.util.ArrayList;

public class FavBusStopAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Kept by reference, not copied, so changes the caller makes to this list are what later
     * getCount and getView calls see. getView reads it by position, so it must still hold an entry
     * for every index the view asks for.
     */
    private ArrayList<FavBusStop> mBusStops;

    public FavBusStopAdapter(Context context, ArrayList<FavBusStop> busStops) {
        this.mContext = context;
        this.mBusStops = busStops;
    }


    @Override
    public int getCount() {
        return mBusStops.size();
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

        // A non-null convertView is a row this adapter inflated earlier and tagged with its
        // ViewHolder, and the cast in the else branch depends on that.
        if (convertView == null) {
            // inflate the layout
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_fav_bus_stop, parent, false);

            // well set up the ViewHolder
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.favLine = (TextView) convertView.findViewById(R.id.tv_fav_line);
            holder.favTime = (TextView) convertView.findViewById(R.id.tv_fav_time);
            holder.line1Ll = (LinearLayout) convertView.findViewById(R.id.ll_line1);
            holder.line1Line = (TextView) convertView.findViewById(R.id.tv_line1);
            holder.line1Time = (TextView) convertView.findViewById(R.id.tv_time1);
            holder.line2Ll = (LinearLayout) convertView.findViewById(R.id.ll_line2);
            holder.line2Line = (TextView) convertView.findViewById(R.id.tv_line2);
            holder.line2Time = (TextView) convertView.findViewById(R.id.tv_time2);
            holder.line3Ll = (LinearLayout) convertView.findViewById(R.id.ll_line3);
            holder.line3Line = (TextView) convertView.findViewById(R.id.tv_line3);
            holder.line3Time = (TextView) convertView.findViewById(R.id.tv_time3);

            // store the holder with the view
            convertView.setTag(holder);
        } else {
            // we've just avoided calling findViewById() on resource every time just use the viewHolder
            holder = (ViewHolder) convertView.getTag();
        }

        // ViewHolder pattern prevents using findViewById() on resource over and over
        FavBusStop stop = mBusStops.get(position);
        // The title is the stop's TUS id, a space, then its alias, so id 42 with alias Home reads
        // "42 Home".
        holder.title.setText(stop.getTusId() + " " + stop.getAlias());
        holder.title.setSelected(true); // Mark the textview as selected
        holder.favLine.setText(DataManager.getInstance(mContext).getLineNameByLineId(stop.getFavLineId()));
        holder.favLine.setBackgroundColor(DataManager.getInstance(mContext).getLineColor(stop.getFavLineId()));

        int favTime = stop.getFavNextArrival();
        // A favourite time of 0 shows the next-to-stop string and -1 shows the not-available
        // string. Any other value n shows n, a space and the minutes string, so 7 becomes "7"
        // followed by that string.
        if(favTime == 0) {
            holder.favTime.setText(mContext.getString(R.string.nexttostop));
        }
        else if(favTime == -1) {
            holder.favTime.setText(mContext.getString(R.string.not_available));
        }
        else {
            holder.favTime.setText(favTime + " " + mContext.getString(R.string.minutes));
        }
        // Style is set in both branches because a recycled row keeps the typeface and colour it
        // last showed. The test is on the raw value, so 0 and -1, as well as 1 to 5, get bold red,
        // while 6 and above get normal weight in the regular text colour.
        if(favTime > 5) {
            // Typeface.create with NORMAL derives a non-bold face from the current one, undoing a
            // BOLD set when this row last showed a short wait.
            holder.favTime.setTypeface(Typeface.create(holder.favTime.getTypeface(), Typeface.NORMAL));
            holder.favTime.setTextColor(mContext.getResources().getColor(R.color.text_color));
        }
        else {
            holder.favTime.setTypeface(holder.favTime.getTypeface(), Typeface.BOLD);
            holder.favTime.setTextColor(mContext.getResources().getColor(R.color.text_color_red));
        }

        // Set Line1 Line2 Line3
        ArrayList<NextArrival> noFavNextArrivals = stop.getNoFavNextArrivals();
        // The three extra slots take the first three entries of the non-favourite arrivals, and
        // each nested size check guards the next index, so entries past the third are not shown.
        // For example, with two entries slots 1 and 2 are filled and slot 3 is hidden.
        if(noFavNextArrivals.size() > 0) {
            holder.line1Ll.setVisibility(View.VISIBLE);
            holder.line1Line.setText(DataManager.getInstance(mContext).getLineNameByLineId(noFavNextArrivals.get(0).getLineId()));
            holder.line1Line.setBackgroundColor(DataManager.getInstance(mContext).getLineColor(noFavNextArrivals.get(0).getLineId()));
            // Unlike the favourite time, these slots special-case only 0, and every other waiting
            // time is shown as a number of minutes.
            if (noFavNextArrivals.get(0).getWaitingTime() == 0) {
                holder.line1Time.setText(mContext.getString(R.string.nexttostop));
            } else {
                holder.line1Time.setText(noFavNextArrivals.get(0).getWaitingTime() + " " + mContext.getString(R.string.minutes));
            }
            // Restyled in both branches for the same recycled-row reason as the favourite time: 6
            // or more is normal weight, anything lower is bold red.
            if (noFavNextArrivals.get(0).getWaitingTime() > 5) {
                holder.line1Time.setTypeface(Typeface.create(holder.line1Time.getTypeface(), Typeface.NORMAL));
                holder.line1Time.setTextColor(mContext.getResources().getColor(R.color.text_color));
            } else {
                holder.line1Time.setTypeface(holder.line1Time.getTypeface(), Typeface.BOLD);
                holder.line1Time.setTextColor(mContext.getResources().getColor(R.color.text_color_red));
            }
            if (noFavNextArrivals.size() > 1) {
                holder.line2Ll.setVisibility(View.VISIBLE);
                holder.line2Line.setText(DataManager.getInstance(mContext).getLineNameByLineId(noFavNextArrivals.get(1).getLineId()));
                holder.line2Line.setBackgroundColor(DataManager.getInstance(mContext).getLineColor(noFavNextArrivals.get(1).getLineId()));
                if (noFavNextArrivals.get(1).getWaitingTime() == 0) {
                    holder.line2Time.setText(mContext.getString(R.string.nexttostop));
                } else {
                    holder.line2Time.setText(noFavNextArrivals.get(1).getWaitingTime() + " " + mContext.getString(R.string.minutes));
                }
                if (noFavNextArrivals.get(1).getWaitingTime() > 5) {
                    holder.line2Time.setTypeface(Typeface.create(holder.line2Time.getTypeface(), Typeface.NORMAL));
                    holder.line2Time.setTextColor(mContext.getResources().getColor(R.color.text_color));
                } else {
                    holder.line2Time.setTypeface(holder.line2Time.getTypeface(), Typeface.BOLD);
                    holder.line2Time.setTextColor(mContext.getResources().getColor(R.color.text_color_red));
                }
                if (noFavNextArrivals.size() > 2) {
                    holder.line3Ll.setVisibility(View.VISIBLE);
                    holder.line3Line.setText(DataManager.getInstance(mContext).getLineNameByLineId(noFavNextArrivals.get(2).getLineId()));
                    holder.line3Line.setBackgroundColor(DataManager.getInstance(mContext).getLineColor(noFavNextArrivals.get(2).getLineId()));
                    if (noFavNextArrivals.get(2).getWaitingTime() == 0) {
                        holder.line3Time.setText(mContext.getString(R.string.nexttostop));
                    } else {
                        holder.line3Time.setText(noFavNextArrivals.get(2).getWaitingTime() + " " + mContext.getString(R.string.minutes));
                    }
                    if (noFavNextArrivals.get(2).getWaitingTime() > 5) {
                        holder.line3Time.setTypeface(Typeface.create(holder.line3Time.getTypeface(), Typeface.NORMAL));
                        holder.line3Time.setTextColor(mContext.getResources().getColor(R.color.text_color));
                    } else {
                        holder.line3Time.setTypeface(holder.line3Time.getTypeface(), Typeface.BOLD);
                        holder.line3Time.setTextColor(mContext.getResources().getColor(R.color.text_color_red));
                    }
                } else {
                    // Empty slots are set INVISIBLE rather than left alone because a recycled row
                    // may still show values from a stop with more arrivals. INVISIBLE keeps the
                    // space those slots occupy in the layout.
                    holder.line3Ll.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.line2Ll.setVisibility(View.INVISIBLE);
                holder.line3Ll.setVisibility(View.INVISIBLE);
            }
        }
        else {
            // With no other arrivals all three slots are hidden, leaving only the title and the
            // favourite line with its time.
            holder.line1Ll.setVisibility(View.INVISIBLE);
            holder.line2Ll.setVisibility(View.INVISIBLE);
            holder.line3Ll.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Holds the row's child views, looked up once at inflation so that rebinding a recycled row
     * needs no findViewById calls. Each lineN group pairs a container, whose visibility is
     * toggled, with that slot's line and time labels.
     */
    static class ViewHolder {
        public TextView title;
        public TextView favLine;
        public TextView favTime;
        public LinearLayout line1Ll;
        public TextView line1Line;
        public TextView line1Time;
        public LinearLayout line2Ll;
        public TextView line2Line;
        public TextView line2Time;
        public LinearLayout line3Ll;
        public TextView line3Line;
        public TextView line3Time;
    }
}
