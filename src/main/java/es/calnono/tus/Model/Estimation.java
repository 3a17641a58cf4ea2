package es.calnono.tus.Model;

/**
 * Una llegada estimada de un autobús a una parada: segundos que faltan y destino del viaje.
 */
public class Estimation {
    /**
     * Seconds as sent in dc:tiempo; 90 means a minute and a half.
     */
    private Integer mRemainingTime;
    private String mDestination;

    public Estimation(Integer remainingTime, String destination)
    {
        mRemainingTime = remainingTime;
        mDestination = destination;
    }

    /**
     * Tiempo que falta para la llegada, en segundos.
     */
    public Integer getRemainingTime()
    {
        return mRemainingTime;
    }

    public String getDestination()
    {
        return mDestination;
    }
}
