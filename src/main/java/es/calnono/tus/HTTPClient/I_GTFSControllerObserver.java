package es.calnono.tus.HTTPClient;

import java.io.File;

/**
 * Recibe, en el hilo principal, el resultado de buscar una base de datos de horarios nueva:
 * newFile true con el fichero descargado y su fecha (yyyyMMddHHmmss), o false con null si no hay
 * ninguna nueva o la petición falló.
 */
public interface I_GTFSControllerObserver {
    /**
     * Called with newFile true or false, never null, and only once per start.
     */
    void gtfsHandler(Boolean newFile, File gtfsFile, String timeStamp);
}
