/*
 * Extends UserStatus with the organization, creator, creation time and action type of a pending
 * status change, plus two SecSignID objects that are not in the attribute list. defAttributes
 * builds its name list once, with the four shadow names ahead of the UserStatus names. validate
 * runs the UserStatus checks before its own, and getKeyAttributes names userIdId as the key.
 */
package welroren.user.bo;

import java.util.Arrays;
import java.util.Date;
import java.util.stream.Stream;

import seltato.LookupException;
import seltato.LookupException;

import welroren.bo.BoErrorType;
import welroren.mobile.bo.SecSignID;

/**
 * Shadow (pending change) of a {@link UserStatus}: the status change asked for, waiting for a
 * second admin to confirm it (four-eyes principle), with the organization, creator and time of the
 * request.
 */
public class UserStatusShadow extends UserStatus {

    private static final long serialVersionUID = 20250101001L;

    /** The shadow fields, ahead of the names of UserStatus. */
    private static final String[] shadowAttributeNames = {"shadowOrgId", "shadowCreatedBy", "shadowDateCreated", "shadowActionType"};

    /**
     * Filled lazily on the first defAttributes call, then shared by all instances.
     */
    private static String[] mergedAttributeNames;

    private Long shadowOrgId;
    private Long shadowCreatedBy;
    private Date shadowDateCreated;
    /**
     * Not checked by validate, so it may be null.
     */
    private Integer shadowActionType;
    /** Set by the lookups, not stored with the row. */
    private SecSignID affectedSecSignId;
    /**
     * Like affectedSecSignId, this is absent from the attribute names.
     */
    private SecSignID secSignId;

    @Override
    public boolean hasShadow() {
        return false;
    }

    @Override
    public String getKeyAttributes() {
        // Returns an attribute name, not a value.
        return "userIdId";
    }

    @Override
    public String[] defAttributes() {
        if (mergedAttributeNames == null) {
            // Four shadow names plus the eight of UserStatus give twelve names. For example,
            // shadowOrgId is at index 0 and userStatusTypeId at index 4.
            mergedAttributeNames = Stream.concat(Arrays.stream(shadowAttributeNames), Arrays.stream(super.defAttributes()))
                    .toArray(String[]::new);
        }
        return mergedAttributeNames;
    }

    /**
     * The checks of UserStatus first, then the shadow fields.
     */
    @Override
    public void validate() throws LookupException {
        // A missing userIdId or userStatusTypeId is reported before any shadow field.
        super.validate();
        if (shadowOrgId == null) {
            // Each missing field stops validation with MISSING_VALUE for that field. Only the
            // first gap, in the order organization, creator, date, is reported.
            throw new LookupException(this, "shadowOrgId", BoErrorType.MISSING_VALUE);
        }
        if (shadowCreatedBy == null) {
            throw new LookupException(this, "shadowCreatedBy", BoErrorType.MISSING_VALUE);
        }
        if (shadowDateCreated == null) {
            throw new LookupException(this, "shadowDateCreated", BoErrorType.MISSING_VALUE);
        }
    }

    public Long getShadowOrgId() {
        return shadowOrgId;
    }

    public void setShadowOrgId(Long shadowOrgId) {
        this.shadowOrgId = shadowOrgId;
    }

    public Long getShadowCreatedBy() {
        return shadowCreatedBy;
    }

    public void setShadowCreatedBy(Long shadowCreatedBy) {
        this.shadowCreatedBy = shadowCreatedBy;
    }

    public Date getShadowDateCreated() {
        return shadowDateCreated;
    }

    public void setShadowDateCreated(Date shadowDateCreated) {
        this.shadowDateCreated = shadowDateCreated;
    }

    public Integer getShadowActionType() {
        return shadowActionType;
    }

    public void setShadowActionType(Integer shadowActionType) {
        this.shadowActionType = shadowActionType;
    }

    public SecSignID getAffectedSecSignId() {
        return affectedSecSignId;
    }

    public void setAffectedSecSignId(SecSignID affectedSecSignId) {
        this.affectedSecSignId = affectedSecSignId;
    }

    public SecSignID getSecSignId() {
        return secSignId;
    }

    public void setSecSignId(SecSignID secSignId) {
        this.secSignId = secSignId;
    }
}
