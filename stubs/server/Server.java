// Stand-in for the open-data server (datos.calnono.es, fares-server.example): datasets, stop estimations and timetable database.
// Run by start.sh as `java Server.java <folder of this file>`; http on 127.0.0.1:80, https on 127.0.0.1:443.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Server {
    static final String API = "/api/rest/datasets/";
    static final char[] PASSWORD = "changeit".toCharArray();
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    static Path dir;
    static Path db;

    public static void main(String[] args) throws Exception {
        dir = Paths.get(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
        db = dir.resolve("state/tus.sqlite");

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("state/server.p12"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", Server::handle);
            server.setExecutor(Executors.newFixedThreadPool(4));
            server.start();
        }
        log("listening on 127.0.0.1:80 and 127.0.0.1:443, data in " + dir);
    }

    static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        Map<String, String> query = query(x.getRequestURI().getRawQuery());
        String type = "application/json; charset=utf-8";
        int code = 200;
        byte[] body;
        try {
            switch (path) {
                case "/rest/datasets/tus_puntos_recarga.json":
                case API + "tus_objetos_perdidos.json":
                case "/fares.json":
                    body = Files.readAllBytes(dir.resolve("data" + path.substring(path.lastIndexOf('/'))));
                    break;
                case API + "tus_estimaciones.json":
                    body = estimations(Integer.parseInt(query.get("parada"))).getBytes(UTF_8);
                    break;
                case API + "tus_gtfs.json":
                    body = gtfs(query.get("fecha")).getBytes(UTF_8);
                    break;
                case "/gtfs/tus.sqlite":
                    body = Files.readAllBytes(db);
                    type = "application/vnd.sqlite3";
                    break;
                default:
                    code = 404;
                    body = "{\"error\":\"not found\"}".getBytes(UTF_8);
            }
        } catch (NumberFormatException e) {
            code = 400;
            body = "{\"error\":\"bad request\"}".getBytes(UTF_8);
        } catch (Exception e) {
            code = 500;
            body = "{\"error\":\"server error\"}".getBytes(UTF_8);
            log("error: " + e);
        }
        log(x.getRequestMethod() + " " + x.getRequestURI() + " -> " + code + " (" + body.length + " bytes)");
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    /** Today's next arrivals (at most 2 per line) at the stop after the current local time, soonest first. */
    static String estimations(int stopId) throws Exception {
        LocalDateTime now = LocalDateTime.now();
        String script = ".param set :stop " + stopId + "\n"
                + ".param set :today \"'" + now.toLocalDate() + "'\"\n"
                + ".param set :now \"'1970-01-01 " + now.format(DateTimeFormatter.ofPattern("HH:mm:ss")) + "'\"\n"
                + "SELECT DISTINCT t.lineId, strftime('%s', st.time) - strftime('%s', :now), t.destination, st.time, t.tripId"
                + " FROM StopTimes st JOIN Trips t ON t.tripId = st.tripId JOIN CalendarDates c ON c.calendarId = t.calendarId"
                + " WHERE st.stopId = :stop AND c.date = :today AND st.time > :now ORDER BY st.time, t.lineId;\n";
        Map<String, Integer> perLine = new HashMap<>();
        StringBuilder json = new StringBuilder("{\"resources\":[");
        for (String[] row : sqlite(script)) {
            if (perLine.merge(row[0], 1, Integer::sum) > 2) {
                continue;
            }
            if (json.charAt(json.length() - 1) != '[') {
                json.append(',');
            }
            json.append("{\"dc:parada\":\"").append(stopId).append("\",\"dc:linea\":\"").append(row[0])
                    .append("\",\"dc:tiempo\":\"").append(row[1]).append("\",\"dc:destino\":\"").append(escape(row[2]))
                    .append("\"}");
        }
        return json.append("]}").toString();
    }

    /** The timetable database on offer when it is newer than the client's timestamp. */
    static String gtfs(String since) throws IOException {
        String stamp = TS.format(LocalDateTime.ofInstant(Files.getLastModifiedTime(db).toInstant(), ZoneId.systemDefault()));
        if (since != null && since.compareTo(stamp) >= 0) {
            return "{\"resources\":[]}";
        }
        return "{\"resources\":[{\"dc:fecha\":\"" + stamp + "\",\"dc:url\":\"https://datos.calnono.es/gtfs/tus.sqlite\","
                + "\"dc:tamano\":\"" + Files.size(db) + "\"}]}";
    }

    /** Runs a script with the sqlite3 CLI on the timetable database; one String[] per output row. */
    static List<String[]> sqlite(String script) throws Exception {
        Process p = new ProcessBuilder("sqlite3", "-readonly", "-bail", "-batch", "-separator", "\t", db.toString())
                .redirectErrorStream(true).start();
        try (OutputStream in = p.getOutputStream()) {
            in.write(script.getBytes(UTF_8));
        }
        String out = new String(p.getInputStream().readAllBytes(), UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("sqlite3: " + out.trim());
        }
        List<String[]> rows = new ArrayList<>();
        for (String line : out.split("\n")) {
            if (!line.isEmpty()) {
                rows.add(line.split("\t", -1));
            }
        }
        return rows;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
                }
            }
        }
        return map;
    }

    static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    static synchronized void log(String msg) {
        System.out.println(LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + " " + msg);
    }
}
