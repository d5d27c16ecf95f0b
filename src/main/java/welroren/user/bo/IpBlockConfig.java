/*
 * Holds one organization's IP blocking settings: raw allow and block ranges, on/off flags, and
 * Integer settings for the request-rate limit, its window, block time, expiry and cleanup period.
 * The organization id has no field of its own: getOrgId and setOrgId read and write the entity id,
 * and getIdAttributeName names orgId as the id attribute. Validation requires only the org id, so
 * every other setting may be null when saved.
 */
package welroren.user.bo;

import seltato.LookupException;
import seltato.Entity;

/**
 * The IP blocking settings of an organization: the ranges always allowed and always blocked, and
 * the request rate limit with its time window and block time.
 */
public class IpBlockConfig extends Entity {

    private static final long serialVersionUID = 20250101001L;

    /**
     * The ranges are kept as opaque bytes; nothing in this class reads their format.
     */
    private byte[] allowRanges;
    private byte[] blockRanges;
    private Boolean enabled;
    private Boolean alwaysAllowLocal;
    private Boolean blockNotAllowed;
    /**
     * No check is made on these Integer settings, so null, zero or negative values pass validate
     * unchanged.
     */
    private Integer timeWindowMs;
    private Integer maxRequests;
    private Integer blockTimeMs;
    private Integer inactiveExpiryMs;
    private Integer cleanupPeriodMs;

    /**
     * orgId is listed like the other attributes but is stored as the entity id through getOrgId
     * and setOrgId.
     */
    private static final String[] attributeNames = {"allowRanges", "blockRanges", "orgId", "enabled", "alwaysAllowLocal", "blockNotAllowed", "timeWindowMs", "maxRequests", "blockTimeMs", "inactiveExpiryMs", "cleanupPeriodMs"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    /** One configuration an organization, keyed by its org id (IpBlockConfigServiceImpl finds it by that key). */
    @Override
    public String getIdAttributeName() {
        return "orgId";
    }

    @Override
    public void validate() throws LookupException {
        // Only the org id is checked.
        checkRequired("orgId", getOrgId());
    }

    public byte[] getAllowRanges() {
        return allowRanges;
    }

    public void setAllowRanges(byte[] allowRanges) {
        // The array reference is stored as given, so later changes the caller makes to that array
        // show through this object.
        this.allowRanges = allowRanges;
    }

    public byte[] getBlockRanges() {
        return blockRanges;
    }

    public void setBlockRanges(byte[] blockRanges) {
        this.blockRanges = blockRanges;
    }

    public Long getOrgId() {
        // Same value as getId, so setId and setOrgId overwrite each other.
        return getId();
    }

    public void setOrgId(Long orgId) {
        setId(orgId);
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getAlwaysAllowLocal() {
        return alwaysAllowLocal;
    }

    public void setAlwaysAllowLocal(Boolean alwaysAllowLocal) {
        this.alwaysAllowLocal = alwaysAllowLocal;
    }

    public Boolean getBlockNotAllowed() {
        return blockNotAllowed;
    }

    public void setBlockNotAllowed(Boolean blockNotAllowed) {
        this.blockNotAllowed = blockNotAllowed;
    }

    public Integer getTimeWindowMs() {
        return timeWindowMs;
    }

    public void setTimeWindowMs(Integer timeWindowMs) {
        this.timeWindowMs = timeWindowMs;
    }

    public Integer getMaxRequests() {
        return maxRequests;
    }

    public void setMaxRequests(Integer maxRequests) {
        this.maxRequests = maxRequests;
    }

    public Integer getBlockTimeMs() {
        return blockTimeMs;
    }

    public void setBlockTimeMs(Integer blockTimeMs) {
        this.blockTimeMs = blockTimeMs;
    }

    public Integer getInactiveExpiryMs() {
        return inactiveExpiryMs;
    }

    public void setInactiveExpiryMs(Integer inactiveExpiryMs) {
        this.inactiveExpiryMs = inactiveExpiryMs;
    }

    public Integer getCleanupPeriodMs() {
        return cleanupPeriodMs;
    }

    public void setCleanupPeriodMs(Integer cleanupPeriodMs) {
        this.cleanupPeriodMs = cleanupPeriodMs;
    }
}
