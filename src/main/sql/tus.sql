-- Red de ejemplo para el asset tus.sqlite (sqlite3 -bail tus.sqlite ".read tus.sql").
-- Cuatro líneas alrededor del centro (43.4623,-3.8100); horarios y calendario generados.

CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE Stops (stopId INTEGER PRIMARY KEY, name TEXT NOT NULL, latitude REAL NOT NULL, longitude REAL NOT NULL);
CREATE TABLE Lines (lineId INTEGER PRIMARY KEY, shortName TEXT NOT NULL, longName TEXT NOT NULL, color TEXT NOT NULL, sequence INTEGER NOT NULL);
CREATE TABLE StopLines (stopId INTEGER NOT NULL, lineId INTEGER NOT NULL);
CREATE TABLE RoutePoints (routeId INTEGER NOT NULL, latitude REAL NOT NULL, longitude REAL NOT NULL, sequence INTEGER NOT NULL, distance REAL NOT NULL);
CREATE TABLE Trips (routeId INTEGER NOT NULL, lineId INTEGER NOT NULL, tripId INTEGER PRIMARY KEY, direction INTEGER NOT NULL, destination TEXT NOT NULL, calendarId INTEGER NOT NULL);
CREATE TABLE StopTimes (stopId INTEGER NOT NULL, time TEXT NOT NULL, sequence INTEGER NOT NULL, tripId INTEGER NOT NULL);
CREATE TABLE CalendarDates (date TEXT NOT NULL, calendarId INTEGER NOT NULL);

INSERT INTO Stops VALUES
 (101, 'Plaza Mayor', 43.4623, -3.8100),
 (102, 'Avenida del Puerto', 43.4610, -3.8060),
 (103, 'Estación de Autobuses', 43.4600, -3.8130),
 (104, 'Calle Real', 43.4640, -3.8120),
 (105, 'Paseo Marítimo', 43.4655, -3.8040),
 (106, 'Hospital General', 43.4580, -3.8185),
 (107, 'Universidad', 43.4635, -3.8225),
 (108, 'Mercado Central', 43.4628, -3.8075),
 (109, 'Parque de la Alameda', 43.4665, -3.8150),
 (110, 'Barrio Alto', 43.4692, -3.8195),
 (111, 'Polígono Norte', 43.4712, -3.8095),
 (112, 'Playa Larga', 43.4682, -3.7995);

-- sequence decide el orden de las listas de líneas; no coincide con lineId a propósito.
INSERT INTO Lines VALUES
 (5, '1', 'Estación de Autobuses - Playa Larga', 'E30613', 1),
 (2, '2', 'Hospital General - Polígono Norte', '0072BC', 2),
 (7, '3', 'Universidad - Avenida del Puerto', '009640', 3),
 (4, '4', 'Barrio Alto - Hospital General', 'F39200', 4);

-- Datos de trabajo (no quedan en el fichero): paradas de cada línea en el sentido 0,
-- y servicio de cada línea (primera y última salida en minutos desde las 00:00, frecuencia,
-- salidas de madrugada con minuto > 1440, calendario; 1 = todos los días, 2 = laborables).
CREATE TEMP TABLE LineStops (lineId INTEGER, pos INTEGER, stopId INTEGER);
INSERT INTO LineStops VALUES
 (5,1,103),(5,2,101),(5,3,108),(5,4,102),(5,5,105),(5,6,112),
 (2,1,106),(2,2,103),(2,3,101),(2,4,104),(2,5,109),(2,6,111),
 (7,1,107),(7,2,104),(7,3,101),(7,4,108),(7,5,102),
 (4,1,110),(4,2,109),(4,3,107),(4,4,106);
CREATE TEMP TABLE Service (lineId INTEGER, firstDep INTEGER, lastDep INTEGER, headway INTEGER, night1 INTEGER, night2 INTEGER, calendarId INTEGER);
INSERT INTO Service VALUES
 (5, 390, 1410, 20, 1455, 1485, 1),
 (2, 390, 1410, 20, 1430, 1465, 1),
 (7, 390, 1410, 30, NULL, NULL, 1),
 (4, 420, 1260, 30, NULL, NULL, 2);

-- Rutas: routeId = lineId*10 + sentido; el sentido 1 recorre las paradas al revés.
CREATE TEMP TABLE RouteStops AS
 SELECT ls.lineId, d.dir, ls.lineId*10 + d.dir AS routeId,
        CASE d.dir WHEN 0 THEN ls.pos ELSE n.cnt + 1 - ls.pos END AS seq, ls.stopId
 FROM LineStops ls
 JOIN (SELECT lineId, count(*) AS cnt FROM LineStops GROUP BY lineId) n ON n.lineId = ls.lineId
 JOIN (SELECT 0 AS dir UNION ALL SELECT 1) d;

