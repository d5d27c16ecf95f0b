/*
 * Carries to the server the CA certificates to add, those to remove, and the name and bytes of the
 * batch file they came from. The request name selects the server operation, and getErrorResponse
 * lets a failed call still yield an ImportResponse carrying status and message. The fields are
 * plain holders, set one by one before the request is sent.
 */
package seltato;

import welroren.secpki.bo.TrustedCACerts;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Imports the new CA certificates of a signed batch and removes those missing from it.
 */
public class ImportCertsRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100001L;

    private TrustedCACerts[] newCertificates;
    private TrustedCACerts[] removedCertificates;
    private String batchFileName;
    private byte[] batchFileData;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKITrustcenterSecAppServer.importCerts";
    }

    /**
     * A failure answer has the same ImportResponse type as a success, so the caller reads the
     * status code either way.
     */
    @Override
    public SecPKIResponse getErrorResponse(int status, String message) {
        return new ImportResponse(status, message);
    }

    public TrustedCACerts[] getNewCertificates() {
        return newCertificates;
    }

    public void setNewCertificates(TrustedCACerts[] newCertificates) {
        this.newCertificates = newCertificates;
    }

    public TrustedCACerts[] getRemovedCertificates() {
        return removedCertificates;
    }

    public void setRemovedCertificates(TrustedCACerts[] removedCertificates) {
        this.removedCertificates = removedCertificates;
    }

    public String getBatchFileName() {
        return batchFileName;
    }

    public void setBatchFileName(String batchFileName) {
        this.batchFileName = batchFileName;
    }

    public byte[] getBatchFileData() {
        return batchFileData;
    }

    public void setBatchFileData(byte[] batchFileData) {
        this.batchFileData = batchFileData;
    }
}
