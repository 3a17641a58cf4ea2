/*
 * Shows a calendar limited to the service period that DataManager reports, and opens
 * CalendarLinesActivity for the day the user picks. onCreateView reads the first and last dates
 * and writes them into the info text. It then bounds the CalendarView to them, selects today and
 * registers a listener. The listener sends the picked day as a yyyy-MM-dd "DATE" extra. On API 21
 * and below the listener first compares the view's current date with mSelectedDate, so that
 * repeated calls for the same selection open nothing.
 */
package es.calnono.tus.Views.Calendar;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.TextView;

import es.calnono.tus.Model.DataManager;
import es.calnono.tus.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Fragment for show the Calendar View and capture the date
 */

public class CalendarFragment extends Fragment {

    /**
     * Kept as a field so the listener can read getDate() from it on the older-API path.
     */
    private CalendarView mCalendarView;
    private Date mFirstPeriodDate;
    private Date mLastPeriodDate;
    /**
     * Milliseconds of the last selection already handled; only read and written on the API 21 and
     * below path.
     */
    private Long mSelectedDate;

    public static CalendarFragment newInstance(String param1, String param2) {
        CalendarFragment fragment = new CalendarFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.drawer_timetable);
        View rootView = inflater.inflate(R.layout.fragment_calendar, container, false);

        Date today = new Date();
        mFirstPeriodDate = DataManager.getInstance(getActivity()).getFirstDate();
        mLastPeriodDate = DataManager.getInstance(getActivity()).getLastDate();
        // This pattern is only for the visible info text; the extra sent onward uses yyyy-MM-dd
        // instead.
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy");

        String infoString = getString(R.string.warning_calendar_dates_msg,df.format(mFirstPeriodDate),df.format(mLastPeriodDate));
        TextView infoTv =(TextView)rootView.findViewById(R.id.info);
        infoTv.setText(infoString);

        mCalendarView = (CalendarView) rootView.findViewById(R.id.simpleCalendarView);

        // The min and max bounds keep every selectable day inside the period DataManager covers.
        mCalendarView.setMinDate(mFirstPeriodDate.getTime());
        mCalendarView.setMaxDate(mLastPeriodDate.getTime());
        mCalendarView.setDate(today.getTime(),true,true);
        //Tracks the selected date to ignore duplicate onSelectedDayChange calls on older Android versions
        mSelectedDate = mCalendarView.getDate();
        // perform setOnDateChangeListener event on CalendarView
        mCalendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {

            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month,
                                            int dayOfMonth) {

                // Greater than 21 means API 22 and up; only API 21 and below get the duplicate
                // check.
                if(Build.VERSION.SDK_INT > 21) {
                    // The listener's month is zero-based, as GregorianCalendar expects, so month 2
                    // passes straight through and formats as MM "03".
                    Calendar cal = new GregorianCalendar(year, month, dayOfMonth);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

                    Intent intent = new Intent(getActivity(), CalendarLinesActivity.class);
                    // The "DATE" key and the yyyy-MM-dd pattern must match what
                    // CalendarLinesActivity parses.
                    intent.putExtra("DATE", sdf.format(cal.getTime()));
                    startActivity(intent);
                }else{
                    // If the view's time equals the stored one, this call repeats a selection
                    // already handled and is ignored; otherwise the new time is stored before the
                    // activity starts.
                    if(mCalendarView.getDate() != mSelectedDate) {
                        mSelectedDate = mCalendarView.getDate();
                        Calendar cal = new GregorianCalendar(year, month, dayOfMonth);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

                        Intent intent = new Intent(getActivity(), CalendarLinesActivity.class);
                        intent.putExtra("DATE", sdf.format(cal.getTime()));
                        startActivity(intent);
                    }
                }
            }
        });

        return rootView;
    }
}
