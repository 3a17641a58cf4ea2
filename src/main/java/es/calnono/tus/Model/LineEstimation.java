package es.calnono.tus.Model;

import java.util.ArrayList;

/**
 * Las llegadas estimadas de una línea a una parada, en el orden en que las da el servidor.
 */
public class LineEstimation {
    private Integer mLine;
    /**
     * The list passed in is stored as is, so later changes by the caller show up here.
     */
    private ArrayList<Estimation> mEstimations;

    public LineEstimation(Integer line, ArrayList<Estimation> estimations)
    {
        mLine = line;
        mEstimations = estimations;
    }

    /**
     * Identificador de la línea (lineId).
     */
    public Integer getLine()
    {
        return mLine;
    }

    public ArrayList<Estimation> getEstimations()
    {
        return mEstimations;
    }
}
