/*
 * Holds one bus line trip and passes it between components as a Parcelable. It carries
 * identifiers, display names, a colour, a destination, a direction, a route, an ordered list of
 * stops and an optional list of next arrivals. The first and last stops supply the trip's start
 * and end names and its start stop id, with fallback values when the list is empty. The Parcel
 * constructor and writeToParcel mirror each other: the seven scalar fields, then a stop count,
 * then each stop's title, id, coordinates and passing times.
 */
package es.calnono.tus.Model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
* Clase para representar una línea
*/
public class TripLine implements Parcelable {

    private Integer mLineId;
    private String mShortName;
    private String mLongName;
    private String mColor;
    private String mDestination;
    private Integer mDirection;
    private Integer mRouteId;

    /**
     * Null unless set through the eight-argument constructor or setNextArrivals.
     */
    private ArrayList<NextArrival> mNextArrivals;
    /**
     * Starts empty in every constructor; with no setter, callers fill it through the list that
     * getStops returns, which is this same object.
     */
    private ArrayList<BusStop> mStops = new ArrayList<BusStop>();

    public ArrayList<BusStop> getStops() { return mStops; }
    /**
     * These two throw IndexOutOfBoundsException on an empty list; the name and id helpers below
     * check the size first.
     */
    public BusStop getFirstStop() { return mStops.get (0); }
    public BusStop getLastStop() { return mStops.get (mStops.size()-1); }

  public String getNombreParadaInicio () {
    // "???" stands in for the name when no stops are loaded.
    if (mStops.size () == 0) return "???";
    return getFirstStop().getTitle ();
  }

  public String getNombreParadaFin () {
    if (mStops.size () == 0) return "???";
    return getLastStop().getTitle ();
  }

  public String getNombreParadasInicioFin () {
    // Joins the two names with a dash, for example A-B, or ???-??? when there are no stops.
    return getNombreParadaInicio () + "-" + getNombreParadaFin ();
  }

  public int getStopIdInicio () {
    // -1 marks a trip with no stops.
    if (mStops.size () == 0) return -1;
    return mStops.get (0).getTusId ();
  }

    public void depurar(String texto) {
  }

    /**
     * Lets Android rebuild a TripLine from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<TripLine> CREATOR = new Parcelable.Creator<TripLine>() {
        @Override
        public TripLine createFromParcel(Parcel parcel) {
            return new TripLine(parcel);
        }

        @Override
        public TripLine[] newArray(int arraySize) {
            return new TripLine[arraySize];
        }
    };

    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one side alone
     * corrupts every later field. The stops are parcelled with their times, so a screen rebuilt
     * from its saved state still lists them; next arrivals are not, and stay null.
     */
    public TripLine(Parcel parcel) {
        mLineId = parcel.readInt();
        mShortName = parcel.readString();
        mLongName = parcel.readString();
        mColor = parcel.readString();
        mDestination = parcel.readString();
        mDirection = parcel.readInt();
        mRouteId = parcel.readInt();
        // The count written by writeToParcel drives the loop; a count of 0 leaves mStops empty.
        for (int i = parcel.readInt(); i > 0; i--) {
            BusStop stop = new BusStop(parcel.readString(), parcel.readInt(), parcel.readDouble(), parcel.readDouble());
            // The passing times are read into the list that getHorasPaso returns for the new stop.
            parcel.readStringList(stop.getHorasPaso());
            mStops.add(stop);
        }
    }

  /**
   * Leaves next arrivals null and the stop list empty.
   */
  public TripLine(Integer LineId, String ShortName, String LongName, String Color, String Destination, Integer Direction, Integer RouteId) {
    mLineId = LineId;
    mShortName = ShortName;
    mLongName = LongName;
    mColor = Color;
    mDestination = Destination;
    mDirection = Direction;
    mRouteId = RouteId;
    mNextArrivals = null;
  }

    /**
     * Stores the given arrivals list itself, not a copy, so later changes to it show through
     * getNextArrivals.
     */
    public TripLine(Integer LineId, String ShortName, String LongName, String Color, String Destination, Integer Direction, Integer RouteId, ArrayList<NextArrival> NextArrivals) {
        mLineId = LineId;
        mShortName = ShortName;
        mLongName = LongName;
        mColor = Color;
        mDestination = Destination;
        mDirection = Direction;
        mRouteId = RouteId;
        mNextArrivals = NextArrivals;
    }

    public Integer getLineId() { return mLineId; }
    public void setLineId(Integer lineId) { mLineId = lineId; }
    public String getShortName() { return mShortName; }
    public void setShortName(String shortName) { mShortName = shortName; }
    public String getLongName() { return mLongName; }
    public void setLongName(String longName) { mLongName = longName; }
    public String getColor() { return mColor; }
    public void setColor(String color) { mColor = color; }
    public String getDestination() { return mDestination; }
    public void setDestination(String destination) { mDestination = destination; }
    public Integer getRouteId() { return mRouteId; }
    public void setRouteId(Integer routeId) { mRouteId = routeId; }
    public ArrayList<NextArrival> getNextArrivals() { return mNextArrivals; }
    public void setNextArrivals(ArrayList<NextArrival> nextArrivals) { mNextArrivals = nextArrivals; }
    public Integer getDirection() { return mDirection; }
    public void setDirection(Integer direction) { mDirection = direction; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // writeInt unboxes the Integer fields, so a null id, direction or route throws
        // NullPointerException here.
        parcel.writeInt(mLineId);
        parcel.writeString(mShortName);
        parcel.writeString(mLongName);
        parcel.writeString(mColor);
        parcel.writeString(mDestination);
        parcel.writeInt(mDirection);
        parcel.writeInt(mRouteId);
        // The count comes before the stops so the reading side knows how many stop records follow.
        parcel.writeInt(mStops.size());
        for (BusStop stop : mStops) {
            parcel.writeString(stop.getTitle());
            parcel.writeInt(stop.getTusId());
            parcel.writeDouble(stop.getLatitude());
            parcel.writeDouble(stop.getLongitude());
            parcel.writeStringList(stop.getHorasPaso());
        }
    }
}
