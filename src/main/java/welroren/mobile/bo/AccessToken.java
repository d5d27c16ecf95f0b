/*
 * Stores an issued access token as raw bytes, together with the ids it belongs to, its subject
 * claim and its expiry. validate is the gate before saving and accepts the record only when every
 * one of these values is present. It also caps the subject claim at 100 characters.
 */
package welroren.mobile.bo;

import java.util.Date;

import seltato.LookupException;
import seltato.Entity;

import welroren.bo.BoErrorType;

public class AccessToken extends Entity {

    private static final long serialVersionUID = 20200905001L;

    private Long secSignIdId;
    private Long pinId;
    private Date validUntil;
    private String subClaim;
    private byte[] token;

    private static final String[] attributeNames = {"secSignIdId", "dateCreated", "validUntil", "subClaim", "pinId", "token"};

    public AccessToken() {
    }

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    /**
     * Checks run in a fixed order: dateCreated, validUntil, subClaim, pinId, secSignIdId and then
     * token. Only the first failure is reported, so a record missing both pinId and token reports
     * pinId.
     */
    @Override
    public void validate() throws LookupException {
        if (getDateCreated() == null) {
            throw new LookupException(this, "dateCreated", BoErrorType.REQUIRED);
        }

        if (getValidUntil() == null) {
            throw new LookupException(this, "validUntil", BoErrorType.REQUIRED);
        }

        String subClaim = getSubClaim();
        if (subClaim == null) {
            throw new LookupException(this, "subClaim", BoErrorType.REQUIRED);
        }
        // A claim of exactly 100 characters passes, while one of 101 characters raises TOO_LONG.
        if (subClaim.length() > 100) {
            throw new LookupException(this, "subClaim", BoErrorType.TOO_LONG);
        }

        if (getPinId() == null) {
            throw new LookupException(this, "pinId", BoErrorType.REQUIRED);
        }

        if (getSecSignIdId() == null) {
            throw new LookupException(this, "secSignIdId", BoErrorType.REQUIRED);
        }

        if (getToken() == null) {
            throw new LookupException(this, "token", BoErrorType.REQUIRED);
        }
    }

    public Long getSecSignIdId() {
        return secSignIdId;
    }

    public void setSecSignIdId(Long secSignIdId) {
        this.secSignIdId = secSignIdId;
    }

    public Long getPinId() {
        return pinId;
    }

    public void setPinId(Long pinId) {
        this.pinId = pinId;
    }

    public Date getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(Date validUntil) {
        this.validUntil = validUntil;
    }

    public String getSubClaim() {
        return subClaim;
    }

    public void setSubClaim(String subClaim) {
        this.subClaim = subClaim;
    }

    /**
     * The getter and setter hand over the array itself, so a caller that changes the returned
     * bytes changes this token.
     */
    public byte[] getToken() {
        return token;
    }

    public void setToken(byte[] token) {
        this.token = token;
    }
}
