/*
 * Holds what every Apple push needs, namely the device token bytes, id, host, organisation and
 * expiry, while subclasses turn these into JSON through buildPayload.
 */
package seltato;

import java.util.Date;

/**
 * abstract parent class for push notification messages
 */
public abstract class PushMessage {
    private String id;
    private long timestamp;
    private byte[] data;
    private String host;
    protected String expiry;
    private Long orgId;

    protected PushMessage(byte[] data, String id, String host, long timestamp, Long orgId) {
        this.id = id;
        this.data = data;
        this.host = host;
        this.timestamp = timestamp;
        this.orgId = orgId;
    }

    public byte[] getData() {
        return data;
    }

    public String getHost() {
        return host;
    }

    public String getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Stores whole seconds since the epoch as text, e.g. 90,500 ms gives "90"; subclasses read
     * expiry directly.
     */
    public void setExpiry(Date date) {
        expiry = String.valueOf((int) (date.getTime() / 1000));
    }

    public String getExpiry() {
        return expiry;
    }

    public abstract String buildPayload();

    public Long getOrgId() {
        return orgId;
    }
}
