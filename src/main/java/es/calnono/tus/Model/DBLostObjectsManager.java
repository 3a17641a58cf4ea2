/*
 * Caches lost-object notices from a JSON dataset in a local SQLite table. The table is refreshed
 * whenever a stored due time, set 15 minutes after the last successful download, has passed.
 * updateLostObjects reads that time from SharedPrefManager and either calls the callback at once
 * or starts GetLostObjectsAsync, which fetches through getLostObjectsFromOpenData, replaces every
 * row and stores the new due time. getAllLostObjects and getLostobjectById turn table rows into
 * LostObject values. The queries, the task and close all use the mDataBase field.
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
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBLostObjectsManager extends SQLiteOpenHelper {
    private static String DB_NAME="tus_lostobjects.sqlite";
    /**
     * In new URL(URL) the argument is this field, because a simple name in an expression resolves
     * to the variable before the type.
     */
    private static String URL="https://datos.calnono.es/api/rest/datasets/tus_objetos_perdidos.json";
    private static final int DB_VERSION = 1;
    /**
     * Minutes added to the current time after each successful download.
     */
    private static final int MINUTES_NEXT_UPDATE = 15;   //cada 15 minutos

    /**
     * Primary key, read back into LostObject.id; insertValues never writes it.
     */
    private static String KEY_LOST_ID = "lostId";
    private static String KEY_LOST_DATE = "date";
    private static String KEY_LOST_TITLE = "title";
    private static String KEY_LOST_DESCRIPTION = "description";

    private static String KEY_LOST_TABLE = "lostobjects";

    /**
     * Built on the first getInstance call with that call's Context; later Contexts are ignored.
     */
    private static DBLostObjectsManager mInstance=null;

    /**
     * Handle from the most recent getWritableDatabase call; queries and the download task
     * overwrite it, and close() closes it.
     */
    private SQLiteDatabase mDataBase;

    public static DBLostObjectsManager getInstance(Context ctx) {

        if (mInstance == null) {
            mInstance = new DBLostObjectsManager(ctx);
        }
        return mInstance;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Turns off write-ahead logging on API 16 and later each time the database opens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            db.disableWriteAheadLogging();
        }
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private DBLostObjectsManager(Context ctx) {super(ctx, DB_NAME, null, DB_VERSION);}

    /**
     * All columns are NOT NULL, so an insert with a null date, title or description fails and is
     * only logged.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        debug("Creo base de datos " + KEY_LOST_TABLE);

        // Crear Base de datos instrucciones
        db.execSQL("CREATE TABLE IF NOT EXISTS " + KEY_LOST_TABLE + " ("
                    + KEY_LOST_ID + " INTEGER NOT NULL UNIQUE,"
                    + KEY_LOST_DATE + " TEXT NOT NULL,"
                    + KEY_LOST_TITLE + " TEXT NOT NULL,"
                    + KEY_LOST_DESCRIPTION + " TEXT NOT NULL"
                    + ",PRIMARY KEY("+KEY_LOST_ID+"))");

    }

    /**
     * Does nothing, so a version change keeps the existing table as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public synchronized void close() {
        // Closes the cached handle, frees SQLite memory, then lets the helper close its own
        // database.
        if(mDataBase!=null) mDataBase.close();
        SQLiteDatabase.releaseMemory();
        super.close();
    }

    /**
     * Returns an empty list when there are no rows.
     */
    public ArrayList<LostObject> getAllLostObjects() {

        // Rows come in ascending lostId order, and unlike fares the id is read back into each
        // object.
        ArrayList<LostObject> lostObjects = new ArrayList<LostObject>();

        mDataBase=this.getWritableDatabase();
        String selectQuery = "select * from " + KEY_LOST_TABLE +" order by " + KEY_LOST_ID + " asc";
        Cursor cursor = mDataBase.rawQuery(selectQuery, null);

        // An empty table makes moveToFirst false, so the empty list is returned.
        if (cursor.moveToFirst()) {
            do {
                lostObjects.add(new LostObject(cursor.getInt(cursor.getColumnIndex(KEY_LOST_ID)),
                        cursor.getString(cursor.getColumnIndex(KEY_LOST_DATE)),
                        cursor.getString(cursor.getColumnIndex(KEY_LOST_TITLE)),
                        cursor.getString(cursor.getColumnIndex(KEY_LOST_DESCRIPTION))));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return lostObjects;
    }

    public LostObject getLostobjectById(Integer id) {
        LostObject res = null;

        mDataBase=this.getWritableDatabase();
        // The id is concatenated into the SQL, and a null id produces "lostId= null", which
        // matches nothing.
        String selectQuery = "select * from " + KEY_LOST_TABLE + " where "+KEY_LOST_ID+"= " + id +
                             " order by " + KEY_LOST_ID +" asc";

        Cursor cursor = mDataBase.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                res=new LostObject(cursor.getInt(cursor.getColumnIndex(KEY_LOST_ID)),
                        cursor.getString(cursor.getColumnIndex(KEY_LOST_DATE)),
                        cursor.getString(cursor.getColumnIndex(KEY_LOST_TITLE)),
                        cursor.getString(cursor.getColumnIndex(KEY_LOST_DESCRIPTION)));
            } while (cursor.moveToNext());
        }
        // Returns null when no row matched; otherwise it returns the last row read, which is the
        // only one since lostId is unique.
        cursor.close();
        return res;
    }

    private void debug (String error)            {
        Globales.depurar("DBLostObjects: " + error);
    }

    /**
     * Static, so it needs no instance. It copies date, title and description but not id, so the id
     * given to GetLostObjectsAsync's objects never reaches the table.
     */
    private static ContentValues insertValues(LostObject l) {
        ContentValues valores=new ContentValues();
        valores.put(KEY_LOST_DATE,l.date);
        valores.put(KEY_LOST_TITLE,l.title);
        valores.put(KEY_LOST_DESCRIPTION,l.description);
        return valores;
    }

    // Download JSON from server
    private JSONObject getLostObjectsFromOpenData()  {
        // A plain HttpURLConnection handles the https address too. The method returns null on a
        // malformed URL, an I/O error or invalid JSON.
        HttpURLConnection urlConnection = null;
        try{
            URL url = new URL(URL);
            debug("url=" + url);
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.connect();

            //Handle Response
            int status = urlConnection.getResponseCode();
            // Only logged; for an error status getInputStream throws IOException, which leads to
            // the null return.
            debug("status=" + status);

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(urlConnection.getInputStream(),
                            "utf-8"));
            StringBuilder t = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Trimmed lines are joined without separators into one string for the JSON parser.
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
     * Notified when updateLostObjects finishes, with no indication of whether data changed.
     */
    public interface UpdateLostObjectsCallback {
        void updateDone() ;
    }

    public void updateLostObjects(Context context, UpdateLostObjectsCallback callback) {
        // Check if it needs update
        boolean update=false;

        // Due time written by GetLostObjectsAsync as yyyy-MM-dd HH:mm:ss; null or empty means no
        // download has succeeded yet.
        String updateDate=SharedPrefManager.getInstance(context).getLostobjectsDateNextUpdate();
        if((updateDate==null) || (updateDate.isEmpty()))
        {
            debug ("Hay que actualizar pues no se ha hecho nunca");
            update=true;
        }
        else {
            debug ("Hay que actualizar lostobjects el " + updateDate);
            Date now= new Date();
            //to string
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String strDate = dateFormat.format(now);

            // Fixed-width, zero-padded, 24-hour fields make string order match time order; a
            // stored 11:05:00 against a current 11:04:59 on the same day gives a negative result,
            // so nothing happens.
            if (strDate.compareTo(updateDate) <= 0) {
                // todavia no hay que actualizar
            } else {
                debug ("Hoy " + strDate + " es mayor que " +updateDate + ", Hay que actualizar");
                update=true;
            }
        }

        // No row count is checked here, so an empty table stays empty until the due time passes.
        if(update) {
             //then init update
                GetLostObjectsAsync task = new GetLostObjectsAsync();
            // Must be set before execute, since doInBackground and onPostExecute read them.
            task.context=context;
            task.callback=callback;
            task.execute();
        }
        else {
            debug ("** No hay que actualizar");
            // Synchronous, so the callback fires before updateLostObjects returns.
            callback.updateDone();
        }

    }

    /**
     * Fetches, parses and replaces the table in doInBackground off the main thread, then notifies
     * the callback in onPostExecute.
     */
    private class GetLostObjectsAsync extends AsyncTask<String, String, Boolean> {
        public Context context=null;
        public UpdateLostObjectsCallback callback=null;


        protected void onPreExecute() {
            // nothing yet
        }

        @Override
        protected Boolean doInBackground(String... params) {
            JSONObject json;

            //get JSON
            json=getLostObjectsFromOpenData();

            if (json == null) {
                debug("Error al recibir");
                return false;
            }
            // get lost objects from JSON
            try {

                ArrayList<LostObject> lostobjectsFromJSon = new ArrayList<>();
                // Every row is parsed into a list before the table is touched. A missing key
                // throws JSONException, returns false and keeps the old rows.
                JSONArray rows = json.getJSONArray("resources");

                // Convert rows to lost objects
                for (int i = 0; i < rows.length(); i++) {

                    // Get Json object corresponding to lost object number i
                    JSONObject jsonRow = rows.getJSONObject(i);
                    String title=jsonRow.getString("dc:titulo");
                    String description=jsonRow.getString("dc:descripcion");
                    String date=jsonRow.getString("dc:fecha");

                    // Every row is kept, with no visibility filter; the id passed here is not
                    // stored.
                    LostObject lostObject=new LostObject(0, date,title, description);
                    lostobjectsFromJSon.add(lostObject);
                }

                //save lost objects in BBDD
                mDataBase = getWritableDatabase();

                if (mDataBase == null) {
                    debug("Base de datos no abierta");
                    return false;
                }

                //empty DB
                String command = "delete from " + KEY_LOST_TABLE;
                // Empties the table so that only this download's objects remain after the inserts.
                SQLiteStatement stmt = mDataBase.compileStatement(command);
                stmt.execute();

                for (LostObject l: lostobjectsFromJSon) {
                    ContentValues values = insertValues(l);
                    long res = mDataBase.insert(KEY_LOST_TABLE, null, values);
                    // A failed insert is logged and skipped without changing the task's result.
                    if (res == -1) {
                        debug("Error al insertar lost object " + mDataBase);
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
            SharedPrefManager.getInstance(context).setLostobjectsDateNextUpdate(formattedDate);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Called on the main thread whatever the result.
            callback.updateDone();
            debug("RESULTADO = "+result);
        }

    }
    /**
     * Holder with public fields; id carries lostId only for objects read from the table.
     */
    public static class LostObject {
        public int id;
        public String date;
        public String title;
        public String description;

        public LostObject(int id, String date, String title, String description) {

            this.date=date;
            this.title=title;
            this.description=description;
            this.id=id;
        }
        /**
         * Delegates to DBManager.sqlInsertString. Hashtable rejects null values, so a null date,
         * title or description throws NullPointerException, and id is not included.
         */
        public String insertString() {

            Hashtable<String, String> valores=new Hashtable<>();
            valores.put(KEY_LOST_DATE,date);
            valores.put(KEY_LOST_TITLE,title);
            valores.put(KEY_LOST_DESCRIPTION,description);
            return DBManager.sqlInsertString(KEY_LOST_TABLE,valores);
        }

    }

}
