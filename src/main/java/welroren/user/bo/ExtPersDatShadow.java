/*
 * Extends ExtPersonData with the fields of a pending change, so a shadow carries the entry's full
 * data plus who made the change, when, in which organization and of which kind. defAttributes puts
 * the five shadow names ahead of the parent's five, and validate runs the parent checks before the
 * shadow ones.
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
 * Shadow (pending change) of an {@link ExtPersonData} entry, waiting for a second admin to confirm
 * it, with the organization, creator, time and kind of the change.
 */
public class ExtPersDatShadow extends ExtPersonData {

    private static final long serialVersionUID = 20250101001L;

    /** The shadow fields, ahead of the names of ExtPersonData. */
    private static final String[] shadowAttributeNames = {"extPersonDataId", "shadowOrgId", "shadowCreatedBy", "shadowDateCreated", "shadowActionType"};

    /**
     * Built on the first defAttributes call and, being static, shared by every instance after
     * that.
     */
    private static String[] mergedAttributeNames;

    private Long extPersonDataId;
    private Long shadowOrgId;
    private Long shadowCreatedBy;
    private Date shadowDateCreated;
    /**
     * An Integer code for the kind of change; validate requires it, but this class does not define
     * its values.
     */
    private Integer shadowActionType;
    /** Set by the lookups, not stored with the row. */
    private SecSignID secSignId;

    /**
     * A shadow never reports a shadow of its own, whatever its fields hold.
     */
    @Override
    public boolean hasShadow() {
        return false;
    }

    /**
     * Names extPersonDataId as the key attribute, so a shadow is keyed by the id of the
     * ExtPersonData entry it holds a change for, not by an id of its own.
     */
    @Override
    public String getKeyAttributes() {
        return "extPersonDataId";
    }

    @Override
    public String[] defAttributes() {
        // Trace: the five shadow names followed by ExtPersonData's content, personDataTypeId,
        // personId, createdBy and dateCreated give ten names, with extPersonDataId first.
        if (mergedAttributeNames == null) {
            mergedAttributeNames = Stream.concat(Arrays.stream(shadowAttributeNames), Arrays.stream(super.defAttributes()))
                    .toArray(String[]::new);
        }
        return mergedAttributeNames;
    }

    /**
     * The checks of ExtPersonData first, then the shadow fields.
     */
    @Override
    public void validate() throws LookupException {
        // The parent checks run first, so a missing personId or personDataTypeId is reported
        // before any shadow field. The four shadow fields then follow in this order, and each one
        // that is missing throws MISSING_VALUE naming that field.
        super.validate();
        if (shadowOrgId == null) {
            throw new LookupException(this, "shadowOrgId", BoErrorType.MISSING_VALUE);
        }
        if (shadowCreatedBy == null) {
            throw new LookupException(this, "shadowCreatedBy", BoErrorType.MISSING_VALUE);
        }
        if (shadowDateCreated == null) {
            throw new LookupException(this, "shadowDateCreated", BoErrorType.MISSING_VALUE);
        }
        if (shadowActionType == null) {
            throw new LookupException(this, "shadowActionType", BoErrorType.MISSING_VALUE);
        }
    }

    public Long getExtPersonDataId() {
        return extPersonDataId;
    }

    public void setExtPersonDataId(Long extPersonDataId) {
        this.extPersonDataId = extPersonDataId;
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

    public SecSignID getSecSignId() {
        return secSignId;
    }

    public void setSecSignId(SecSignID secSignId) {
        this.secSignId = secSignId;
    }
}