INSERT INTO StopLines SELECT DISTINCT stopId, lineId FROM LineStops ORDER BY stopId, lineId;

-- Tres puntos por tramo entre paradas más la última parada; distance en metros acumulados.
INSERT INTO RoutePoints
WITH RECURSIVE k(f) AS (SELECT 0 UNION ALL SELECT f + 1 FROM k WHERE f < 2),
pts AS (
 SELECT a.routeId, (a.seq - 1)*3 + k.f + 1 AS sequence,
        sa.latitude + (sb.latitude - sa.latitude)*k.f/3.0 AS latitude,
        sa.longitude + (sb.longitude - sa.longitude)*k.f/3.0 AS longitude
 FROM RouteStops a JOIN RouteStops b ON b.routeId = a.routeId AND b.seq = a.seq + 1
 JOIN Stops sa ON sa.stopId = a.stopId JOIN Stops sb ON sb.stopId = b.stopId, k
 UNION ALL
 SELECT r.routeId, (r.seq - 1)*3 + 1, s.latitude, s.longitude
 FROM RouteStops r JOIN Stops s ON s.stopId = r.stopId
 WHERE r.seq = (SELECT max(seq) FROM RouteStops x WHERE x.routeId = r.routeId)),
acc(routeId, sequence, latitude, longitude, distance) AS (
 SELECT routeId, sequence, latitude, longitude, 0.0 FROM pts WHERE sequence = 1
 UNION ALL
 SELECT p.routeId, p.sequence, p.latitude, p.longitude,
        acc.distance + sqrt(((p.latitude - acc.latitude)*111320)*((p.latitude - acc.latitude)*111320)
                          + ((p.longitude - acc.longitude)*80800)*((p.longitude - acc.longitude)*80800))
 FROM acc JOIN pts p ON p.routeId = acc.routeId AND p.sequence = acc.sequence + 1)
SELECT routeId, round(latitude, 6), round(longitude, 6), sequence, round(distance, 1) FROM acc ORDER BY routeId, sequence;

-- Salidas desde cabecera cada headway minutos entre firstDep y lastDep, más las de madrugada.
CREATE TEMP TABLE Departures AS
WITH RECURSIVE dep(lineId, m) AS (
 SELECT lineId, firstDep FROM Service
 UNION ALL
 SELECT dep.lineId, dep.m + s.headway FROM dep JOIN Service s ON s.lineId = dep.lineId
 WHERE dep.m + s.headway <= s.lastDep)
SELECT lineId, m FROM dep
UNION ALL SELECT lineId, night1 FROM Service WHERE night1 IS NOT NULL
UNION ALL SELECT lineId, night2 FROM Service WHERE night2 IS NOT NULL;

-- tripId = routeId*1000 + número de salida, así los viajes de una ruta quedan seguidos.
INSERT INTO Trips
SELECT r.routeId, r.lineId,
       r.routeId*1000 + (SELECT count(*) FROM Departures d2 WHERE d2.lineId = d.lineId AND d2.m < d.m) + 1,
       r.dir, s.name, sv.calendarId
FROM Departures d
JOIN (SELECT DISTINCT lineId, dir, routeId FROM RouteStops) r ON r.lineId = d.lineId
JOIN RouteStops last ON last.routeId = r.routeId
 AND last.seq = (SELECT max(seq) FROM RouteStops x WHERE x.routeId = r.routeId)
JOIN Stops s ON s.stopId = last.stopId
JOIN Service sv ON sv.lineId = d.lineId;

-- Tres minutos entre paradas; las horas que pasan de medianoche caen en 1970-01-02.
INSERT INTO StopTimes
SELECT rs.stopId,
       datetime('1970-01-01', '+' || (d.m + (rs.seq - 1)*3) || ' minutes'),
       rs.seq, t.tripId
FROM Trips t
JOIN Departures d ON d.lineId = t.lineId
 AND t.tripId = t.routeId*1000 + (SELECT count(*) FROM Departures d2 WHERE d2.lineId = d.lineId AND d2.m < d.m) + 1
JOIN RouteStops rs ON rs.routeId = t.routeId
ORDER BY t.tripId, rs.seq;

-- Desde 30 días antes de generar el fichero hasta un año después.
INSERT INTO CalendarDates
WITH RECURSIVE days(d) AS (
 SELECT date('now', '-30 days')
 UNION ALL
 SELECT date(d, '+1 day') FROM days WHERE d < date('now', '+365 days'))
SELECT d, 1 FROM days
UNION ALL
SELECT d, 2 FROM days WHERE strftime('%w', d) BETWEEN '1' AND '5'
ORDER BY 1, 2;

CREATE INDEX StopTimesTrip ON StopTimes (tripId, sequence);
CREATE INDEX StopTimesStop ON StopTimes (stopId);
CREATE INDEX CalendarDatesDate ON CalendarDates (date);
