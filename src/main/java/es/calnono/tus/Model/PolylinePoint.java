/*
 * A latitude and longitude pair for one point on a route's path, fixed in the constructor since
 * there are no setters.
 */
package es.calnono.tus.Model;

/**
 * Un punto del recorrido de una ruta.
 */
public class PolylinePoint {

    private double mLatitude;
    private double mLongitude;

    public PolylinePoint(double lat, double lng) {
        mLatitude = lat;
        mLongitude = lng;
    }

    public double getLatitude() { return mLatitude; }
    public double getLongitude() { return mLongitude; }
}
