/*
 * Acts as a single entry point that screens call for transit data. It passes requests to DBManager
 * for timetable data, DBAuxManager for favourite stops, DBShopManager for top-up shops and
 * HttpController for live arrival estimates. It holds the last known device location and the
 * latest list of live estimates, and it merges server estimates with local line records into
 * BusLine objects. It also turns a list of lines into a short display text.
 */
package es.calnono.tus.Model;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;

import es.calnono.tus.HTTPClient.HttpController;
import es.calnono.tus.HTTPClient.HttpGTFSController;
import es.calnono.tus.HTTPClient.I_GTFSControllerObserver;
import es.calnono.tus.HTTPClient.I_HttpControllerObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class DataManager implements I_HttpControllerObserver {
    private static DataManager mInstance = null;
    private ArrayList<LineEstimation> mEstimationList;
    /**
     * The context of the first getInstance call. Every database manager reached through this class
     * is built from it.
     */
    private Context mContext = null;
    /**
     * Set by callers. It serves as the fallback centre when a shop search is given no location.
     */
    private Location mCurrentLocation = null;

    static public DataManager getInstance(Context context)
    {
    if (mInstance == null)
    {
        mInstance = new DataManager(context);
    }

        return mInstance;
    }

    private DataManager(Context context)
    {
        mContext = context;
    }

    public Location getCurrentPosition()
    {
        return mCurrentLocation;
    }

    public void setCurrentPosition(Location position)
    {
        mCurrentLocation = position;
    }

    /**
     * Prefixes the line's stored colour with '#' before parsing. An unparsable value makes
     * Color.parseColor throw IllegalArgumentException, and the line must exist in the timetable
     * database.
     */
    public Integer getLineColor (Integer lineId)
    {
        BusLine line = DBManager.getInstance(mContext).getLineByLineId(lineId);
        return Color.parseColor("#" + line.getColor());
    }

    public String getLineNameByLineId(Integer lineId)
    {
        BusLine line = DBManager.getInstance(mContext).getLineByLineId(lineId);
        return line.getShortName();
    }

    /**
     * Sends one live-arrival request per favourite stop and flattens the arrivals of every line at
     * that stop into one list. Each favourite is rebuilt as a new FavBusStop carrying those
     * arrivals, and the stored favourites are left as they were.
     */
    public ArrayList<FavBusStop> getFavBusStopList()
    {
        ArrayList<FavBusStop> result = new ArrayList<>();
        ArrayList<FavBusStop> favList = DBAuxManager.getInstance(mContext).getAllFavorites();
        if (!favList.isEmpty()) {
            //Obtenemos el tiempo que falta por paradas favoritas
            for (FavBusStop fav : favList)
            {
                ArrayList<NextArrival> arrivals = new ArrayList<>();
                ArrayList<BusLine> busLines = getLinesNextArrivalsByStopId(fav.getTusId());
                for (BusLine busLine : busLines)
                {
                    ArrayList<NextArrival> busLineNextArrivals = busLine.getNextArrivals();
                    for (NextArrival nextArrival : busLineNextArrivals)
                    {
                        arrivals.add(nextArrival);
                    }
                }

                FavBusStop favBus = new FavBusStop(fav.getIndex(), fav.getAlias(), fav.getTusId(), fav.getIconName(), fav.getFavLineId(), arrivals);
                result.add(favBus);
            }
        }
        return result;
    }

    /**
     * Hands the stored GTFS timestamp to the downloader. Any exception raised while starting it is
     * printed and swallowed here.
     */
    public void getGTFSFile(I_GTFSControllerObserver observer)
    {
        try {
            HttpGTFSController httpGTFSController = new HttpGTFSController();
            httpGTFSController.start(mContext, SharedPrefManager.getInstance(mContext).getGTFSTimeStamp(), observer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins live estimates with local line records. Each returned BusLine holds its upcoming
     * arrivals, with the remaining time divided by 60 using integer division, so 150 becomes 2. If
     * an exception occurs, it is printed and the lines gathered so far are returned, possibly
     * unsorted.
     */
    public ArrayList<BusLine> getLinesNextArrivalsByStopId(Integer stopId)
    {
        ArrayList<BusLine> result = new ArrayList<>();
        //get info from server
        try {
            HttpController httpController = new HttpController();
            // mEstimationList is written both by this return value and by httpHandler, so
            // whichever assignment happens last is the list that gets used.
            mEstimationList = httpController.start(stopId, this);

            //build result from info from server and local data
            if (mEstimationList !=null) {
                for (LineEstimation est : mEstimationList) {
                    BusLine busLine = DBManager.getInstance(mContext).getLineByLineId(est.getLine());
                    // A line that the local timetable does not hold is skipped, so the others stay
                    if (busLine == null) continue;
                    ArrayList<NextArrival> nextArrivals = new ArrayList<>();
                    for (Estimation estimation : est.getEstimations()) {
                        nextArrivals.add(new NextArrival(busLine.getLineId(), estimation.getRemainingTime() / 60));
                        // Called for each estimation, so the line's long name ends up as the
                        // destination of its last estimate.
                        busLine.setLongName(estimation.getDestination());
                    }
                    busLine.setNextArrivals(nextArrivals);
                    result.add(busLine);
                }
            }
            // Relies on BusLine's natural ordering.
            Collections.sort(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void httpHandler(Boolean result, ArrayList<LineEstimation> lineEstimation) {
        if (result)
        {
            mEstimationList = lineEstimation;
        }
        else
        {
            mEstimationList = new ArrayList<>();
        }
    }

    public ArrayList<BusStop> getNearbyBusStop(Location center)
    {
        ArrayList<BusStop> result = new ArrayList<>();
        if (center != null) {
            // Limited to the 10 closest stops. A null centre yields an empty list with no database
            // access.
            result = DBManager.getInstance(mContext).getNearbyStops(10, center);
        }
        return result;
    }

    public ArrayList<BusStop> getNearBusStopFilteredByNameOrId(Location currentPosition, String nameOrId)
    {
        return DBManager.getInstance(mContext).getNearbyStopsFilteredByNameOrId(10, currentPosition, nameOrId);
    }

    /**
     * Runs one extra line lookup per stop to fill its info text. Only lines that have trips are
     * counted.
     */
    public ArrayList<BusStop> getNearbyBusStopWithInfo(Location center)
    {
        ArrayList<BusStop> result = new ArrayList<>();
        if (center != null) {
            ArrayList<BusStop> busStops = DBManager.getInstance(mContext).getNearbyStops(10, center);
            for(BusStop stop:busStops)
            {
                //Seteamos valor al info
                String info = getTextFromLineArr(getLinesByStopId(stop.getTusId(),true));
                stop.setInfo(info);
                result.add(stop);
            }
        }
        return result;
    }

    /**
     * Builds "Linea X" for one line and "Lineas A, B, C" for several, and returns an empty string
     * for an empty list. Trace for [A, B, C]: the first pass gives "Lineas A, ", the second (idx 2
     * < 3) gives "Lineas A, B, ", and the third (idx 3 is not below 3) appends "C" with no comma.
     */
    public String getTextFromLineArr(ArrayList<BusLine> lines) {
        String info = "";
        Integer idx = 1;
        for (BusLine line : lines) {
            if (!info.isEmpty() && idx < lines.size()) {
                info = info + line.getShortName() + ", ";
            }
            else
            {
                if (!info.isEmpty() )
                {
                    info = info + line.getShortName();
                }
                else if (lines.size() > 1 && info.isEmpty())
                {
                    info = "Lineas " + line.getShortName() + ", ";
                }
                else if (lines.size() == 1 && info.isEmpty())
                {
                    info = "Linea " + line.getShortName();
                }
            }
            idx ++;
        }
        return info;
    }

    public ArrayList<BusLine> getAllLinesForDate(Date date)
    {
        return DBManager.getInstance(mContext).getAllLinesForDate(date);
    }

    public ArrayList<BusLine> getTodayLines()
    {
        return DBManager.getInstance(mContext).getTodayLines();
    }

    public ArrayList<TripLine> getTripsForLine(Integer line, Date date) {
        ArrayList<TripLine> tripLines = DBManager.getInstance(mContext).getTripsForLine(line, date);
        // Trips are ordered by the text of getNombreParadasInicioFin.
        Collections.sort(tripLines, new Comparator<TripLine>() {
            @Override
            public int compare(TripLine tripLine, TripLine t1) {
                return tripLine.getNombreParadasInicioFin().compareTo(t1.getNombreParadasInicioFin());
            }
        });

        return tripLines;
    }

    public ArrayList<BusStop> getBusStopsForTripLine(TripLine triplineSelected, Date date) {
        return DBManager.getInstance(mContext).getBusStopsForTripLine(triplineSelected, date);
    }

    public String getBusStopInfo(Integer tusId) {
        return getTextFromLineArr(getLinesByStopId(tusId, true));
    }

    public ArrayList<BusLine> getLinesByStopId(Integer tusId, Boolean withTrips) {
        return DBManager.getInstance(mContext).getLinesByStopId(tusId, withTrips);
    }

    public BusStop getBusStopByStopId(Integer tusId) {
        return DBManager.getInstance(mContext).getBusStopByStopId(tusId);
    }

    public Boolean isBusStopFavoriteByStopId(Integer tusId) {
        return DBAuxManager.getInstance(mContext).isFavBusStopByStopId(tusId);
    }

    public void deleteFavorite(FavBusStop fav) {
        DBAuxManager.getInstance(mContext).deleteFavorite(fav);
    }

    public FavBusStop getFavoriteByStopId(Integer tusId) {
        return DBAuxManager.getInstance(mContext).getFavBusStopByStopId(tusId);
    }

    /**
     * Returns one more than the highest stored sequence number, which is the next free value for a
     * new favourite.
     */
    public Integer getLastFavoriteSequence() {
        return DBAuxManager.getInstance(mContext).getFavLastSequenceNumber()+1;
    }

    public void addFavorite(FavBusStop fav) {
        DBAuxManager.getInstance(mContext).addFavorite(fav);
    }

    public ArrayList<TopupShop> getAllTopUpShopOrderByDistance() {
        return getAllTopUpShopOrderByDistance(null, false);
    }

    public ArrayList<TopupShop> getAllTopUpShopOrderByDistance(boolean filterType){
        return getAllTopUpShopOrderByDistance(null, filterType);
    }

    /**
     * Returns up to 20 shops. When center is null the stored current position is used, and when
     * both are null the result is an empty list.
     */
    public ArrayList<TopupShop> getAllTopUpShopOrderByDistance(Location center, boolean filterType) {
        ArrayList<TopupShop> result = new ArrayList<>();
        if (center != null) {
            result = DBShopManager.getInstance(mContext).getNearByShops(20, center, filterType);
        }
        else if (getCurrentPosition() != null){
            result = DBShopManager.getInstance(mContext).getNearByShops(20, getCurrentPosition(), filterType);
        }
        return result;
    }

    public BusLine getBusLineByLineId(Integer lineId)
    {
        return DBManager.getInstance(mContext).getBusLineByLineId(lineId);
    }

    public ArrayList<PolylinePoint> getRoutePolylinePointsByRouteId(Integer routeId)
    {
        return DBManager.getInstance(mContext).getRoutePolylinePoints(routeId);
    }

    public ArrayList<String> getHourHeadStopDeparturesByTripLine(Integer tusId, TripLine trip, Date date) {
        return DBManager.getInstance(mContext).getHoursByBusStopAndTrip(tusId, trip, date);
    }


    public Date getFirstDate() {
        return DBManager.getInstance(mContext).getFirstDate();
    }

    public Date getLastDate() {
        return DBManager.getInstance(mContext).getLastDate();
    }
}
