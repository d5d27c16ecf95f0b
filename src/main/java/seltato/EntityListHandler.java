/*
 * Serves a read-only listing of entities for one or more type names, optionally narrowed by a name
 * filter and ordered by a column, drawn from three address book scopes; POST and PUT are refused.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class EntityListHandler
extends PortalRequestHandler
{
    @Override
    protected Set<Integer> getAllowedMethods()
    {
        return readOnlyMethods;
    }

    @Override
    protected void executeGet(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException
    {
        String[] typeNames;
        // Type names come either from the entity value, which then forbids any path parameter, or
        // from exactly one path parameter; only the entity value also splits on commas, so
        // entity=user,group and the path user+group both give two names.
        if( hasParameter( "entity" )) {
            if( getParamCount() != 0 ) {
                throw wrongParameterCountError();
            }
            typeNames = StringUtils.split( getStringValue( "entity" ), Delimiters.plusSpaceCommaChars );
        }
        else if( getParamCount() == 1 ) {
            typeNames = StringUtils.split( getParam( 0 ), Delimiters.plusSpaceChars );
        }
        else {
            throw wrongParameterCountError();
        }

        String filter = getStringValue( "name" );
        String sortBy = getStringValue( "sortByColumn" );
        
        // Address book, contingent and tenant scopes are searched together on every call.
        List<AddressBookType> scopes = Arrays.asList( AddressBookType.ADDRESSBOOK, AddressBookType.CONTINGENT, AddressBookType.TENANT );
        resultMap = SecPkiSessionRegistry.getInstance().getServerSession().listEntities( typeNames, filter, sortBy, scopes );
    }

    @Override
    protected void executePost( AppContext appContext,
                                Connection connection )
    throws SQLException, StatusException, ErrorCodeException
    {
        throw methodNotAllowedError();
    }

    @Override
    protected void executePut( AppContext appContext,
                               Connection connection )
    throws SQLException, StatusException, ErrorCodeException
    {
        throw methodNotAllowedError();
    }
}
