/*
 * Caches a list of fares in a local SQLite table and refreshes it from a JSON feed at most once a
 * day. Callers take the shared instance from getInstance, call updateFares, and read rows with
 * getAllFares or getFareById once the callback fires. updateFares uses a due time kept in
 * SharedPrefManager and the table's row count to decide whether to refresh. If a refresh is
 * needed, GetFaresAsync fetches the feed through getFaresFromOpenData on a background thread,
 * replaces every row, stores the next due time and reports back on the main thread. The queries
 * and the task all share the mDataBase field, which each of them sets again from
 * getWritableDatabase.
 */
package es.calnono.tus.Model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Build;

import es.calnono.tus.Globales;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBFaresManager extends SQLiteOpenHelper {
    private static String DB_NAME="tus_fares.sqlite";
    /**
     * Raising this makes onUpgrade drop and recreate the table, so the cached fares are lost until
     * the next download.
     */
    private static final int DB_VERSION = 6;
    /**
     * Minutes added to the current time after a successful download: 24*60 = 1440, so the next
     * refresh falls due one day later at the same clock time.
     */
    private static final int MINUTES_NEXT_UPDATE = 24*60;   //cada dia

    // Fares
    private static final String KEY_FARE_ID = "faresId";
    private static final String KEY_FARE_TITLE = "title";
    private static final String KEY_FARE_DESCRIPTION = "description";
    private static final String KEY_FARE_URL = "url";
    private static final String KEY_FARE_PRICE = "price";
    private static String KEY_FARE_TABLE = "fares";

    /**
     * Built on the first getInstance call with that call's Context.
     */
    private static DBFaresManager mInstance=null;

    /**
     * Handle from the most recent getWritableDatabase call; every query and the download task
     * overwrite it, and close() closes it.
     */
    private SQLiteDatabase mDataBase;

    /**
     * Returns the same object on every call after the first; the Context passed to later calls is
     * ignored.
     */
    public static DBFaresManager getInstance(Context ctx) {

        if (mInstance == null) {
            mInstance = new DBFaresManager(ctx);
        }
        return mInstance;
    }

    /**
     * Runs on every open and turns off write-ahead logging on API 16 and later.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            db.disableWriteAheadLogging();
        }
    }
    /**
     * Private, so instances come only from getInstance.
     */
    private DBFaresManager(Context ctx)
    {
        super(ctx, DB_NAME, null, DB_VERSION);
    }


    /**
     * Returns an empty list when the table has no rows.
     */
    public ArrayList<Fare> getAllFares() {

        // Each Fare is built from title, description, url and price, an argument order that
        // differs from the column order declared in onCreate.
        ArrayList<Fare> fares = new ArrayList<Fare>();

        mDataBase=this.getWritableDatabase();
        String selectQuery = "select * from " + KEY_FARE_TABLE +" order by " + KEY_FARE_ID + " asc";
        Cursor cursor = mDataBase.rawQuery(selectQuery, null);

        // On an empty table moveToFirst is false, so the loop is skipped and the empty list is
        // returned.
        if (cursor.moveToFirst()) {
            do {
                fares.add(new Fare(cursor.getString(cursor.getColumnIndex(KEY_FARE_TITLE)),
                        cursor.getString(cursor.getColumnIndex(KEY_FARE_DESCRIPTION)),
                        cursor.getString(cursor.getColumnIndex(KEY_FARE_URL)),
                        cursor.getString(cursor.getColumnIndex(KEY_FARE_PRICE))));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return fares;
    }

    /**
     * Notified when updateFares has finished, whether it downloaded, skipped or failed; it
     * receives no result flag.
     */
    public interface UpdateFaresCallback {
        void updateDone() ;
    }

    /**
     * Either starts GetFaresAsync or calls the callback straight away on the caller's thread; in
     * the download case the callback comes later from onPostExecute.
     */
    public void updateFares(Context context, UpdateFaresCallback callback) {
        //comprobar si se debe actualizar
        boolean actualizar=false;

        // Due time written by GetFaresAsync as yyyy-MM-dd HH:mm:ss; null or empty means no
        // download has ever succeeded.
        String updateDate=SharedPrefManager.getInstance(context).getFaresDateNextUpdate();
        if((updateDate==null) || (updateDate.isEmpty()))
        {
            debug ("Hay que actualizar FARES pues no se ha hecho nunca");
            actualizar=true;
        }
        else {
            debug ("Hay que actualizar fares el " + updateDate);
            Date now= new Date();
            //to string
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String strDate = dateFormat.format(now);

            // A plain string comparison works as a time comparison because the format has fixed
            // width, zero padding and a 24-hour clock, and runs from year down to second. Example
            // with a stored time of 09:30:00 on the same day: now 09:30:00 gives 0, so no update;
            // now 10:05:00 compares greater, so an update starts.
            if (strDate.compareTo(updateDate) <= 0) {
                // todavia no hay que actualizar
            } else {
                debug ("Hoy " + strDate + " es mayor que " +updateDate + ", Hay que actualizar");
                actualizar=true;
            }
        }
        //si no toca actualizar, comprobar que hay registros
        if (! actualizar) {
            // Even when the due time has not passed, an empty table forces a download; this covers
            // the first open after onUpgrade and a feed that had no visible fares.
            mDataBase=this.getWritableDatabase();
            String countQuery = "select count(*) from " + KEY_FARE_TABLE;

            int count=0;
            Cursor cursor = mDataBase.rawQuery(countQuery, null);
            if (cursor.moveToFirst())  count=cursor.getInt(0);
            cursor.close();

            if (count == 0) {actualizar = true;
                Globales.depurar("DBFaresManager - hay que actualizar pues no hay registros." );
            }
        }
        if(actualizar) {
                //entonces iniciar update
                GetFaresAsync task = new GetFaresAsync();
                // Both fields must be set before execute, because doInBackground and onPostExecute
                // read them.
                task.context = context;
                task.callback = callback;
                task.execute();
        }
        else {
            debug ("** No hay que actualizar FARES");
            // Runs synchronously, so the callback fires before updateFares returns.
            callback.updateDone();
        }
    }

    /**
     * All data columns are NOT NULL, so inserting a fare with a null field fails; GetFaresAsync
     * only logs that failure.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        debug("Creo base de datos " + KEY_FARE_TABLE);

        // Crear Base de datos instrucciones
        db.execSQL("CREATE TABLE IF NOT EXISTS " + KEY_FARE_TABLE + " ("
                    + KEY_FARE_ID + " INTEGER NOT NULL UNIQUE,"
                    + KEY_FARE_URL + " TEXT NOT NULL,"
                    + KEY_FARE_TITLE + " TEXT NOT NULL,"
                    + KEY_FARE_DESCRIPTION + " TEXT NOT NULL,"
                    + KEY_FARE_PRICE + " TEXT NOT NULL"
                    + ",PRIMARY KEY("+KEY_FARE_ID+"))");
    }

    /**
     * Drops and rebuilds the table on any version change. The stored due time is left unchanged,
     * so the download that follows comes from the zero-row check in updateFares.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        debug("onUpgrade " + KEY_FARE_TABLE + " " + oldVersion + " " + newVersion);
        db.execSQL("DROP TABLE IF EXISTS " + KEY_FARE_TABLE + ";");
        onCreate(db);
    }

    /**
     * Closes the cached handle, asks SQLite to free memory, then lets the helper close its own
     * database.
     */
    @Override
    public synchronized void close() {
        if(mDataBase!=null) mDataBase.close();
        SQLiteDatabase.releaseMemory();
        super.close();
    }

    /**
     * Delegates to DBManager.sqlInsertString and logs the result. Hashtable rejects null values,
     * so a Fare with any null field throws NullPointerException here.
     */
    private String insertString (Fare fare) {

        Hashtable<String, String> valores=new Hashtable<>();

        valores.put(KEY_FARE_URL,fare.getLink());
        valores.put(KEY_FARE_TITLE,fare.getTitle());
        valores.put(KEY_FARE_DESCRIPTION,fare.getDescription());
        valores.put(KEY_FARE_PRICE,fare.getPrice());

        // sql
        String result=DBManager.sqlInsertString(KEY_FARE_TABLE,valores);
        debug(result);
        return result;
    }

    /**
     * Column values for mDataBase.insert; faresId is not included.
     */
    private ContentValues insertValues (Fare fare) {
        ContentValues valores=new ContentValues();
        valores.put(KEY_FARE_URL,fare.getLink());
        valores.put(KEY_FARE_TITLE,fare.getTitle());
        valores.put(KEY_FARE_DESCRIPTION,fare.getDescription());
        valores.put(KEY_FARE_PRICE,fare.getPrice());
        return valores;
    }

    /**
     * The id is concatenated into the SQL, and a null id produces "faresId= null", which matches
     * no row. Returns null when no row matches; otherwise it returns the last row read, and since
     * faresId is unique there is at most one.
     */
    public Fare getFareById(Integer id) {
        Fare res = null;

        mDataBase=this.getWritableDatabase();
        String selectQuery = "select * from " + KEY_FARE_TABLE + " where "+KEY_FARE_ID+"= " + id +
                             " order by " + KEY_FARE_ID +" asc";

        Cursor cursor = mDataBase.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                res=new Fare(cursor.getString(cursor.getColumnIndex(KEY_FARE_TITLE)),
                        cursor.getString(cursor.getColumnIndex(KEY_FARE_DESCRIPTION)),
                        cursor.getString(cursor.getColumnIndex(KEY_FARE_URL)),
                        cursor.getString(cursor.getColumnIndex(KEY_FARE_PRICE)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return res;
    }

    private void debug (String error)            {
        Globales.depurar("DBFares: " + error);
    }

    // Download JSON from server
    private JSONObject getFaresFromOpenData()  {
        // Returns the parsed feed, or null on a malformed URL, an I/O error or invalid JSON;
        // doInBackground treats null as a failed download.
        HttpsURLConnection urlConnection = null;
        try{
            URL url = new URL("https://fares-server.example/fares.json");
            debug("url=" + url);
            urlConnection = (HttpsURLConnection) url.openConnection();

            urlConnection.connect();

            //Handle Response
            int status = urlConnection.getResponseCode();
            // The status is only logged. For an error status getInputStream throws IOException,
            // which ends in the null return.
            debug("status=" + status);

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(urlConnection.getInputStream(),
                            "utf-8"));
            StringBuilder t = new StringBuilder();
            String line = null;
            // Lines are trimmed and joined without separators, so the whole body reaches the
            // JSONObject parser as one string.
            while ((line = reader.readLine()) != null) {
                t.append(line.trim());
            }

            String jsonString=t.toString();

            debug("Recibido string=" + jsonString);
            JSONObject json = new JSONObject(jsonString);
            debug("json=" + json);
            return json;

        } catch (MalformedURLException e) {
            debug("IO Exception " + e);
            return null;
        } catch (IOException e) {
            debug("IO Exception " + e);
            return null;
        } catch (JSONException e) {
            debug("Error JSON parsing data " + e.toString());
            return null;
        } finally {
            // Releases the connection and the response stream that the reader wraps
            if (urlConnection != null) urlConnection.disconnect();
        }

    }
    /**
     * Downloads, parses and replaces the table in doInBackground, then reports in onPostExecute on
     * the main thread.
     */
    private class GetFaresAsync extends AsyncTask<String, String, Boolean> {
        public Context context=null;
        public UpdateFaresCallback callback=null;

        protected void onPreExecute() {
            // nothing yet
        }

        @Override
        protected Boolean doInBackground(String... params) {
            JSONObject json;

            //get JSON
            json=getFaresFromOpenData();

            if (json == null) {
                debug("Error al recibir");
                return false;
            }
            // get fares from JSON
            try {

                ArrayList<Fare> faresFromJSon = new ArrayList<>();
                // Every row is parsed into faresFromJSon before the table is touched. If any row
                // lacks a key, JSONException returns false and the old fares stay in place.
                JSONArray rows = json.getJSONArray("resources");

                // Convert rows to fares
                for (int i = 0; i < rows.length(); i++) {

                    // Get Json object corresponding to fare number i
                    JSONObject jsonRow = rows.getJSONObject(i);
                    String title=jsonRow.getString("dc:titulo");
                    String description=jsonRow.getString("dc:notas");
                    String link=jsonRow.getString("dc:link");
                    String price=jsonRow.getString("dc:precio");

                    String visible=jsonRow.getString("dc:visible");

                    //Insert into fares if visible
                    if (visible.equalsIgnoreCase("si")) {
                        Fare fare=new Fare(title,description,link,price);
                        faresFromJSon.add(fare);
                    }
                }

                //save fares in BBDD
                mDataBase = getWritableDatabase();
                if (mDataBase == null) {
                    debug("Base de datos no abierta");
                    return false;
                }

                //empty DB
                String command = "delete from " + KEY_FARE_TABLE;
                // Deletes every existing row before inserting the new list, so the table ends up
                // holding only this download's fares.
                SQLiteStatement stmt = mDataBase.compileStatement(command);
                stmt.execute();

                //fill DB
                for (Fare f: faresFromJSon) {
                    ContentValues values = insertValues(f);
                    long resp = mDataBase.insert(KEY_FARE_TABLE, null, values);
                    // A failed insert is logged and skipped, and the task still returns true.
                    if (resp == -1) {
                        debug("Error al insertar fare " + mDataBase);
                        debug("Valores = " + values);
                    }

                }
            } catch (JSONException e) {
                debug("JSON Exception: " + e);
                return false;
            }
            //Save fecha in SharedPreferences
            DateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.add(Calendar.MINUTE, MINUTES_NEXT_UPDATE);
            Date nextUpdate = cal.getTime();
            String formattedDate = outputFormat.format(nextUpdate);
            debug("Nueva fecha " + formattedDate);
            SharedPrefManager.getInstance(context).setFaresDateNextUpdate(formattedDate);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Called whatever the result, so the callback cannot tell success from failure.
            callback.updateDone();
            debug("RESULTADO = "+result);
        }

    }

}
