package es.calnono.tus.HTTPClient;

import android.content.Context;
import android.os.AsyncTask;

import es.calnono.tus.Globales;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pregunta en segundo plano al servidor de datos abiertos si hay una base de datos de horarios más
 * nueva que la fecha dada y, si la hay, la descarga a un fichero de la caché.
 */
public class HttpGTFSController {
    /**
     * The time stamp is URL-encoded before it is appended after "fecha=".
     */
    private static final String URL_GTFS = "https://datos.calnono.es/api/rest/datasets/tus_gtfs.json?fecha=";
    private static final String GTFS_FILE_NAME = "tus_gtfs.sqlite";

    /**
     * timeStamp en formato yyyyMMddHHmmss. El observador se llama una vez, en el hilo principal.
     */
    public void start(Context context, String timeStamp, I_GTFSControllerObserver observer)
    {
        GetGTFSAsync task = new GetGTFSAsync();
        // Every download goes to the same cache file, so a new one overwrites the previous one.
        task.file = new File(context.getCacheDir(), GTFS_FILE_NAME);
        task.timeStamp = timeStamp;
        task.observer = observer;
        // Runs in the background; onPostExecute then calls the observer once on the main thread.
        task.execute();
    }

    private static void debug(String msg)
    {
        Globales.depurar("HttpGTFSController: " + msg);
    }

    /**
     * La respuesta trae en "resources" una fila (dc:fecha, dc:url) si hay horarios nuevos, o
     * ninguna si no los hay.
     */
    private static class GetGTFSAsync extends AsyncTask<Void, Void, Boolean> {
        File file;
        String timeStamp;
        String newTimeStamp;
        I_GTFSControllerObserver observer;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject json = HttpController.getJSON(URL_GTFS + URLEncoder.encode(timeStamp, "utf-8"));
                JSONArray rows = json.getJSONArray("resources");
                // No rows means no newer database; the cache file is left untouched.
                if (rows.length() == 0) {
                    debug("No hay horarios nuevos desde " + timeStamp);
                    return false;
                }
                // Only the first row is used, even when the server sends more than one.
                JSONObject row = rows.getJSONObject(0);
                String fecha = row.getString("dc:fecha");
                String url = row.getString("dc:url");

                HttpURLConnection urlConnection = HttpController.openConnection(url);
                InputStream in = urlConnection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int length;
                // Copies in 8 KB blocks until read reports the end of the stream.
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
                out.close();
                in.close();
                urlConnection.disconnect();

                debug("Horarios nuevos " + fecha + " descargados en " + file + " (" + file.length() + " bytes)");
                // Set only after the copy has finished, so it is read only on the success path.
                newTimeStamp = fecha;
                return true;
            } catch (Exception e) {
                debug("Error al buscar horarios nuevos: " + e);
                file.delete();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread. Success passes the file and the server's date; failure or
            // no update passes nulls.
            if (result) {
                observer.gtfsHandler(true, file, newTimeStamp);
            } else {
                observer.gtfsHandler(false, null, null);
            }
        }
    }
}
