/*
 * Gives read-only access to a bundled SQLite timetable of bus stops, lines, trips, stop times,
 * service dates and route shapes. The single shared instance first runs createDataBase, which
 * copies the file from the app assets when it is missing or older than DB_VERSION. openDataBase
 * must then run before any query method, since every query reads through mDataBase. Each query
 * builds raw SQL, walks the cursor into BusStop, BusLine, TripLine or PolylinePoint objects and
 * closes the cursor before returning. getTripsForLine also groups stop-time rows into trips and
 * merges trips that share their first and last stop.
 */
package es.calnono.tus.Model;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.Build;

import es.calnono.tus.Globales;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;

public class DBManager extends SQLiteOpenHelper {

    /**
     * Table and column names that every query is assembled from; each group names one table
     * followed by its columns.
     */
    private static String field_stop_table = "Stops";
    private static String field_stop_stopId = "stopId";
    private static String field_stop_name = "name";
    private static String field_stop_latitude = "latitude";
    private static String field_stop_longitude = "longitude";

    private static String field_polyline_table = "RoutePoints";
    private static String field_polyline_routeId = "routeId";
    private static String field_polyline_latitude = "latitude";
    private static String field_polyline_longitude = "longitude";
    private static String field_polyline_sequence = "sequence";
    private static String field_polyline_distance = "distance";

    private static String field_stopline_table = "StopLines";
    private static String field_stopline_stopId = "stopId";
    private static String field_stopline_lineId = "lineId";

    private static String field_line_table = "Lines";
    private static String field_line_lineId = "lineId";
    private static String field_line_short_name = "shortName";
    private static String field_line_long_name = "longName";
    private static String field_line_color = "color";
    private static String field_line_sequence = "sequence";

    private static String field_stopsequence_table = "StopTimes";
    private static String field_stopsequence_stopId = "stopId";
    private static String field_stopsequence_time = "time";
    private static String field_stopsequence_sequence = "sequence";
    private static String field_stopsequence_tripId = "tripId";

    private static String field_trip_table = "Trips";
    private static String field_trip_routeId = "routeId";
    private static String field_trip_lineId = "lineId";
    private static String field_trip_tripId = "tripId";
    private static String field_trip_direction = "direction";
    private static String field_trip_destination = "destination";
    private static String field_trip_calendarId = "calendarId";


    private static String field_calendar_table = "CalendarDates";
    private static String field_calendar_date = "date";
    private static String field_calendar_calendarId = "calendarId";

    /**
     * Used both as the asset name that copyDataBase reads and as the database file name under the
     * app's database directory.
     */
    private static String DB_NAME = "tus.sqlite";
    /**
     * Static but only filled in by the constructor from Context.getDatabasePath, so it stays empty
     * until the first instance exists.
     */
    private static String DB_PATH = "";
    /**
     * Compared in createDataBase with the version saved in SharedPrefManager; raising it makes the
     * next createDataBase copy the asset over the existing file.
     */
    private static final int DB_VERSION = 2;

    /**
     * Read-only handle set by openDataBase; every query method dereferences it directly.
     */
    private SQLiteDatabase mDataBase;
    private Context mContext;

    private static DBManager mInstance;

    /**
     * Creates the instance on the first call only; later calls return that same object and ignore
     * the context they pass.
     */
    public static DBManager getInstance(Context context){
        if(mInstance == null){
            mInstance = new DBManager(context);
        }
        return mInstance;
    }

