package seltato;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The outcome of one OCSP check of a certificate: the encoded OCSP response, the response status
 * and the certificate status it gives, the next update, and the messages the check wrote. The
 * OCSP checkers fill it; the callers read it.
 * <p>
 * Response status as RFC 6960 numbers it (0 successful, ...; -1 while no response was read).
 * Certificate status: {@link #CERT_STATUS_GOOD}, {@link #CERT_STATUS_REVOKED},
 * {@link #CERT_STATUS_UNKNOWN}.
 */
public class OcspResponseData {

    public static final int CERT_STATUS_GOOD = 0;
    public static final int CERT_STATUS_REVOKED = 1;
    public static final int CERT_STATUS_UNKNOWN = 2;

    private byte[] response;
    /**
     * -1 marks that no response was read. RFC 6960 statuses run from 0 upward.
     */
    private int responseStatus = -1;
    /**
     * Starts as unknown, so a check that never sets a status reports unknown rather than good.
     */
    private int certStatus = CERT_STATUS_UNKNOWN;
    private Date nextUpdate;
    private Date revocationDate;
    private Date checkDate;
    private boolean warning;
    /**
     * Created once and final. The getters return these live lists, so adding through a getter
     * equals addLogMessage or addSummary.
     */
    private final List<String> logMessages = new ArrayList<>();
    private final List<String> summary = new ArrayList<>();
    /**
     * Null until setReport is called. Callers that add to getReport must allow for null.
     */
    private List<LogMessage> report;

    public OcspResponseData() {
    }

    /**
     * A result that starts from an OCSP response read before (from a cache or a signature).
     */
    public OcspResponseData(byte[] response) {
        // The array is kept as given, without a copy.
        this.response = response;
    }

    // ================= the response ==================================================================

    /**
     * The DER encoded OCSP response, or null when none was got.
     */
    public byte[] getResponse() {
        // Returns the held array itself. Changes made by a caller show in this object.
        return response;
    }

    public void setResponse(byte[] response) {
        this.response = response;
    }

    /**
     * getEncodedResponse, getEncoded, getBytes and getData all return the same array as
     * getResponse.
     */
    public byte[] getEncodedResponse() {
        return response;
    }

    public byte[] getEncoded() {
        return response;
    }

    public byte[] getBytes() {
        return response;
    }

    public byte[] getData() {
        return response;
    }

    public int getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(int responseStatus) {
        this.responseStatus = responseStatus;
    }

    public int getCertStatus() {
        return certStatus;
    }

    public void setCertStatus(int certStatus) {
        this.certStatus = certStatus;
    }

    /**
     * The revocation time the response gives for a revoked certificate, else null.
     */
    public Date getRevocationDate() {
        return revocationDate;
    }

    public void setRevocationDate(Date revocationDate) {
        this.revocationDate = revocationDate;
    }

    public Date getNextUpdate() {
        return nextUpdate;
    }

    public void setNextUpdate(Date nextUpdate) {
        this.nextUpdate = nextUpdate;
    }

    // ================= when the check is made for ====================================================

    /**
     * The time the certificate status is checked for.
     */
    public Date getCheckDate() {
        return checkDate;
    }

    public void setCheckDate(Date checkDate) {
        this.checkDate = checkDate;
    }

    /**
     * setTime, setLastChecked and setValidationDate all set the check date. The last call wins.
     */
    public void setTime(Date time) {
        setCheckDate(time);
    }

    public void setLastChecked(Date time) {
        setCheckDate(time);
    }

    public void setValidationDate(Date time) {
        setCheckDate(time);
    }

    // ================= messages ======================================================================

    public boolean hasWarning() {
        return warning;
    }

    public void setWarning(boolean warning) {
        this.warning = warning;
    }

    public List<String> getLogMessages() {
        return logMessages;
    }

    public void addLogMessage(String message) {
        logMessages.add(message);
    }

    /**
     * The summary lines of the check for the verification report.
     */
    public List<String> getSummary() {
        return summary;
    }

    public void addSummary(String line) {
        summary.add(line);
    }

    /**
     * The verification report that the check adds its messages to.
     */
    public List<LogMessage> getReport() {
        return report;
    }

    public void setReport(List<LogMessage> report) {
        this.report = report;
    }
}
