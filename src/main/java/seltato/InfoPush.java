/*
 * Builds the JSON payload for a general message push: an alert with the given body and the default
 * sound, marked as type 4 and with no category.
 */
package seltato;

import java.util.HashMap;
import java.util.Map;

/**
 * class for push notifications for a general message
 */
public class InfoPush extends PushMessage {
    private String body;
    private int authSessionType;

    /**
     * The device index is passed to the parent as its timestamp.
     */
    public InfoPush(byte[] token, String id, long index, Long orgId, String host, String body, int authSessionType) {
        super(token, id, host, index, orgId);
        this.body = body;
        this.authSessionType = authSessionType;
    }

    @Override
    public String buildPayload() {
        Map<String, Object> payload = new HashMap<>();
        Map<String, Object> aps = new HashMap<>();
        payload.put("aps", aps);

        Map<String, Object> alert = new HashMap<>();
        aps.put("alert", alert);
        alert.put("body", body);
        aps.put("sound", "default");
        aps.put("mutable-content", 1);

        // Expiry, host and authSessionType are optional keys, added only when set, non-null or
        // non-zero respectively.
        payload.put("type", 4);
        payload.put("id", getId());
        if (expiry != null) {
            payload.put("expiry", expiry);
        }
        if (getHost() != null) {
            payload.put("host", getHost());
        }
        if (0 != authSessionType) {
            payload.put("authSessionType", authSessionType);
        }

        return JsonFormatter.toJson(payload, false, true);
    }
}
