package es.calnono.tus.Model;

import android.location.Location;

/**
 * Un punto de recarga de la tarjeta: tienda, tótem o máquina.
 */
public class TopupShop {

    private String mTitle;
    private String mAddress;
    private String mType;
    private double mLatitude;
    private double mLongitude;
    /**
     * Metros hasta el centro de la búsqueda; 0 mientras no se calcule.
     */
    private Integer mDistance = 0;

    public TopupShop(String title, String address, String type, double lat, double lng) {
        mTitle = title;
        mAddress = address;
        mType = type;
        mLatitude = lat;
        mLongitude = lng;
    }

    public String getTitle() { return mTitle; }
    public String getAddress() { return mAddress; }
    public String getType() { return mType; }
    public double getLatitude() { return mLatitude; }
    public double getLongitude() { return mLongitude; }

    /**
     * Built anew on each call, so callers can modify it without touching the shop.
     */
    public Location getLocation() {
        Location location = new Location("");
        location.setLatitude(mLatitude);
        location.setLongitude(mLongitude);
        return location;
    }

    public Integer getDistance() { return mDistance; }
    public void setDistance(Integer distance) { mDistance = distance; }

    /**
     * Texto del marcador en el mapa: dirección y tipo, p. ej. "Calle Alta 3 - Estanco".
     */
    public String getInfo() {
        // A null address or type is concatenated as the text "null".
        return mAddress + " - " + mType;
    }
}
