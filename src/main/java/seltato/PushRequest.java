package seltato;

import welroren.mobile.bo.SecSignID;

/**
 * class for the entries in the push notification waiting queue
 */
public abstract class PushRequest {
    // secSignId and deviceIndex for which the push notification should be sent
    private SecSignID secSignId;
    private long deviceIndex;
    // the type of authentication session
    private int authSessionType;

    /**
     * authSessionType is not set here and stays 0 until setAuthSessionType is called. All push
     * payloads leave the field out when it is 0.
     */
    protected PushRequest(SecSignID secSignId, long deviceIndex) {
        this.secSignId = secSignId;
        this.deviceIndex = deviceIndex;
    }

    public SecSignID getSecSignId() {
        return secSignId;
    }

    public long getDeviceIndex() {
        return deviceIndex;
    }

    public int getAuthSessionType() {
        return authSessionType;
    }

    public void setAuthSessionType(int authSessionType) {
        this.authSessionType = authSessionType;
    }
}
