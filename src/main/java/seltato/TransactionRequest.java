package seltato;

import java.util.Date;

import welroren.mobile.bo.SecSignID;

/**
 * for requesting sending a push notification message to a mobile device for a transaction
 */
public class TransactionRequest extends PushRequest {
    private String deviceName;
    private Date date;
    private String text;

    /**
     * text becomes the notification body. deviceName is only written to the log by ApsQueue and is
     * not sent. date becomes the push expiry.
     */
    public TransactionRequest(SecSignID secSignId, long mobileDeviceIndex, String deviceName, Date date, String text) {
        super(secSignId, mobileDeviceIndex);
        this.deviceName = deviceName;
        this.date = date;
        this.text = text;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public Date getDate() {
        return date;
    }

    public String getText() {
        return text;
    }
}
