/*
 * Carries the text, date and version of a restore push request; the queue copies all three into
 * the payload and sets a fixed seven-day expiry itself.
 */
package seltato;

import java.util.Date;

import welroren.mobile.bo.SecSignID;

/**
 * for requesting sending a restore push notification message to a mobile device
 */
public class RestoreRequest extends PushRequest {

    private Date date;
    private String text;
    private int version;

    public RestoreRequest(SecSignID secSignId, long mobileDeviceIndex, String text, Date date, int version) {
        super(secSignId, mobileDeviceIndex);
        this.text = text;
        this.date = date;
        this.version = version;
    }

    public Date getDate() {
        return date;
    }

    public String getText() {
        return text;
    }

    public int getVersion() {
        return version;
    }
}
