package welroren.mobile.bo;

import java.util.Arrays;
import java.util.Date;
import java.util.stream.Stream;

import seltato.LookupException;

import welroren.bo.BoErrorType;

/** Shadow (history) item for {@link SecSignID}. */
public class SecSignIDShadow extends SecSignID
{
    private static final long serialVersionUID = 20190114001L;
    /**
     * These shadow fields come first in the merged attribute list, ahead of all SecSignID names.
     */
    private static final String[] shadowAttributeNames =
            { "shadowCreatedBy", "shadowDateCreated", "shadowActionType", "secSignIdId", "newUserName", "shadowConfirmed" };
    /**
     * Filled lazily by defAttributes, then shared by every instance. Concurrent first calls each
     * build an equal array, so the last write does no harm.
     */
    private static String[] mergedAttributeNames;

    private Long secSignIdId;
    private Integer shadowActionType;
    private Long shadowCreatedBy;
    private Date shadowDateCreated;
    private SecSignID secSignId;
    private String newUserName;
    private Boolean shadowConfirmed;

    /* (non-Javadoc)
     * @see seltato.Entity#hasShadow()
     */
    @Override
    public boolean hasShadow()
    {
        // A shadow row reports no shadow of its own.
        return false;
    }

    /* (non-Javadoc)
     * @see seltato.Entity#getKeyAttributes()
     */
    @Override
    public String getKeyAttributes()
    {
        // The key is the id of the SecSignID this history row records.
        return "secSignIdId";
    }

    /* (non-Javadoc)
     * @see seltato.Entity#validate()
     */
    @Override
    public void validate() throws LookupException
    {
        // All SecSignID checks run first, so a shadow row must also hold a valid copy of the
        // account fields. Its own four fields are checked only after those pass.
        super.validate();
        if( getSecSignIdId() == null )
            throw new LookupException( this, "secSignIdId", BoErrorType.MISSING_VALUE );
        if( getShadowActionType() == null )
            throw new LookupException( this, "shadowActionType", BoErrorType.MISSING_VALUE );
        if( getShadowCreatedBy() == null )
            throw new LookupException( this, "shadowCreatedBy", BoErrorType.MISSING_VALUE );
        if( getShadowDateCreated() == null )
            throw new LookupException( this, "shadowDateCreated", BoErrorType.MISSING_VALUE );
    }

    /* (non-Javadoc)
     * @see welroren.mobile.bo.SecSignID#defAttributes()
     */
    @Override
    public String[] defAttributes(  )
    {
        if( mergedAttributeNames == null )
        {
            // Shadow names come first, then the SecSignID names: 6 + 33 = 39 entries.
            mergedAttributeNames = Stream
                    .concat( Arrays.stream( shadowAttributeNames ), Arrays.stream( super.defAttributes() ) )
                    .toArray( String[]::new );
        }
        return mergedAttributeNames;
    }

    public Long getSecSignIdId()
    {
        return secSignIdId;
    }

    public void setSecSignIdId(Long secSignIdId)
    {
        this.secSignIdId = secSignIdId;
    }

    /** @return The shadow action type. */
    public Integer getShadowActionType()
    {
        return shadowActionType;
    }

    public void setShadowActionType( Integer activityType )
    {
        this.shadowActionType = activityType;
    }

    public Long getShadowCreatedBy()
    {
        return shadowCreatedBy;
    }

    public void setShadowCreatedBy( Long createdBy )
    {
        this.shadowCreatedBy = createdBy;
    }

    public Date getShadowDateCreated()
    {
        return shadowDateCreated;
    }

    public void setShadowDateCreated( Date dateCreated )
    {
        this.shadowDateCreated = dateCreated;
    }

    /**
     * The SecSign ID of the admin who created the shadow (see getShadowCreatedBy), when loaded.
     */
    public SecSignID getShadowCreator()
    {
        return secSignId;
    }

    /** @return The new user name of a pending migration of the SecSign ID. */
    public String getNewUserName()
    {
        return newUserName;
    }

    public void setNewUserName( String newUserName )
    {
        this.newUserName = newUserName;
    }

    public Boolean getShadowConfirmed()
    {
        return shadowConfirmed;
    }

    public void setShadowConfirmed( Boolean shadowConfirmed )
    {
        this.shadowConfirmed = shadowConfirmed;
    }

    /** @return True when the shadow records the migration of the SecSign ID to a new name. */
    public boolean isMigration()
    {
        return newUserName != null;
    }

    /** @return True while the shadow still waits for its confirmation. */
    public Boolean getActive()
    {
        return !Boolean.TRUE.equals( shadowConfirmed );
    }

    public void setShadowCreator(SecSignID secSignId)
    {
        // This reference has no entry in the attribute names, unlike secSignIdId.
        this.secSignId = secSignId;
    }
}
