/*
 * Handles shared access records for the portal. GET reads one share by numeric id or by link
 * secret, and POST creates or updates shares for users, groups or links, or accepts or declines
 * one share. PUT deletes shares by id, and DELETE runs the POST logic. All work is passed to the
 * portal service, and the results go into resultMap.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.portal.bo.SharedAccess;

public class SharedAccessHandler
extends SharedAccessHandlerBase
{
    @Override
    protected Set<Integer> getAllowedMethods()
    {
        return readWriteMethods;
    }

    /**
     * One path parameter is a numeric share id. Two path parameters mean a lookup by the secret
     * taken from the Extern value, falling back to Link; when neither is present, an
     * unknown-parameter error is raised.
     */
    @Override
    protected void executeGet( AppContext appContext, 
                               Connection connection )
    throws SQLException, StatusException, ErrorCodeException
    {
        // get shared access map for provided ID or link
        if( this.getParamCount() == 1 ) 
        {
            Long id = getParamLong( 0 );
            resultMap = getPortalService().getSharedAccessInfo( id );
        }
        else if( this.getParamCount() == 2 )
        {
            String link = getStringParam( "Extern" );
            if( link == null ) {
                link = getStringParam( "Link" );
                if( link == null ) {
                    throw unknownParameterError();
                }
            }
            resultMap = getPortalService().getSharedAccessInfoBySecret( link );
        }
        else {
            throw wrongParameterCountError();
        }
    }
    
    /**
     * Because DELETE reuses POST, a DELETE without path parameters creates or updates shares and a
     * DELETE with an id accepts or declines; removal by id is done through PUT.
     */
    @Override
    protected void executeDelete( AppContext appContext,
                                  Connection connection )
    throws SQLException, StatusException, ErrorCodeException
    {
        // handled like a POST request
        executePost( appContext, connection );
    }
    
    @Override
    protected void executePost( AppContext appContext,
                                Connection connection )
    throws SQLException, StatusException, ErrorCodeException
    {
        // create or update shared access
        if( this.getParamCount() == 0 )
        {
            PortalService service = getPortalService();

            Map arg = getParameters();
            List<Map> maps;
            // The body may hold a list under 'array', numbered keys starting at '0' that are
            // flattened into a list, or a single share given as the whole map.
            if( arg.containsKey( "array" )) { 
                maps = MapValues.getMapList( arg, "array" );
            }
            else if( arg.containsKey( "0")) {
                maps = MapValues.flattenToMapList( arg );
            }
            else {
                maps = Collections.singletonList( arg );
            }
            
            List<Map> retList = new ArrayList<>( CollectionUtils.sizeOf( (Collection)maps ));
            for( Map argMap : maps )
            {
                // create share record
                ShareRecord rec = TransferObject.fromMap( argMap, new ShareRecord());

                // add permissions
                PermissionSet perms = new PermissionSet();
                // Permissions are read from settings.permissions into a fresh PermissionSet before
                // the record is used.
                Map subMap = MapValues.getValue( argMap, "settings" );
                perms = TransferObject.fromMap( MapValues.getValue( subMap, "permissions" ), perms );
                rec.setPermissions( perms );

                String name = MapValues.getValue( argMap, "name" );
                SharedAccess shareAccess = null;
                // The type is matched ignoring case. User and group update an existing grant for
                // the given name or create a new one, link always creates a new link share, and
                // any other type is skipped without error.
                switch( rec.getType().toLowerCase() )
                {
                    case "user":
                        if( service.hasUserAccess( name, rec )) {
                            shareAccess = service.updateUserShare( name, rec );
                        }
                        else {
                            shareAccess = service.shareWithUser( name, rec );
                        }
                        break;
                    case "group":
                        if( service.hasGroupAccess( name, rec )) {
                            shareAccess = service.updateGroupShare( name, rec );
                        }
                        else {
                            shareAccess = service.shareWithGroup( name, rec );
                        }
                        break;
                    case "link":
                        shareAccess = service.createLinkShare( rec );
                        break;
                    default:
                        break;
                }
                if( shareAccess != null ) {
                    retList.add( service.sharedAccessToMap( shareAccess ));
                }
            }
            // An error is raised only when no entry produced a share, so a mixed batch succeeds
            // with just the valid entries listed under _list.
            if( retList.isEmpty() ) {
                throw unknownPostedParameterError();
            }
            resultMap = MapValues.newMapOf( "_list", retList );
        }
        // accept or decline this shared access
        else if( this.getParamCount() == 1 )
        {
            Map arg = getParameters();
            Long shareId = getParamLong( 0 );
            // accept wins when both flags are true; if neither is true, nothing happens and no
            // error is returned.
            if( this.hasParameter( "accept" ) || this.hasParameter( "deny" ))
            {
                if( MapValues.isTrue( arg, "accept" )) {
                    getPortalService().acceptSharedAccess( shareId );
                }
                else if( MapValues.isTrue( arg, "deny" )) {
                    getPortalService().rejectSharedAccess( shareId );
                }
            }
        }
        else {
            throw wrongParameterCountError();
        }
    }

    @Override
    protected void executePut( AppContext appContext,
                               Connection connection )
    throws SQLException, StatusException, ErrorCodeException
    {
        // delete shared access
        if( getParamCount() == 1 ) 
        {
            // The single path parameter may list several ids, and each one is deleted in order.
            Long[] ids = getParamLongArray( 0 );
            for( Long id : ids ) {
                getPortalService().deleteSharedAccess( id );
            }
        }
        else {
            throw wrongParameterCountError();
        }
    }
}
