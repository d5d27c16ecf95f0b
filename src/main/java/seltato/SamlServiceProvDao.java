package seltato;

import java.sql.Connection;
import java.util.List;

import welroren.mobile.bo.SamlServiceProv;

/**
 * Data access object for service provider. Like every BusinessLogic step, this BL has a context ({@link AppContext}) and a session ({@link SecAppServerThread}).
 */
@ManagedBy(SamlIdpConfigManager.class)
public class SamlServiceProvDao extends BusinessLogic<SamlServiceProv>
{
    public SamlServiceProvDao( AppContext context,
                               SecAppServerThread session )
    {
        super( context, session );
    }

    /**
     * Supplies the empty business object the base class fills for its generic operations.
     */
    @Override protected SamlServiceProv newBo()
    {
        return new SamlServiceProv();
    }
    /** A unit of work on its own connection, committed on success. */
    private interface Work<R>
    {
        R run( Connection con ) throws Exception;
    }

    private <R> R inTransaction( String what, Work<R> work ) throws ErrorCodeException
    {
        AppContext ctx = context != null ? context : AppContext.getInstance();
        Connection con = null;
        try
        {
            con = ctx.getConnection();
            R result = work.run( con );
            ctx.commit( con );
            return result;
        }
        catch( ErrorCodeException e )
        {
            ctx.rollback( con, e );
            throw e;
        }
        catch( Exception e )
        {
            ctx.rollback( con, e );
            throw new ErrorCodeException( "Could not " + what + ": " + e.getMessage(), 500, e );
        }
        finally
        {
            ctx.release( con );
        }
    }

    /**
     * The service provider of the organisation with the given id, or null.
     */
    public SamlServiceProv get( Long id, Long orgId ) throws ErrorCodeException
    {
        return inTransaction( "read the SAML service provider " + id, con -> {
            SamlServiceProv sp = findById( id, con );
            return sp != null && ( orgId == null || orgId.equals( sp.getOrgId() ) ) ? sp : null;
        } );
    }

    /**
     * The ID of the sign unit that signs for the service provider of the organisation with the
     * given id.
     *
     * @throws ErrorCodeException 404 when the organisation has no such service provider
     */
    public Long findServiceProvId( Long id, Long orgId ) throws ErrorCodeException
    {
        SamlServiceProv sp = get( id, orgId );
        if ( sp == null )
            throw new ErrorCodeException( "The SAML service provider with ID " + id + " does not exist.", 404 );
        return sp.getSignUnitId();
    }

    /**
     * The service provider of the organisation with the given issuer (entity ID), or null.
     */
    public SamlServiceProv getByIssuer( String issuer, Long orgId ) throws ErrorCodeException
    {
        return inTransaction( "read the SAML service provider " + issuer, con -> {
            SamlServiceProv example = new SamlServiceProv();
            example.setIssuer( issuer );
            example.setOrgId( orgId );
            List<SamlServiceProv> found = findByExample( example, con );
            return found.isEmpty() ? null : found.get( 0 );
        } );
    }

    /**
     * The service provider of the organisation named by its issuer (entity ID), or null.
     */
    public SamlServiceProv findSamlServiceProv( String name, Long orgId ) throws ErrorCodeException
    {
        return getByIssuer( name, orgId );
    }

    /**
     * All service providers of the organisation.
     */
    public List<SamlServiceProv> findByOrg( Long orgId ) throws ErrorCodeException
    {
        return inTransaction( "list the SAML service providers", con -> {
            SamlServiceProv example = new SamlServiceProv();
            example.setOrgId( orgId );
            return findByExample( example, con );
        } );
    }

    /**
     * Stores a new service provider of the organisation.
     */
    public void save( SamlServiceProv sp, Long orgId ) throws ErrorCodeException
    {
        inTransaction( "store the SAML service provider " + sp.getIssuer(), con -> {
            sp.setOrgId( orgId );
            insert( sp, con );
            return null;
        } );
    }

    /**
     * Stores the changed service provider with the given id of the organisation.
     */
    public void save( SamlServiceProv sp, Long id, Long orgId ) throws ErrorCodeException
    {
        inTransaction( "update the SAML service provider " + id, con -> {
            SamlServiceProv where = new SamlServiceProv();
            where.setId( id );
            where.setOrgId( orgId );
            sp.setId( id );
            sp.setOrgId( orgId );
            update( sp, where, con );
            return null;
        } );
    }

    /**
     * Deletes the service provider with the given id of the organisation.
     */
    public void delete( Long id, Long orgId ) throws ErrorCodeException
    {
        inTransaction( "delete the SAML service provider " + id, con -> {
            SamlServiceProv where = new SamlServiceProv();
            where.setId( id );
            where.setOrgId( orgId );
            return Long.valueOf( delete( where, con ) );
        } );
    }
}
