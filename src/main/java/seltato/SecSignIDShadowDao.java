/*
 * Creates, queries and deletes shadow copies of SecSignID records, scoped to an organisation.
 * Queries and deletes build an example object and use the caller's connection. findByOrg also
 * loads the SecSignID of each entry's creator in one nested query and attaches it to the entry.
 * Methods that need an org or record ID throw StatusException when it is null, before any database
 * work.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDShadow;

public class SecSignIDShadowDao extends BusinessLogic<SecSignIDShadow>
{
    public SecSignIDShadowDao( AppContext context,
                               SecAppServerThread session )
    {
        super( context, session );
    }

    @Override protected SecSignIDShadow newBo()
    {
        return new SecSignIDShadow();
    }

    /**
     * Copies the SecSignID's fields into a fresh shadow, then sets the SecSignID ID and the
     * current time as creation date explicitly; this method returns the shadow without storing it.
     */
    public SecSignIDShadow createShadow( SecSignID secSignId )
    {
        SecSignIDShadow shadow = copyFields( secSignId, newBo() );
        shadow.setSecSignIdId( secSignId.getSecSignIdId() );
        shadow.setCreationDate( new Date() );
        return shadow;
    }

    @NotNull public List<SecSignIDShadow> findByOrg( Long orgId, Connection conn ) throws StatusException, SQLException
    {
        if( orgId == null )
        {
            throw new StatusException( "Cannot get secsignid shadow entries. OrgId is null." );
        }

        SecSignIDShadow qbo = new SecSignIDShadow();
        qbo.setOrgId( orgId );
        List<SecSignIDShadow> entries = findByExample( qbo, conn );

        if( entries.isEmpty() )
        {
            // With no entries the creator lookup is skipped, and the empty list from findByExample
            // is returned as is.
            return entries;
        }

        // load the SecSignIDs of the users that created the shadow entries
        SecSignIDShadow secSignShadow = new SecSignIDShadow();
        secSignShadow.setShadowCreatedBy( -1L );

        SecSignIDShadow shadow = new SecSignIDShadow();
        shadow.setOrgId( orgId );
        shadow.setSelectListPattern( secSignShadow );
        shadow.setTableNameForNestedSelect( "SecSignIDShadow" );

        SecSignID secSignID = new SecSignID();
        secSignID.setOrgId( orgId );
        try
        {
            secSignID.addNestedSelectCondition( "UserIdId", 12, shadow );
        }
        catch( BoException ex )
        {
            throw new StatusException( "Cannot get SecSignID from database: " + ex.getMessage(), ex );
        }

        // The outer query also sets the org ID, so only creators whose SecSignID belongs to the
        // same organisation are found.
        List<SecSignID> secSignIds = new SecSignIdBL( context, session ).findByExample( secSignID, conn );
        HashMap<Long, SecSignID> secSignIdById = new HashMap<>();
        for( SecSignID sec : secSignIds )
        {
            // Keyed by UserIdId, the value held in shadowCreatedBy; if two SecSignIDs share a
            // UserIdId, the later one in the list wins.
            secSignIdById.put( sec.getUserIdId(), sec );
        }

        for( SecSignIDShadow entry : entries )
        {
            // An entry whose creator was not found gets null as its shadow creator, since
            // HashMap.get returns null for an absent key.
            entry.setShadowCreator( secSignIdById.get( entry.getShadowCreatedBy() ) );
        }

        return entries;
    }

    @NotNull public List<SecSignIDShadow> findBySecSignId( Long secSignIdId, Long orgId, Connection conn ) throws StatusException, SQLException
    {
        if( orgId == null )
        {
            throw new StatusException( "Cannot get secsignid shadow entries. OrgId is null." );
        }

        if( secSignIdId == null )
        {
            throw new StatusException( "Cannot get secsignid shadow entries. SecSignIdId is null." );
        }

        SecSignIDShadow query = new SecSignIDShadow();
        query.setSecSignIdId( secSignIdId );
        query.setOrgId( orgId );
        return findByExample( query, conn );
    }

    /**
     * Returns the first matching entry, or null when there is none; the null checks of
     * findBySecSignId apply here too.
     */
    public SecSignIDShadow findOneBySecSignId( Long secSignIdId, Long orgId, Connection conn ) throws StatusException, SQLException
    {
        List<SecSignIDShadow> entries = findBySecSignId( secSignIdId, orgId, conn );
        if( entries.isEmpty() )
        {
            return null;
        }
        return entries.get( 0 );
    }

    /**
     * Fills only orgId and name of the given shadow from the SecSignID that
     * SecSignIdBL.createPasswordEntry builds from the string, and returns the same object.
     */
    public static SecSignIDShadow fillFromSecSignId( SecSignIDShadow newShadow, String secSignIdStr )
    {
        SecSignID secSignId = SecSignIdBL.createPasswordEntry( secSignIdStr );
        newShadow.setOrgId( secSignId.getOrgId() );
        newShadow.setName( secSignId.getName() );
        return newShadow;
    }

    /**
     * Returns the number of deleted rows, 0 when the organisation has no shadow entries.
     */
    public long deleteByOrg( Long orgId, Connection conn ) throws StatusException, SQLException
    {
        if( orgId == null )
        {
            throw new StatusException( "Cannot delete shadow entries for secsign id. OrgId is null." );
        }

        SecSignIDShadow pattern = new SecSignIDShadow();
        pattern.setOrgId( orgId );
        return deleteBoCount( pattern, conn );
    }

    /**
     * Matches on both the org ID and the SecSignID ID, so entries of the same SecSignID ID in
     * another organisation stay; returns the deleted row count.
     */
    public long deleteBySecSignId( Long secSignIdId, Long orgId, Connection conn ) throws StatusException, SQLException
    {
        if( orgId == null )
        {
            throw new StatusException( "Cannot delete shadow entries for secsign id. OrgId is null." );
        }

        if( secSignIdId == null )
        {
            throw new StatusException( "Cannot delete shadow entries for secsign id. SecSignIdId is null." );
        }

        SecSignIDShadow bo = new SecSignIDShadow();
        bo.setOrgId( orgId );
        bo.setSecSignIdId( secSignIdId );
        return deleteBoCount( bo, conn );
    }
}
