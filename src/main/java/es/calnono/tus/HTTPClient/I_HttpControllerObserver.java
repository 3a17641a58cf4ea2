package es.calnono.tus.HTTPClient;

import es.calnono.tus.Model.LineEstimation;

import java.util.ArrayList;

/**
 * Recibe las estimaciones de llegada de una parada; result es false (y la lista null) si la
 * petición falló.
 */
public interface I_HttpControllerObserver {
    /**
     * Runs on whatever thread called HttpController.start, before start returns.
     */
    void httpHandler(Boolean result, ArrayList<LineEstimation> lineEstimation);
}
