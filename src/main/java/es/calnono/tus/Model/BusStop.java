package es.calnono.tus.Model;

import android.location.Location;

import java.util.ArrayList;

/**
 * Clase para representar una parada
 */
public class BusStop {

    private String mTitle;
    private Integer mTusId;
    private double mLatitude;
    private double mLongitude;
    /**
     * Metros hasta la posición de referencia; 0 mientras no se calcule, porque las listas se
     * ordenan por este valor aunque no se haya fijado.
     */
    private Integer mDistance = 0;
    private String mInfo;
    /**
     * Horas de paso "HH:mm" de los trayectos que pasan por la parada.
     */
    private ArrayList<String> mHorasPaso = new ArrayList<>();

    public BusStop(String title, Integer tusId, double lat, double lng) {
        mTitle = title;
        mTusId = tusId;
        mLatitude = lat;
        mLongitude = lng;
    }

    public String getTitle() { return mTitle; }
    public Integer getTusId() { return mTusId; }
    public double getLatitude() { return mLatitude; }
    public double getLongitude() { return mLongitude; }

    /**
     * Una Location nueva en cada llamada, con la latitud y longitud de la parada.
     */
    public Location getLocation() {
        // Built anew on each call, so callers can modify it without touching the stop.
        Location location = new Location("");
        location.setLatitude(mLatitude);
        location.setLongitude(mLongitude);
        return location;
    }

    public Integer getDistance() { return mDistance; }
    public void setDistance(Integer distance) { mDistance = distance; }
    /**
     * Returns the live list, not a copy; callers fill it in place.
     */
    public ArrayList<String> getHorasPaso() { return mHorasPaso; }
    public String getInfo() { return mInfo; }
    public void setInfo(String info) { mInfo = info; }
}