    /**
     * Left empty because tables and rows arrive by copying a finished file, so the helper has no
     * schema to create or migrate.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // On API 16 and later, turns off write-ahead logging for connections the helper opens, so
        // changes are not held in a separate -wal file beside the single file that copyToFile
        // overwrites.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            db.disableWriteAheadLogging();
        }
    }


    /**
     * Private so instances come only from getInstance; resolving DB_PATH here is what gives the
     * static path its value.
     */
    private DBManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.mContext = context;
        File db = mContext.getDatabasePath(DB_NAME);
        DB_PATH = db.getPath();
    }

    /**
     * Three cases: the file exists and the saved version is below DB_VERSION, so it is recopied;
     * it exists and is current, so nothing happens; it is missing, so it is copied. For example,
     * with saved version 1, 2 > 1 triggers a copy and saves 2, and on the next start 2 > 2 is
     * false. The version is saved only after the copy succeeds.
     */
    public void createDataBase() throws IOException {
        boolean dbExist = checkDataBase();
        if(dbExist){
            //comprobamos si tenemos que actualizar la base de datos
            if (DB_VERSION > SharedPrefManager.getInstance(mContext).getDataBaseVersion()) {
                // Opening through the helper creates the database file and its directory when
                // absent, so the FileOutputStream in copyToFile has a folder to write into.
                getReadableDatabase();

                try{
                    copyDataBase();
                } catch(IOException e){
                    // A failed copy surfaces as java.lang.Error rather than as the declared
                    // IOException.
                    throw new Error("Error copying database");
                }
                SharedPrefManager.getInstance(mContext).setDataBaseVersion(DB_VERSION);
            }
        }else{
            getReadableDatabase();

            try{
                copyDataBase();
            } catch(IOException e){
                throw new Error("Error copying database");
            }
            SharedPrefManager.getInstance(mContext).setDataBaseVersion(DB_VERSION);
        }
    }

    /**
     * True only when DB_PATH is an existing regular file that SQLite can open read-only; an open
     * failure is caught and yields false. NO_LOCALIZED_COLLATORS skips Android's locale setup, so
     * a file without its locale metadata table still opens.
     */
    private boolean checkDataBase(){
        SQLiteDatabase checkDB=null;
        try{
            String myPath = DB_PATH;
            File f = new File(myPath);
            if(f.exists() && !f.isDirectory()){
                checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            }
        }catch(SQLiteException e){
            //not exist
        }

        // The handle only proves the file opens; it is closed at once and only the null check
        // decides the result.
        if(checkDB != null) checkDB.close();
        return checkDB != null;
    }


    private void copyDataBase() throws IOException{

        InputStream myInput = mContext.getAssets().open(DB_NAME);
        copyToFile(myInput, DB_PATH);
    }

    /**
     * Overwrites the file at DB_PATH with the bytes of f; unlike createDataBase it leaves the
     * saved version number unchanged.
     */
    public void copyNewDataBase(File f) throws IOException{

        InputStream myInput = new FileInputStream(f);
        copyToFile(myInput, DB_PATH);
    }

    /**
     * Writes everything myInput gives to outFileName, replacing the file; DBShopManager copies its
     * asset with it too.
     */
    static void copyToFile(InputStream myInput, String outFileName) throws IOException{
        OutputStream myOutput = null;
        // Both streams are closed in finally, also when the copy fails.
        try {
            myOutput = new FileOutputStream(outFileName);

            // Each pass writes only the length bytes read, so a short last read of, say, 300 bytes
            // writes no stale buffer bytes; the loop stops when read returns -1 at the end of the
            // stream.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer))>0){
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
        } finally {
            if (myOutput != null) myOutput.close();
            myInput.close();
        }
    }


    /**
     * Opens its own read-only handle at DB_PATH instead of going through getReadableDatabase.
     * openDatabase throws when it cannot open the file, so the method returns true whenever it
     * returns normally.
     */
    public boolean openDataBase() throws SQLException {

        String myPath = DB_PATH;
        mDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
        return mDataBase != null;

    }

    @Override
    public synchronized void close() {

        if(mDataBase != null)
            mDataBase.close();
        SQLiteDatabase.releaseMemory();
        super.close();

    }



    /**
     * Returns every stop ordered by name; columns are looked up by name, so their order in the
     * table does not matter.
     */
    public ArrayList<BusStop> getAllStops(){
        ArrayList<BusStop> retrieve = new ArrayList<>();

        String query = "select * from " + field_stop_table + " order by " + field_stop_name + " asc";

        Cursor c = mDataBase.rawQuery(query,null);

        if (c.moveToFirst()) {
            do {
                retrieve.add(new BusStop(c.getString(c.getColumnIndex(field_stop_name)), c.getInt(c.getColumnIndex(field_stop_stopId)),
                        c.getDouble(c.getColumnIndex(field_stop_latitude)), c.getDouble(c.getColumnIndex(field_stop_longitude))));
            } while (c.moveToNext());
        }

        c.close();
        return retrieve;

    }


    /**
     * The SQL ranks stops by squared difference in degrees, (lat - L)^2 + (lon - G)^2, and radius
     * is the LIMIT, a count of stops rather than a distance in metres. With radius 10 it returns
     * the ten stops nearest in degree terms.
     */
    public ArrayList<BusStop> getNearbyStops(Integer radius, Location location){

        ArrayList<BusStop> stops = new ArrayList<>();

        // The extra parentheses turn a negative coordinate into latitude-(-3.8) instead of
        // latitude--3.8, which SQL would read as the start of a comment.
        String query = "SELECT " + field_stop_table + ".*, ((" + field_stop_latitude + "-("+location.getLatitude() + "))*("+field_stop_latitude+"-("+location.getLatitude() + "))" + ") + ((" + field_stop_longitude + " - ("+location.getLongitude() + "))*("+field_stop_longitude+" - ("+location.getLongitude() + ")))" + " as distance FROM " + field_stop_table + " ORDER BY distance ASC LIMIT " + radius;
        Cursor c = mDataBase.rawQuery(query, null);

        if(c.moveToFirst()){
            do{
                BusStop b = new BusStop(c.getString(c.getColumnIndex(field_stop_name)), c.getInt(c.getColumnIndex(field_stop_stopId)),
                           c.getDouble(c.getColumnIndex(field_stop_latitude)), c.getDouble(c.getColumnIndex(field_stop_longitude)));
                // distanceTo gives metres along the earth, truncated to int; the list is then
                // sorted by these metres because degree ordering can differ, since a degree of
                // longitude is shorter than one of latitude away from the equator.
                b.setDistance((int) location.distanceTo(b.getLocation()));
                stops.add(b);
            }while(c.moveToNext());
        }

        Collections.sort(stops, new Comparator<BusStop>() {
            @Override
            public int compare(BusStop lhs, BusStop rhs) {
                return lhs.getDistance().compareTo(rhs.getDistance());
            }
        });
        c.close();
        return stops;
    }

    /**
     * Input that parses as an integer makes an exact stopId lookup with no limit. Anything else
     * becomes a LIKE match on the name, capped at radius rows, and ordered by degree distance when
     * a location is given. For example, "305" yields WHERE stopId= 305, while "Plaza" throws
     * NumberFormatException, leaves stopId at -1 and matches '%Plaza%'.
     */
    public ArrayList<BusStop> getNearbyStopsFilteredByNameOrId(Integer radius, Location location,String filterNameOrId){
        ArrayList<BusStop> stops = new ArrayList<>();
        int stopId = -1;
        try{
            stopId = Integer.parseInt(filterNameOrId);
        } catch (java.lang.NumberFormatException n){
            System.out.println("Could not parse " + n);
        }
        String query = (stopId != -1)?
                "SELECT " + field_stop_table + ".* FROM " + field_stop_table + " WHERE " + field_stop_stopId + "= " + stopId
                : location == null ? "SELECT " + field_stop_table + ".* FROM " + field_stop_table + " WHERE " + field_stop_name + " LIKE ? LIMIT " + radius
                :"SELECT " + field_stop_table + ".*, ((" + field_stop_latitude + "-("+location.getLatitude() + "))*("+field_stop_latitude+"-("+location.getLatitude() + "))" + ") + ((" + field_stop_longitude + " - ("+location.getLongitude() + "))*("+field_stop_longitude+" - ("+location.getLongitude() + ")))" + " as distance FROM " + field_stop_table + " WHERE " + field_stop_name + " LIKE ? ORDER BY distance ASC LIMIT " + radius;
        // The name filter is bound as a parameter instead of being concatenated into the SQL
        String[] args = (stopId != -1) ? null : new String[]{"%" + filterNameOrId + "%"};
        Cursor c = mDataBase.rawQuery(query, args);
        if(c.moveToFirst()){
            do{
                BusStop b = new BusStop(c.getString(c.getColumnIndex(field_stop_name)), c.getInt(c.getColumnIndex(field_stop_stopId)),
                        c.getDouble(c.getColumnIndex(field_stop_latitude)), c.getDouble(c.getColumnIndex(field_stop_longitude)));
                // The distance is measured from the same location the SQL orders by.
                if(location != null){
                    b.setDistance((int) location.distanceTo(b.getLocation()));
                }
                stops.add(b);
            }while(c.moveToNext());
        }
        // Same metre-based re-sort as in getNearbyStops, applied once all cursor rows have become
        // stops.
        Collections.sort(stops, new Comparator<BusStop>() {
            @Override
            public int compare(BusStop lhs, BusStop rhs) {
                return lhs.getDistance().compareTo(rhs.getDistance());
            }
        });
        c.close();
        return stops;
    }

    /**
     * With filterEnabled, a line qualifies only if one of its trips runs on today's date and
     * reaches this stop at or after the current time. Without it, every line linked to the stop in
     * StopLines is returned, whatever the date. DISTINCT keeps each line once even when many trips
     * match, and both queries order lines by their sequence.
     */
    public ArrayList<BusLine> getLinesByStopId(Integer id,Boolean filterEnabled){

        ArrayList<BusLine> lines = new ArrayList<>();
        String query;
        if (filterEnabled) {
            // Cogemos las lineas que sirven esa parada a partir de la hora actual del dia y el dia actual teniendo en cuenta las otras fechas
            Date currentTime = new Date();
            SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd");
            String currentDate = date_format.format(currentTime);
            date_format = new SimpleDateFormat("HH:mm:ss");
            // Stop times are compared as text of the form 1970-01-0d HH:mm:ss. At 14:30 the range
            // is "1970-01-01 14:30:00" to "1970-01-02 23:59:59", so 15:00 on the first day and
            // 00:20 on the second day match, while 09:00 on the first day does not.
            String time = "1970-01-01 " + date_format.format(currentTime);
            query =
            "SELECT DISTINCT " + field_line_table + ".* FROM " + field_line_table + ", " + field_trip_table + ", " + field_calendar_table + ", " + field_stopsequence_table + " WHERE " + field_trip_table + "." + field_trip_lineId + " = " + field_line_table + "." + field_line_lineId + " AND " + field_trip_table + "." + field_trip_calendarId + " = " + field_calendar_table + "." + field_calendar_calendarId + " AND " + field_calendar_table + "." + field_calendar_date + " = \"" + currentDate + "\" AND " + field_stopsequence_table + "." + field_stopsequence_tripId + " = " + field_trip_table + "." + field_trip_tripId + " AND " + field_stopsequence_table + "." + field_stopsequence_time + " between \"" + time + "\" AND \"1970-01-02 23:59:59\" AND " + field_stopsequence_table + "." + field_stopsequence_stopId + "=" + id + " ORDER BY " + field_line_table + "." + field_line_sequence + " ASC";
        } else {
            query = "SELECT DISTINCT " + field_line_table + ".* FROM " + field_stopline_table + ", " + field_line_table + " WHERE " + field_stopline_table + "." + field_stopline_lineId + " = " + field_line_table + "." + field_line_lineId + " AND " + field_stopline_table + "." + field_stopline_stopId + " = " + id + " ORDER BY " + field_line_table + "." + field_line_sequence + " ASC";
        }
        Cursor c = mDataBase.rawQuery(query, null);
        if (c.moveToFirst()) {
            do {
                lines.add(new BusLine(
                        c.getInt(c.getColumnIndex(field_line_lineId)),
                        c.getString(c.getColumnIndex(field_line_short_name)),
                        c.getString(c.getColumnIndex(field_line_long_name)),
                        c.getInt(c.getColumnIndex(field_line_sequence)),
                        c.getString(c.getColumnIndex(field_line_color))
                ));
            } while (c.moveToNext());
        }
        c.close();
        return lines;
    }

    /**
     * Reads from the stops already held in t without querying; t must hold at least one stop, or
     * get(0) throws.
     */
    public BusStop getFirstBusStopForTripLine(TripLine t, Date date){
        return t.getStops().get(0);
    }

    public ArrayList<BusStop> getBusStopsForTripLine(TripLine t, Date date){
        return t.getStops();
    }

    /**
     * A null date means today. Rows come one per stop visit, ordered by tripId then sequence, and
     * a row whose sequence is 1 starts a new trip. The WHERE tests on Trips and CalendarDates drop
     * rows with no matching trip or service date, so only trips of this line running that day
     * remain.
     */
    public ArrayList<TripLine> getTripsForLine(Integer id, Date date) {
        Globales.depurar("ENTRO en DBManager.getTripsForLine");
        ArrayList<TripLine> trips = new ArrayList<>();
        date = (date == null) ? new Date(): date;
        SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd");
        String currentDate = date_format.format(date);
        String query = "SELECT StopTimes.sequence,StopTimes.time,Lines.shortName, Lines.longName,Lines.color,Trips.direction,Trips.lineId,Trips.destination,Trips.routeId,Stops.name,Stops.longitude,Stops.latitude,Stops.stopId " +
                "FROM StopTimes " +
                "LEFT OUTER JOIN Stops on Stops.stopId = StopTimes.stopId " +
                "LEFT OUTER JOIN Trips on Trips.tripId = StopTimes.tripId " +
                "LEFT OUTER JOIN CalendarDates ON CalendarDates.calendarId = Trips.calendarId " +
                "LEFT OUTER JOIN Lines ON Lines.lineId = Trips.lineId " +
                "where Trips.lineId = "+ id + " " +
                "and calendarDates.date = '" + currentDate + "' " +
                "order by StopTimes.tripId, StopTimes.sequence";

        Globales.depurar("getTripsForLine query=" + query);
        Cursor c = mDataBase.rawQuery(query, null);

            // The first pass moves to the first row and later passes move to the next; the pass
            // where the move fails sets end and is used to store the last trip.
            boolean first = true;
            boolean end = false;
            // Set to the sequence of the row that started the current trip, so a non-zero value
            // means a trip is still waiting to be stored or merged.
            int lastSeq = 0;
            TripLine currentTrip = null;
            // Trips keyed by "firstStopId-lastStopId"; trips with the same key are merged into one
            HashMap<String,TripLine> tmpTrips = new HashMap<>();
            while (!end){
                if(first){
                    first = false;
                    end = !c.moveToFirst();
                } else {
                    end = !c.moveToNext();
                }
                // At the end no row is current, so -1 stands in for the sequence instead of
                // reading a column from an invalid cursor position.
                Integer seq = (end)? -1: c.getInt(c.getColumnIndex(field_stopsequence_sequence));
                if(seq == 1 || end){
                    if(lastSeq != 0){
                        String key = currentTrip.getFirstStop().getTusId() + "-" + currentTrip.getLastStop().getTusId();
                        if(tmpTrips.containsKey(key)){
                            TripLine toCompare = tmpTrips.get(key);
                            HashSet<Integer> hs = new HashSet<Integer>();
                            // Each stop of the new trip carries a single time, which goes to the
                            // first stop of the stored trip with the same id whose index is not
                            // yet in hs. With stops 10, 20, 10 at 08:00, 08:10, 08:20 followed by
                            // the same stops at 09:00, 09:10, 09:20, the key is "10-10". The
                            // second stop 10 skips index 0, already used, and lands on index 2,
                            // giving [08:20, 09:20] there.
                            for(BusStop current: currentTrip.getStops()){
                                boolean assigned = false;
                                for(int i = 0; i < toCompare.getStops().size(); i++){
                                    BusStop tmp = toCompare.getStops().get(i);
                                    if(tmp.getTusId().equals(current.getTusId()) && !hs.contains(i)){
                                        hs.add(i);
                                        tmp.getHorasPaso().add(current.getHorasPaso().get(0));
                                        assigned = true;
                                        break;
                                    }
                                }
                                // A stop with no free match is logged and its time is dropped.
                                if (!assigned) {
                                    Globales.depurar("DBManager.getTripsForLine() No he podido asignar " + current.getTusId() + " - " + current.getTitle() + " !!");
                                }
                            }

                        } else {

                            trips.add(currentTrip);
                            tmpTrips.put(key,currentTrip);
                        }
                    }
                    // Leaves only after storing the final trip, so no TripLine is built from a
                    // cursor with no current row.
                    if(end) break;
                    currentTrip = new TripLine(
                            c.getInt(c.getColumnIndex(field_line_lineId)),
                            c.getString(c.getColumnIndex(field_line_short_name)),
                            c.getString(c.getColumnIndex(field_line_long_name)),
                            c.getString(c.getColumnIndex(field_line_color)),
                            c.getString(c.getColumnIndex(field_trip_destination)),
                            c.getInt(c.getColumnIndex(field_trip_direction)),
                            c.getInt(c.getColumnIndex(field_trip_routeId)));
                    lastSeq = seq;
                }
                // Rows that arrive before the first sequence-1 row have no trip to join and are
                // skipped.
                if(currentTrip != null) {
                    BusStop busStop = new BusStop(
                            c.getString(c.getColumnIndex(field_stop_name)),
                            c.getInt(c.getColumnIndex(field_stop_stopId)),
                            c.getDouble(c.getColumnIndex(field_stop_latitude)),
                            c.getDouble(c.getColumnIndex(field_stop_longitude)));
                    String hora = c.getString(c.getColumnIndex(field_stopsequence_time));
                    // Keeps characters 11 to 15, the HH:mm part, so "1970-01-01 08:05:00" becomes
                    // "08:05".
                    hora = hora.substring(11, 16);
                    busStop.getHorasPaso().add(hora);
                    currentTrip.getStops().add(busStop);
                }

            }
        // Merged times are appended in trip order, so each stop's times are sorted afterwards;
        // zero-padded HH:mm strings sort as text in clock order.
        for(TripLine l: trips)
            for(BusStop b: l.getStops())
                Collections.sort(b.getHorasPaso());
        c.close();
        return trips;
    }

    /**
     * Returns the lines that have at least one trip whose calendar includes the given date, each
     * line once, ordered by sequence. date must not be null, since it is formatted directly.
     */
    public ArrayList<BusLine> getAllLinesForDate(Date date) {

        ArrayList<BusLine> retrieve =  new ArrayList<>();
        SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd");
        String currentDate = date_format.format(date);
        String query = "SELECT DISTINCT " + field_line_table + ".* FROM " + field_trip_table + ", " + field_calendar_table + ", " + field_line_table + " WHERE " + field_trip_table + "." + field_trip_calendarId + " =  " + field_calendar_table + "." + field_calendar_calendarId + " AND " + field_calendar_table + "." + field_calendar_date + " = \"" + currentDate + "\" AND " + field_line_table + "." + field_line_lineId + "= " + field_trip_table + "." + field_trip_lineId + " ORDER BY " + field_line_table + "." + field_line_sequence + " ASC";
        Cursor c =  mDataBase.rawQuery(query, null);

        if(c.moveToFirst()){
            do{
                retrieve.add(new BusLine(c.getInt(c.getColumnIndex(field_line_lineId)), c.getString(c.getColumnIndex(field_line_short_name)),
                        c.getString(c.getColumnIndex(field_line_long_name)), c.getInt(c.getColumnIndex(field_line_sequence)), c.getString(c.getColumnIndex(field_line_color))));
            } while (c.moveToNext());
        }

        c.close();
        return retrieve;

    }

    /**
     * Same query as getAllLinesForDate, with the date fixed to the device's current day.
     */
    public ArrayList<BusLine> getTodayLines() {

        ArrayList<BusLine> retrieve =  new ArrayList<>();

        Date currentTime = new Date();
        SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd");
        String currentDate = date_format.format(currentTime);

        String query = "SELECT DISTINCT " + field_line_table + ".* FROM " + field_trip_table + ", " + field_calendar_table + ", " + field_line_table + " WHERE " + field_trip_table + "." + field_trip_calendarId + " =  " + field_calendar_table + "." + field_calendar_calendarId + " AND " + field_calendar_table + "." + field_calendar_date + " = \"" + currentDate + "\" AND " + field_line_table + "." + field_line_lineId + "= " + field_trip_table + "." + field_trip_lineId + " ORDER BY " + field_line_table + "." + field_line_sequence + " ASC";
        Cursor c =  mDataBase.rawQuery(query, null);

        if(c.moveToFirst()){
            do{
                retrieve.add(new BusLine(c.getInt(c.getColumnIndex(field_line_lineId)), c.getString(c.getColumnIndex(field_line_short_name)),
                        c.getString(c.getColumnIndex(field_line_long_name)), c.getInt(c.getColumnIndex(field_line_sequence)), c.getString(c.getColumnIndex(field_line_color))));
            } while (c.moveToNext());
        }

        c.close();
        return retrieve;

    }

    /**
     * Returns the matching line, or null when no row has that id; if several rows matched, the
     * loop would keep the last.
     */
    public BusLine getLineByLineId(Integer lineId) {
        BusLine retrieve = null;
        String query = "SELECT DISTINCT " + field_line_table + ".* FROM " + field_line_table + " WHERE " + field_line_table + "." + field_line_lineId + " == "+lineId+" ORDER BY " + field_line_table + "." + field_line_sequence + " ASC";
        Cursor c =  mDataBase.rawQuery(query, null);

        if(c.moveToFirst()){
            do{
                retrieve = new BusLine(c.getInt(c.getColumnIndex(field_line_lineId)), c.getString(c.getColumnIndex(field_line_short_name)),
                        c.getString(c.getColumnIndex(field_line_long_name)), c.getInt(c.getColumnIndex(field_line_sequence)), c.getString(c.getColumnIndex(field_line_color)));
            } while (c.moveToNext());
        }
        c.close();
        return retrieve;

    }

    /**
     * Returns the stop with that id, or null when none exists.
     */
    public BusStop getBusStopByStopId(Integer tusId) {
        BusStop retrieve =  null;
        String query = "SELECT DISTINCT " + field_stop_table+ ".* FROM " + field_stop_table+ " WHERE " + field_stop_table + "." + field_stop_stopId + " == "+tusId+" ORDER BY " + field_stop_table + "." + field_stop_stopId + " ASC";
        Cursor c =  mDataBase.rawQuery(query, null);

        if(c.moveToFirst()){
            do {
                retrieve = new BusStop(c.getString(c.getColumnIndex(field_stop_name)), c.getInt(c.getColumnIndex(field_stop_stopId)),
                        c.getDouble(c.getColumnIndex(field_stop_latitude)), c.getDouble(c.getColumnIndex(field_stop_longitude)));
            } while (c.moveToNext());
        }
        c.close();
        return retrieve;
    }

    /**
     * Points come in sequence order, which is the order in which they form the route's line; a
     * route with no points gives an empty list.
     */
    public ArrayList<PolylinePoint> getRoutePolylinePoints(Integer id) {
        ArrayList<PolylinePoint> retrieve = new ArrayList<>();

        String query = "SELECT " + field_polyline_table + ".* FROM " + field_polyline_table + " WHERE " + field_polyline_table +  "." + field_polyline_routeId + "= " + id + " ORDER BY " + field_polyline_table + "." + field_polyline_sequence + " ASC";
        Cursor c = mDataBase.rawQuery(query, null);

        if(c.moveToFirst()){
            do{
                retrieve.add(new PolylinePoint(c.getDouble(c.getColumnIndex(field_polyline_latitude)),c.getDouble(c.getColumnIndex(field_polyline_longitude))));
            }while (c.moveToNext());
        }
        c.close();
        return retrieve;
    }

    public BusLine getBusLineByLineId(Integer lineId) {
        BusLine retrieve = null;
        String query = "SELECT DISTINCT " + field_line_table + ".* FROM " + field_line_table + " WHERE " + field_line_table + "." + field_line_lineId + " == "+lineId+" ORDER BY " + field_line_table + "." + field_line_lineId + " ASC";
        Cursor c =  mDataBase.rawQuery(query, null);

        if(c.moveToFirst()){
            do{
                retrieve = new BusLine(c.getInt(c.getColumnIndex(field_line_lineId)), c.getString(c.getColumnIndex(field_line_short_name)),
                        c.getString(c.getColumnIndex(field_line_long_name)), c.getInt(c.getColumnIndex(field_line_sequence)), c.getString(c.getColumnIndex(field_line_color)));
            } while (c.moveToNext());
        }
        c.close();
        return retrieve;
    }

    /**
     * Works only on the stops already held by tripLine, without querying. equals compares the
     * numeric value of headStopId, and the times are copied into a new list, so changing the
     * result leaves the stop untouched. No matching stop gives an empty list.
     */
    public ArrayList<String> getHoursByBusStopAndTrip(Integer headStopId, TripLine tripLine, Date date) {
        Globales.depurar("DBManager.getHoursByBusStopAndTrip() headStopId=" + headStopId);
        ArrayList<String> retrieve = new ArrayList<>();

        ArrayList<BusStop> busStopsForTripLine = tripLine.getStops();
        // Horas de paso de la primera parada del trayecto que coincide con headStopId
        for (BusStop b : busStopsForTripLine) {
            if (b.getTusId().equals(headStopId)) {
                retrieve.addAll(b.getHorasPaso());
                return retrieve;
            }
        }

        return retrieve;
    }

    /**
     * Dates are yyyy-MM-dd text, so ascending text order is chronological and LIMIT 1 yields the
     * earliest. An empty table or an unparseable value leaves the result null.
     */
    public Date getFirstDate() {
        String query =   "SELECT DISTINCT "
                + field_calendar_table + "." + field_calendar_date + " FROM "
                + field_calendar_table + " ORDER BY "
                + field_calendar_table + "." + field_calendar_date + " ASC LIMIT 1";
        Cursor c = mDataBase.rawQuery(query, null);
        Date retrieve = null;
        if (c.moveToFirst()) {
            do {
                String date = c.getString(c.getColumnIndex(field_calendar_date));
                try {
                    retrieve = new SimpleDateFormat("yyyy-MM-dd").parse(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } while (c.moveToNext());
        }
        c.close();
        return retrieve;
    }

    /**
     * Mirror of getFirstDate with descending order, giving the latest service date, or null when
     * there is none.
     */
    public Date getLastDate() {
        String query =   "SELECT DISTINCT "
                + field_calendar_table + "." + field_calendar_date + " FROM "
                + field_calendar_table + " ORDER BY "
                + field_calendar_table + "." + field_calendar_date + " DESC LIMIT 1";
        Cursor c = mDataBase.rawQuery(query, null);
        Date retrieve = null;
        if (c.moveToFirst()) {
            do {
                String date = c.getString(c.getColumnIndex(field_calendar_date));
                try {
                    retrieve = new SimpleDateFormat("yyyy-MM-dd").parse(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } while (c.moveToNext());
        }
        c.close();
        return retrieve;

    }

    /**
     * Builds an INSERT statement from a column-to-value map, quoting each value and doubling any
     * single quote inside it, so it's becomes 'it''s'. Names and values are appended in the same
     * pass, so they stay paired in Hashtable iteration order. Hashtable holds no null values, so
     * every value can be quoted. Column names are used as given.
     */
    public static String sqlInsertString(String tableName, Hashtable<String,String> data) {
        String fieldNames = "";
        String values = "";
        for (String key : data.keySet()) {
            String value = "'" + data.get(key).replace("'","''") + "'";
            if (!fieldNames.isEmpty()) {
                fieldNames += ",";
            }
            fieldNames += key;
            if (!values.isEmpty()) {
                values += ",";
            }
            values += value;
        }
        return "insert into " + tableName + " (" + fieldNames + ") values (" + values + ")";
    }
}
