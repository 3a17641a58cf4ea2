package es.calnono.tus.Model;

import android.support.annotation.NonNull;

import java.util.ArrayList;

/**
 * Clase para representar una línea; el orden natural es el de su secuencia, el mismo que usan
 * las consultas de líneas.
 */
public class BusLine implements Comparable<BusLine> {

    private Integer mLineId;
    private String mShortName;
    private String mLongName;
    /**
     * compareTo unboxes this value, so a line with a null sequence throws while sorting.
     */
    private Integer mSequence;
    private String mColor;
    /**
     * Null until setNextArrivals is called.
     */
    private ArrayList<NextArrival> mNextArrivals;

    /**
     * color es el hexadecimal sin '#', p. ej. "E30613".
     */
    public BusLine(Integer lineId, String shortName, String longName, Integer sequence, String color) {
        mLineId = lineId;
        mShortName = shortName;
        mLongName = longName;
        mSequence = sequence;
        mColor = color;
    }

    public Integer getLineId() { return mLineId; }
    public String getShortName() { return mShortName; }
    public String getLongName() { return mLongName; }
    public void setLongName(String longName) { mLongName = longName; }
    public Integer getSequence() { return mSequence; }
    public String getColor() { return mColor; }
    public ArrayList<NextArrival> getNextArrivals() { return mNextArrivals; }
    public void setNextArrivals(ArrayList<NextArrival> nextArrivals) { mNextArrivals = nextArrivals; }

    @Override
    public int compareTo(@NonNull BusLine bl) {
        // Ascending by sequence. Equal sequences compare as 0, so their relative order depends on
        // the sort used.
        return this.getSequence().compareTo(bl.getSequence());
    }
}
