/*
 * Extends Person with five attributes that record which person a pending change belongs to, the
 * organization and creator of the change, when it was made and its action type. defAttributes puts
 * these five names ahead of all of Person's names, validate runs Person's check before its own,
 * and the row is keyed by personId rather than by its id. A secSignId object can be attached but
 * is not among the attribute names.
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
 * Shadow (pending change) of a {@link Person}, waiting for a second admin to confirm it, with the
 * organization, creator, time and kind of the change.
 */
public class PersonShadow extends Person {

    private static final long serialVersionUID = 20250101001L;

    /** The shadow fields, ahead of the names of Person. */
    private static final String[] shadowAttributeNames = {"personId", "shadowOrgId", "shadowCreatedBy", "shadowDateCreated", "shadowActionType"};

    /**
     * Built lazily on the first defAttributes call and then shared by every instance; with
     * Person's fourteen names it holds nineteen, starting with personId.
     */
    private static String[] mergedAttributeNames;

    private Long personId;
    private Long shadowOrgId;
    private Long shadowCreatedBy;
    private Date shadowDateCreated;
    private Integer shadowActionType;
    /** Set by the lookups, not stored with the row. */
    private SecSignID secSignId;

    /**
     * Returns false for every instance, whatever Entity would report.
     */
    @Override
    public boolean hasShadow() {
        return false;
    }

    /**
     * Names personId as the key attribute, so rows are told apart by the id of the person they
     * shadow.
     */
    @Override
    public String getKeyAttributes() {
        return "personId";
    }

    @Override
    public String[] defAttributes() {
        if (mergedAttributeNames == null) {
            mergedAttributeNames = Stream.concat(Arrays.stream(shadowAttributeNames), Arrays.stream(super.defAttributes()))
                    .toArray(String[]::new);
        }
        return mergedAttributeNames;
    }

    /**
     * The checks of Person first, then the shadow fields.
     */
    @Override
    public void validate() throws LookupException {
        // lastName is checked first, so a shadow missing both lastName and personId fails on the
        // Person check.
        super.validate();
        // The four shadow checks run in this order and the first null throws with that field's
        // name; shadowActionType and secSignId are not checked.
        if (personId == null) {
            throw new LookupException(this, "personId", BoErrorType.MISSING_VALUE);
        }
        if (shadowOrgId == null) {
            throw new LookupException(this, "shadowOrgId", BoErrorType.MISSING_VALUE);
        }
        if (shadowCreatedBy == null) {
            throw new LookupException(this, "shadowCreatedBy", BoErrorType.MISSING_VALUE);
        }
        if (shadowDateCreated == null) {
            throw new LookupException(this, "shadowDateCreated", BoErrorType.MISSING_VALUE);
        }
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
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
