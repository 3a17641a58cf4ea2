package es.calnono.tus.HTTPClient;

import es.calnono.tus.Globales;
import es.calnono.tus.Model.Estimation;
import es.calnono.tus.Model.LineEstimation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pide al servidor de datos abiertos las estimaciones de llegada de una parada. La petición es
 * síncrona: quien llama debe hacerlo fuera del hilo principal.
 */
public class HttpController {
    /**
     * The stop id is appended unencoded right after "parada=", so it must stay the last query
     * parameter; stop 12 ends the address with parada=12.
     */
    private static final String URL_ESTIMACIONES = "https://datos.calnono.es/api/rest/datasets/tus_estimaciones.json?parada=";
    /**
     * Used as both connect and read timeout, so each phase can wait up to 10 seconds.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * Cada fila de "resources" es una llegada (dc:linea, dc:tiempo en segundos, dc:destino); se
     * agrupan por línea en el orden en que llegan. Si algo falla el observador recibe false y se
     * devuelve una lista vacía.
     */
    public ArrayList<LineEstimation> start(Integer stopId, I_HttpControllerObserver observer)
    {
        ArrayList<LineEstimation> result = new ArrayList<>();
        try {
            JSONObject json = getJSON(URL_ESTIMACIONES + stopId);
            JSONArray rows = json.getJSONArray("resources");

            // LinkedHashMap keeps lines in order of their first arrival row; a plain HashMap would
            // reorder the result.
            LinkedHashMap<Integer, ArrayList<Estimation>> byLine = new LinkedHashMap<>();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                Integer line = row.getInt("dc:linea");
                Estimation estimation = new Estimation(row.getInt("dc:tiempo"), row.getString("dc:destino"));
                // The first row of a line opens its list; later rows of the same line are appended
                // to it.
                if (!byLine.containsKey(line)) {
                    byLine.put(line, new ArrayList<Estimation>());
                }
                byLine.get(line).add(estimation);
            }
            for (Map.Entry<Integer, ArrayList<Estimation>> entry : byLine.entrySet()) {
                result.add(new LineEstimation(entry.getKey(), entry.getValue()));
            }
        } catch (IOException | JSONException e) {
            // A single row missing a key fails the whole request, and any groups already built are
            // dropped.
            debug("Error al pedir estimaciones de la parada " + stopId + ": " + e);
            observer.httpHandler(false, null);
            return new ArrayList<>();
        }

        debug("Parada " + stopId + ": estimaciones de " + result.size() + " lineas");
        // The observer runs on the calling thread, before start returns.
        observer.httpHandler(true, result);
        return result;
    }

    /**
     * GET de un documento JSON; un estado distinto de 200 cuenta como error.
     */
    static JSONObject getJSON(String address) throws IOException, JSONException
    {
        debug("url=" + address);
        HttpURLConnection urlConnection = openConnection(address);
        try {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
            StringBuilder str = new StringBuilder();
            String line;
            // readLine strips the line breaks, which JSON does not need between tokens.
            while ((line = in.readLine()) != null) {
                str.append(line);
            }
            in.close();
            return new JSONObject(str.toString());
        } finally {
            // Runs even when reading or parsing throws.
            urlConnection.disconnect();
        }
    }

    /**
     * Returns a connected connection only when the status is 200. On any other status it
     * disconnects before throwing, so the caller disconnects only on success.
     */
    static HttpURLConnection openConnection(String address) throws IOException
    {
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(address).openConnection();
        urlConnection.setConnectTimeout(TIMEOUT_MS);
        urlConnection.setReadTimeout(TIMEOUT_MS);
        urlConnection.connect();
        int status = urlConnection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            urlConnection.disconnect();
            throw new IOException("status=" + status + " en " + address);
        }
        return urlConnection;
    }

    private static void debug(String msg)
    {
        Globales.depurar("HttpController: " + msg);
    }
}
