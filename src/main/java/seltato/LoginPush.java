/*
 * Builds the JSON payload for a login request push, type 1 in the loginCategory category, whose
 * alert has a fixed English body plus a localisation key and arguments.
 */
package seltato;

import java.util.HashMap;
import java.util.Map;

public class LoginPush extends PushMessage {
    private String deviceName;
    private int authSessionType;

    public LoginPush(byte[] token, String id, long index, Long orgId, String deviceName, String host, int authSessionType) {
        super(token, id, host, index, orgId);
        this.deviceName = deviceName;
        this.authSessionType = authSessionType;
    }

    @Override
    public String buildPayload() {
        Map<String, Object> payload = new HashMap<>();
        Map<String, Object> aps = new HashMap<>();
        payload.put("aps", aps);
        Map<String, Object> alert = new HashMap<>();
        aps.put("alert", alert);
        alert.put("body", "Authentication requested");
        alert.put("loc-key", "aps/newsession");
        // The localisation arguments are the requesting device's name followed by the id, in that
        // order: [deviceName, id].
        String[] loc_args = {deviceName, getId()};
        alert.put("loc-args", loc_args);
        aps.put("sound", "default");
        aps.put("category", "loginCategory");
        aps.put("mutable-content", 1);
        payload.put("type", 1);
        payload.put("id", getId());
        if (expiry != null) {
            payload.put("expiry", expiry);
        }
        if (getHost() != null) {
            payload.put("host", getHost());
        }
        // An authSessionType of 0 counts as unset, so the key is omitted.
        if (0 != authSessionType) {
            payload.put("authSessionType", authSessionType);
        }
        return JsonFormatter.toJson(payload, false, true);
    }
}
