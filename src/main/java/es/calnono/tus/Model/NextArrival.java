/*
 * Pairs a line id with a waiting time. Natural ordering is by waiting time, smallest first.
 */
package es.calnono.tus.Model;

import android.support.annotation.NonNull;

public class NextArrival implements Comparable<NextArrival>
{
    private Integer mLineId;
    private Integer mWaitingTime;

    public NextArrival (Integer lineId, Integer waitingTime)
    {
        mLineId = lineId;
        mWaitingTime = waitingTime;
    }

    public Integer getLineId() {
        return mLineId;
    }

    public void setLineId(Integer lineId) {
        this.mLineId = lineId;
    }

    public Integer getWaitingTime() {
        return mWaitingTime;
    }

    public void setWaitingTime(Integer waitingTime) {
        this.mWaitingTime = waitingTime;
    }

    @Override
    public int compareTo(@NonNull NextArrival na) {
        // Unboxes both waiting times, so a null waiting time on either side throws
        // NullPointerException.
        return this.getWaitingTime().compareTo(na.getWaitingTime());
    }

}
