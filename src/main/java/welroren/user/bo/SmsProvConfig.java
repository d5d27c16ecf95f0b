/*
 * Keeps one organization's SMS settings: a sender name or number, access tokens, an API key, a
 * request signature secret and a per-message limit, all as plain fields. The row is keyed by orgId
 * and reports having no id of its own, and validate requires only orgId, so every provider field
 * may be null.
 */
package welroren.user.bo;

import seltato.LookupException;
import seltato.Entity;

/**
 * The SMS provider settings of an organization: sender, access tokens and keys of the providers.
 */
public class SmsProvConfig extends Entity {

    private static final long serialVersionUID = 20250101001L;

    private String senderNameOrNmbr;
    private String webSmsAccessToken;
    private String nexmoApiKey;
    /**
     * A Long, not an int, so it is null when unset.
     */
    private Long webSmsMaxSmsPerMsg;
    private String nexmoReqSigSecret;
    private Long orgId;

    private static final String[] attributeNames = {"senderNameOrNmbr", "webSmsAccessToken", "nexmoApiKey", "webSmsMaxSmsPerMsg", "nexmoReqSigSecret", "orgId"};

    /**
     * The settings of an org are keyed by the org's id; they have no id of their own.
     */
    @Override
    public String getKeyNames() {
        return "orgId";
    }

    /**
     * Returns false for every instance; together with getKeyNames this leaves orgId as the only
     * key the settings are found by.
     */
    @Override
    public boolean hasOwnId() {
        return false;
    }

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    /**
     * The tokens, key and secret are optional here; only a missing orgId is flagged.
     */
    @Override
    public void validate() throws LookupException {
        checkRequired("orgId", orgId);
    }

    public String getSenderNameOrNmbr() {
        return senderNameOrNmbr;
    }

    public void setSenderNameOrNmbr(String senderNameOrNmbr) {
        this.senderNameOrNmbr = senderNameOrNmbr;
    }

    public String getWebSmsAccessToken() {
        return webSmsAccessToken;
    }

    public void setWebSmsAccessToken(String webSmsAccessToken) {
        this.webSmsAccessToken = webSmsAccessToken;
    }

    public String getNexmoApiKey() {
        return nexmoApiKey;
    }

    public void setNexmoApiKey(String nexmoApiKey) {
        this.nexmoApiKey = nexmoApiKey;
    }

    public Long getWebSmsMaxSmsPerMsg() {
        return webSmsMaxSmsPerMsg;
    }

    public void setWebSmsMaxSmsPerMsg(Long webSmsMaxSmsPerMsg) {
        this.webSmsMaxSmsPerMsg = webSmsMaxSmsPerMsg;
    }

    public String getNexmoReqSigSecret() {
        return nexmoReqSigSecret;
    }

    public void setNexmoReqSigSecret(String nexmoReqSigSecret) {
        this.nexmoReqSigSecret = nexmoReqSigSecret;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
