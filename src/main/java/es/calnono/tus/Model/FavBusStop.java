/*
 * Holds one favourite stop: its order index, alias, icon, preferred line and the live arrivals at
 * that stop. Two query methods sort the arrival list in place by waiting time. They then either
 * pick the first arrival of the preferred line or keep the arrivals of all other lines.
 */
package es.calnono.tus.Model;

import java.util.ArrayList;
import java.util.Collections;

public class FavBusStop {
    private Integer mIndex;
    private String mAlias;
    private Integer mTusId;
    private ArrayList<NextArrival> mNextArrivals;
    private String mIconName;
    private Integer mFavLineId;

    /**
     * Leaves every field null, including the arrival list that the two query methods read.
     */
    public FavBusStop()
    {
        super();
    }

    public FavBusStop(Integer index, String alias, Integer tusId, String iconName, Integer favLineId)
    {
        this.mIndex = index;
        this.mAlias = alias;
        this.mTusId = tusId;
        this.mIconName = iconName;
        this.mFavLineId = favLineId;
        // Arrivals start as null and must be set before getNoFavNextArrivals or getFavNextArrival
        // is called.
        this.mNextArrivals = null;
    }

    public FavBusStop(Integer index, String alias, Integer tusId, String iconName, Integer favLineId, ArrayList<NextArrival> nextArrivals)
    {
        this.mIndex = index;
        this.mAlias = alias;
        this.mTusId = tusId;
        this.mIconName = iconName;
        this.mFavLineId = favLineId;
        this.mNextArrivals = nextArrivals;
    }

    // Compares line ids by value, treating two nulls as equal
    private static boolean isSameLine(Integer lineId, Integer otherLineId)
    {
        return lineId == null ? otherLineId == null : lineId.equals(otherLineId);
    }

    public ArrayList<NextArrival> getNoFavNextArrivals()
    {
        ArrayList<NextArrival> aux = new ArrayList<>();
        Collections.sort(mNextArrivals);
        for (NextArrival us: mNextArrivals)
        {
            if (!isSameLine(us.getLineId(), mFavLineId))
            {
                aux.add(us);
            }
        }
        return aux;
    }

    /**
     * Returns the smallest waiting time among the preferred line's arrivals, or -1 when none
     * match. With the same example as above, the sorted list is (5, 2), (3, 4), (3, 7), so the
     * result is 4.
     */
    public Integer getFavNextArrival()
    {
        Collections.sort(mNextArrivals);
        for (NextArrival us: mNextArrivals)
        {
            if (isSameLine(us.getLineId(), mFavLineId))
            {
                return us.getWaitingTime();
            }
        }
        return -1;
    }

    public Integer getIndex() {
        return mIndex;
    }

    public void setIndex(Integer index) {
        this.mIndex = index;
    }

    public String getAlias() {
        return mAlias;
    }

    public void setAlias(String alias) {
        this.mAlias = alias;
    }

    public Integer getTusId() {
        return mTusId;
    }

    public void setTusId(Integer tusId) {
        this.mTusId = tusId;
    }

    public ArrayList<NextArrival> getNextArrivals() {
        return mNextArrivals;
    }

    public void setNextArrivals(ArrayList<NextArrival> nextArrivals) {
        this.mNextArrivals = nextArrivals;
    }

    public String getIconName() {
        return mIconName;
    }

    public void setIconName(String iconName) {
        this.mIconName = iconName;
    }

    public Integer getFavLineId() {
        return mFavLineId;
    }

    public void setFavLineId(Integer favLineId) {
        this.mFavLineId = favLineId;
    }
}
