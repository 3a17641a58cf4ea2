/*
 * Keeps a local SQLite table of top-up points in step with a remote JSON dataset, and opens a
 * point's location in a map app. updateShops compares the current time with a next-update time
 * kept in shared preferences and, when that time has passed or was never set, starts
 * GetShopsAsync. On a background thread the task downloads the JSON and turns each entry of its
 * resources array into a Shop. It then deletes every row of the shops table, inserts the new ones,
 * and only after that stores a next-update time two days ahead. A failed download or parse returns
 * false before the stored time changes, so the next updateShops call tries again.
 */
package es.calnono.tus.Model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.AsyncTask;

import es.calnono.tus.Globales;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopsManager
{
    /**
     * Looked up in the app's own database directory through Context.getDatabasePath.
     */
    final private String shopDatabaseFileName = "shops.sqlite";

    public static String kDescripcionMaquina = "Máquina Desatendida";
    public static String kDescripcionTotem = "Tótem multimedia";

  public ShopsManager ()
  {
  }


  public static void launchGeoUrlShop(Context mContext, TopupShop shop)
  {
    String uri = "geo:" + shop.getLatitude() + "," + shop.getLongitude() + "?q=(" + Uri.encode (shop.getTitle()) + ")@" + shop.getLatitude() + "," + shop.getLongitude();
    mContext.startActivity(new Intent(Intent.ACTION_VIEW,
            Uri.parse(uri)));
  }

    /**
     * Si hay que pedir los shops otra vez lo pide
     */
  public void updateShops (Context mContext)
  {
      boolean needUpdate = false;
      SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance(mContext);

      String nextDate = sharedPrefManager.getShopDateNextUpdate();
      // A null or empty value means no download has succeeded yet, so one is forced.
      if (nextDate == null || nextDate.isEmpty()) {
          debug ("Hay que actualizar pues no se ha hecho nunca");
          needUpdate = true;
      } else {
          debug ("Hay que actualizar shops el " + nextDate);
          // The stored time uses this same pattern. Every field is zero-padded and written from
          // year down to second, so plain string comparison orders the two values as times.
          SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          String now = formatter.format(new Date());

          // Only a strictly later time triggers a download; equal strings do not.
          if (now.compareTo(nextDate) > 0) {
              //ahora es mayor
              needUpdate = true;
              debug ("Hoy " + now + " es mayor que " + nextDate + ", Hay que actualizar");
          } else {
              debug ("** No hay que actualizar");
              needUpdate = false;
          }
      }

      if (needUpdate) {
          GetShopsAsync getTask = new GetShopsAsync();
          // The context must be set before execute, because doInBackground uses it for the
          // database path and the preferences.
          getTask.context = mContext;
          getTask.execute();
      }

  }

  /**
   * GetShopsAsync also logs through this method, so its messages carry the same prefix.
   */
  private void debug (String msg)
  {
    Globales.depurar ("ShopsManager: " + msg);
  }

    /**
     * One parsed dataset entry; every value, the coordinates included, stays the raw string taken
     * from the JSON.
     */
    private class Shop
    {
        String latitude;
        String longitude;
        String address;
        String city;
        String name;
        String type;

        /**
         * Returns the dataset's type text unchanged, so that is what the type column stores.
         */
        public String typeDesc ()
        {
             return type;
        }

        /**
         * Builds SQL insert text for the shops table from the same six columns that insertValues
         * uses, by way of DBManager.
         */
        public String insertString ()
        {
            Hashtable <String, String> insertData = new Hashtable <String, String> ();
            insertData.put ("name", name);
            insertData.put ("address", address);
            insertData.put ("latitude", latitude);
            insertData.put ("longitude", longitude);
            insertData.put ("city", city);
            insertData.put ("type", typeDesc ());
            return DBManager.sqlInsertString ("shops", insertData);
        }

        /**
         * Column values for one row; the keys must match the shops table's column names, or insert
         * returns -1.
         */
        public ContentValues insertValues ()
        {
            ContentValues values = new ContentValues ();
            values.put ("name", name);
            values.put ("address", address);
            values.put ("latitude", latitude);
            values.put ("longitude", longitude);
            values.put ("city", city);
            values.put ("type", typeDesc ());
            return values;
        }
    }

    /**
     * Downloads and stores the dataset off the main thread; onPostExecute only logs the Boolean
     * result.
     */
    private class GetShopsAsync extends AsyncTask<String, String, Boolean> {
        public Context context = null;

        protected void onPreExecute() {
        }

        protected Boolean doInBackground(String... params) {
            // A null here means a network or parse error, which ends the task before the table or
            // the next-update time is touched.
            JSONObject json = getShopsFromOpenData();

            if (json == null) {
                debug("Error al recibir");
                return false;
            }

            //Recibido
            try {
                JSONArray shops;
                // Every entry is parsed into this list before the database is opened, so a bad
                // entry throws and leaves the existing rows in place.
                ArrayList<Shop> shopArray = new ArrayList<Shop>();

                shops = json.getJSONArray("resources");
                for (int i = 0; i < shops.length(); i++) {
                    JSONObject shop = shops.getJSONObject(i);

                    // getString throws JSONException when a key is absent, so each entry must
                    // carry all ten keys, including those not copied into the Shop.
                    String shopPostalCode = shop.getString("dc:ubicacion_codigo_postal");
                    String shopType = shop.getString("dc:tipo_expendedor");
                    String shopProvince = shop.getString("dc:ubicacion_provincia");
                    String shopName = shop.getString("dc:title");
                    String shopDate = shop.getString("dc:modified");
                    String shopAddress = shop.getString("dc:ubicacion_calle");
                    String shopCity = shop.getString("dc:ubicacion_ciudad");
                    String shopTown = shop.getString("dc:ubicacion_poblacion");
                    String shopLongitude = shop.getString("dc:ubicacion_longitud");
                    String shopLatitude = shop.getString("dc:ubicacion_latitud");

                    Shop newShop = new Shop();
                    newShop.address = shopAddress;
                    newShop.city = shopCity;
                    newShop.latitude = shopLatitude;
                    newShop.longitude = shopLongitude;
                    newShop.name = shopName;
                    newShop.type = shopType;

                    shopArray.add (newShop);
                }

                //Actualizar la BBDD de shops
                String dbPath = context.getDatabasePath(shopDatabaseFileName).getPath();

                // Flag 0 opens the file read-write without creating it, so the database and its
                // shops table must already exist.
                SQLiteDatabase myDb = SQLiteDatabase.openDatabase(dbPath, null, 0);
                if (myDb == null) {
                    debug("No puedo abrir la base de datos " + dbPath);
                    return false;
                }

                // The old rows go first, so afterwards the table holds only this download's rows,
                // minus any whose insert failed.
                String sqlBorrados = "delete from shops";
                SQLiteStatement insertStatement = myDb.compileStatement(sqlBorrados);

                insertStatement.execute();

                for (Shop shop : shopArray) {
                    ContentValues values = shop.insertValues ();
                    // insert returns -1 on failure; the row is logged and skipped, and the loop
                    // goes on.
                    long result = myDb.insert("shops", null, values);
                    if (result == -1) {
                        debug("Error al insertar shop " + myDb);
                        debug("Valores = " + values);
                    }
                }
                myDb.close();
            } catch (org.json.JSONException e) {
                debug("JSON Exception: " + e);
                return false;
            }


            //Cuando lo recibo actualizo la nueva fecha hoy + 2 dias
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Reached only after parsing and storing finish. For example, a download at 10:00 sets
            // the next one for 10:00, daysToNextUpdate days later.
            Calendar c1 = Calendar.getInstance();
            c1.setTime(new java.util.Date());
            c1.add(Calendar.DATE, daysToNextUpdate);
            String nextUpdateDate = formatter.format(c1.getTime());
            debug("Nueva fecha " + nextUpdateDate);

            SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance(context);
            sharedPrefManager.setShopDateNextUpdate(nextUpdateDate);

            return true;
        }

    protected void onPostExecute(Boolean result) {
      debug ("RESULTADO = " + result);
    }
  }

    /**
     * Reads the whole response body, trimming each line and joining the lines with no separator,
     * then parses it as one JSON object. It returns null on a malformed URL, an I/O error or
     * invalid JSON. The status code is only logged; for an error status, getInputStream throws
     * IOException and the method returns null.
     */
    private JSONObject getShopsFromOpenData ()
    {
        String result = "";
        HttpURLConnection urlConnection = null;

        try {
            //Connect
            URL url = new URL ("http://datos.calnono.es/rest/datasets/tus_puntos_recarga.json");
            debug ("url=" + url);
            urlConnection = (HttpURLConnection) url.openConnection ();
            urlConnection.connect ();
            int status = urlConnection.getResponseCode ();
            debug ("status=" + status);

            BufferedReader in = new BufferedReader (
                    new InputStreamReader(
                            urlConnection.getInputStream(), "utf-8"));

            StringBuilder str = new StringBuilder();
            String line = "";
            while ((line = in.readLine()) != null) {
                str.append(line.trim());
            }

            result = str.toString();
            debug ("Recibido string=" + result);

            JSONObject json = new JSONObject (result);
            debug ("json=" + json);
            return json;

        } catch (MalformedURLException e) {
            debug ("IO Exception " + e);
            return null;
        } catch (java.io.IOException e) {
            debug ("IO Exception " + e);
            return null;
        } catch (org.json.JSONException e) {
            debug("Error JSON parsing data " + e.toString());
            return null;
        } finally {
            // Releases the connection and the response stream that the reader wraps
            if (urlConnection != null) urlConnection.disconnect ();
        }

    }


  /**
   * Shared instance created when the class loads; the object holds only the constant file name and
   * day count, so any instance behaves the same.
   */
  public static ShopsManager sharedInstance = new ShopsManager ();

  /**
   * Days added to the current time to get the next-update time after a successful download.
   */
  private final int daysToNextUpdate = 2;

}
