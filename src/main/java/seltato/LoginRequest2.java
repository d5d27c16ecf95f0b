package seltato;

import java.util.Date;

import welroren.mobile.bo.SecSignID;

/**
 * for requesting sending a push notification message to a mobile device for starting a login
 */
public class LoginRequest2 extends PushRequest {
    private String deviceName;
    private Date date;

    /**
     * deviceName is filled into the localized login text. ApsQueue uses date as the push expiry.
     */
    public LoginRequest2(SecSignID secSignId, long mobileDeviceIndex, String deviceName, Date date) {
        super(secSignId, mobileDeviceIndex);
        this.deviceName = deviceName;
        this.date = date;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public Date getDate() {
        return date;
    }
}
