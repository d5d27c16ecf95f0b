/*
 * Holds one request's name, parameters and creation time, plus certificates, identity and a status
 * message that are set later and cleared by reset. Equality and hash depend only on the first
 * certificate.
 */
package seltato;

import java.util.Arrays;
import java.util.Map;

/** A pending request with its certificates, identity and status message. */

class PendingRequest {
    private byte[] firstCertificate;
    private byte[] secondCertificate;
    private long createdMillis;
    private String name;
    private Map<String,String> params;
    private String issuer;
    private String serialNumber;
    private Integer userId;
    private String statusMessage;
    public PendingRequest(String name, Map<String,String> params) {
        // Starts empty rather than null, until reset sets a message.
        this.statusMessage = "";
        this.createdMillis = System.currentTimeMillis();
        this.name = name;
        this.params = params;
    }
    
    @Override
    public int hashCode() {
        // Requests without a first certificate all hash to 0 and equal each other, since Arrays
        // treats two nulls as equal. setCertificates and reset change the hash, so a request held
        // in a hashed collection would no longer be found under its old hash.
        return Arrays.hashCode(firstCertificate);
    }

    @Override
    public boolean equals( Object obj ) {
        if (!(obj instanceof PendingRequest)) { return false; }
        byte[] other = ((PendingRequest) obj).firstCertificate;
        return Arrays.equals( this.firstCertificate, other );
    }
    
    public long getCreatedMillis() { return createdMillis; }
    public String getName()        { return name; }
    public Map<String,String> getParams()  { return params; }
    public void setCertificates( byte[] firstCertificate, byte[] secondCertificate ) {
        this.firstCertificate = firstCertificate;
        this.secondCertificate = secondCertificate;
    }
    public void setIdentity( String issuer, String serialNumber, Integer userId ) {
        this.issuer = issuer;
        this.serialNumber = serialNumber;
        this.userId = userId;
    }
    public String getIssuer()        { return issuer; }
    public String getSerialNumber()  { return serialNumber; }
    public Integer getUserId()       { return userId; }
    public byte[] getSecondCertificate()  { return secondCertificate; }
    public byte[] getFirstCertificate()  { return firstCertificate; }
    /**
     * Keeps the name, parameters and creation time, so getCreatedMillis still counts from
     * construction.
     */
    public void reset( String statusMessage )   { 
        this.statusMessage = statusMessage;
        this.firstCertificate = null;
        this.secondCertificate = null;
        this.issuer = null;
        this.serialNumber = null;
        this.userId = null;
    }    
    public String getStatusMessage() { return statusMessage; }    
    
}
