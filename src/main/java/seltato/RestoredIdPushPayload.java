/*
 * Builds the JSON push message sent when an ID has been restored on a new device. The constructor
 * hands the common fields (customer code hash, user name, host, request date, expiry) to
 * PushMessage and keeps the device and restore details here. buildPayload nests an aps alert map
 * with a localizable text and its arguments inside a root map. It then adds the device data and
 * the optional expiry, host and session type, and serializes the result with JsonFormatter.
 */
package seltato;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import welroren.mobile.bo.MobileDeviceType;

public class RestoredIdPushPayload extends PushMessage
{
    /**
     * Must be non-null when buildPayload runs, since it is formatted several times there.
     */
    private Date restoreDate;
    private String deviceName;
    /**
     * Sent as a raw number in the payload and also mapped to a display name through
     * MobileDeviceType.
     */
    private int deviceType;
    private int authSessionType;

    public RestoredIdPushPayload(byte[] customerCodeHash, String userName, long requestDate, Long expiryTime,
            String deviceName, int deviceType, Date restoreDate, String pushHost, int authSessionType)
    {
        super(customerCodeHash, userName, pushHost, requestDate, expiryTime);

        this.deviceName = deviceName;
        this.deviceType = deviceType;
        this.restoreDate = restoreDate;
        this.authSessionType = authSessionType;
    }

    @Override
    public String buildPayload()
    {
        // The formatters are created on each call and use the default time zone and locale, so the
        // restore time appears in the server's local time.
        DateFormat sdfMonth = new SimpleDateFormat("MM/dd/yyyy HH:mm");    // for full date
        DateFormat sdfYear = new SimpleDateFormat("yyyy");
        DateFormat sdfMonthOnly = new SimpleDateFormat("MM");
        DateFormat sdfDay = new SimpleDateFormat("dd");
        DateFormat sdfTime = new SimpleDateFormat("HH:mm");

        /*
         * The nested JSON structure is built by putting one map into the other:
         *
         * {
         *   "aps": { "alert": { "body": ..., "loc-key": ..., "loc-args": [...] }, "sound": ..., "mutable-content": 1 },
         *   "type": ..., "id": ..., "deviceName": ..., "deviceType": ..., "restoreDate": ...,
         *   "expiry": ..., "host": ..., "authSessionType": ...    (optional)
         * }
         */

        Map<String, Object> root = new HashMap<String, Object>();
        Map<String, Object> aps = new HashMap<String, Object>();
        root.put("aps", aps);

        Map<String, Object> alert = new HashMap<String, Object>();
        aps.put("alert", alert);

        // Fallback text for when the client cannot localize loc-key; it embeds the full date in
        // MM/dd/yyyy HH:mm form.
        alert.put("body", "Your Keyline ID \"" + this.getId() + "\" was restored on a new " + getDeviceTypeName() + " \"" + this.deviceName + "\" (" + sdfMonth.format(this.restoreDate) + ")");

        alert.put("loc-key", "aps/restoredid");

        // The order of this array fixes placeholders %1 to %7, so the client's localized string
        // depends on it.
        alert.put("loc-args", new String[]{
                this.getId(),                       //%1 = userName
                getDeviceTypeName(),                               //%2 = newDeviceType
                deviceName,                                        //%3 = newDeviceDescr
                sdfYear.format(this.restoreDate),                   //%4 = newDeviceDate (Year)
                sdfMonthOnly.format(this.restoreDate),              //%5 = newDeviceDate (Month)
                sdfDay.format(this.restoreDate),                    //%6 = newDeviceDate (Day)
                sdfTime.format(this.restoreDate)                    //%7 = newDeviceDate (Time)
        });

        aps.put("sound", "default");
        aps.put("mutable-content", 1);
        // The type value is always 2 for this payload class. The root keys come out in no fixed
        // order because the maps are HashMaps.
        root.put("type", 2);

        root.put("id", getId());

        root.put("deviceName", this.deviceName);
        root.put("deviceType", this.deviceType);
        root.put("restoreDate", sdfMonth.format(this.restoreDate));

        /*
         * Optional parameters.
         */
        if (expiry != null)
            root.put("expiry", this.expiry);

        // Like expiry just above, host is added only when non-null.
        if (this.getHost() != null)
            root.put("host", this.getHost());

        // A session type of 0 counts as unset and is left out of the JSON.
        if (authSessionType != 0)
            root.put("authSessionType", authSessionType);

        return JsonFormatter.toJson(root, false, true);
    }

    /**
     * Gives the display name used both in the alert body and as loc-args %2.
     */
    private final String getDeviceTypeName()
    {
        return MobileDeviceType.deviceTypeName(this.deviceType);
    }
}
