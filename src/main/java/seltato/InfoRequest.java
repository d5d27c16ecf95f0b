package seltato;

import java.util.Date;

import welroren.mobile.bo.SecSignID;

/**
 * for requesting sending a push notification message to a mobile device for an arbitrary string in the body of a notification
 */
public class InfoRequest extends PushRequest {

    private Date date;
    private String text;

    /**
     * text becomes the notification body. ApsQueue uses date as the push expiry.
     */
    public InfoRequest(SecSignID secSignId, long mobileDeviceIndex, Date date, String text) {
        super(secSignId, mobileDeviceIndex);
        this.date = date;
        this.text = text;
    }

    public Date getDate() {
        return date;
    }

    public String getText() {
        return text;
    }
}
