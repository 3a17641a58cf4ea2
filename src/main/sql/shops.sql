-- Puntos de recarga de ejemplo para el asset shops.sqlite (sqlite3 -bail shops.sqlite ".read shops.sql").
-- Los tipos 'Tótem multimedia' y 'Máquina Desatendida' son los que filtra ShopsManager.

CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE shops (name TEXT, address TEXT, city TEXT, type TEXT, latitude REAL, longitude REAL);

INSERT INTO shops VALUES
 ('Tótem Plaza Mayor', 'Plaza Mayor 1', 'Villamar', 'Tótem multimedia', 43.4625, -3.8098),
 ('Tótem Estación de Autobuses', 'Calle de la Estación 2', 'Villamar', 'Tótem multimedia', 43.4602, -3.8127),
 ('Máquina Hospital General', 'Avenida de la Salud 10', 'Villamar', 'Máquina Desatendida', 43.4583, -3.8181),
 ('Máquina Universidad', 'Calle de los Estudiantes 4', 'Villamar', 'Máquina Desatendida', 43.4637, -3.8221),
 ('Estanco La Esquina', 'Calle Real 15', 'Villamar', 'Estanco', 43.4642, -3.8116),
 ('Estanco del Puerto', 'Avenida del Puerto 22', 'Villamar', 'Estanco', 43.4612, -3.8064),
 ('Estanco Barrio Alto', 'Calle de la Cuesta 7', 'Villamar', 'Estanco', 43.4689, -3.8191),
 ('Kiosco El Mercado', 'Plaza del Mercado 3', 'Villamar', 'Kiosco', 43.4630, -3.8079),
 ('Kiosco La Alameda', 'Paseo de la Alameda 1', 'Villamar', 'Kiosco', 43.4667, -3.8146),
 ('Librería Marina', 'Paseo Marítimo 30', 'Villamar', 'Librería', 43.4653, -3.8044),
 ('Papelería Norte', 'Calle del Polígono 5', 'Villamar', 'Papelería', 43.4708, -3.8099);
