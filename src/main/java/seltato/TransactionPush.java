/*
 * Builds the JSON payload for a transaction push: the alert body is the transaction text, with the
 * default sound, the loginCategory category and type 3.
 */
package seltato;

import java.util.HashMap;
import java.util.Map;

/**
 * class for push notifications for an online transaction
 */
public class TransactionPush extends PushMessage {
    private String body;
    private int authSessionType;

    /**
     * The device index is passed to the parent as its timestamp, as in the other push types.
     */
    public TransactionPush(byte[] token, String id, long index, Long orgId, String host, String body, int authSessionType) {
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
        aps.put("category", "loginCategory");
        aps.put("mutable-content", 1);

        payload.put("type", 3);
        payload.put("id", getId());
        // Expiry, host and authSessionType appear only when set, non-null or non-zero
        // respectively.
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
