package seltato;

import java.io.IOException;

/**
 * A handler that receives certificates for a specific path.
 *
 */
public interface FileHandler {

    /**
     * Receives the certificates for a specific path.
     * 
     * @param certificates the array that holds the certificates
     * @param path the path the certificates came from
     * @throws IOException when an IOException occurred
     */
    void handleFiles(X509CertImpl[] certificates, String path) throws IOException;
}
