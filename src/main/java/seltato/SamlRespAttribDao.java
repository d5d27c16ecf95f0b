/*
 * Reads SAML response attribute definitions and builds new ones in memory. findByServiceProv finds
 * the attributes linked to one service provider through a nested select over the SamlAttrSrvProv
 * link table, on the caller's connection.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.SamlAttrSrvProv;
import welroren.mobile.bo.SamlRespAttrib;

public class SamlRespAttribDao extends BusinessLogic<SamlRespAttrib>
{
    /**
     * Builds an unsaved attribute that maps a SAML response attribute name to a user detail
     * attribute name, always single-valued; this method writes nothing to the database.
     */
    public static SamlRespAttrib createAttrib( String samlResponseAttribName, String userDetailAttribName, boolean isOptional )
    {
        SamlRespAttrib attr = new SamlRespAttrib();
        attr.setName( samlResponseAttribName );
        attr.setSourceAttrName( userDetailAttribName );
        attr.setMultiValue( Boolean.FALSE );
        return attr;
    }

    public SamlRespAttribDao( AppContext context,
                              SecAppServerThread session )
    {
        super( context, session );
    }

    @Override protected SamlRespAttrib newBo()
    {
        return new SamlRespAttrib();
    }

    public SamlRespAttrib[] findByServiceProv( Long serviceProvId, Connection conn ) throws BoException, SQLException, QbePatternConditionException, NestedSelectException
    {
        SamlAttrSrvProv pattern = new SamlAttrSrvProv();
        pattern.setSamlServiceProvId( serviceProvId );

        SamlAttrSrvProv selectList = new SamlAttrSrvProv();
        selectList.setSamlRespAttribId( -1L );
        pattern.setSelectListPattern( selectList );
        pattern.setTableNameForNestedSelect( "SamlAttrSrvProv" );

        SamlRespAttrib patternNested = new SamlRespAttrib();
        patternNested.addNestedSelectCondition( "samlRespAttribID", 12, pattern );

        List<SamlRespAttrib> results = findByExample( patternNested, conn );
        // An empty match yields null rather than an empty array, so callers must check for null
        // before iterating.
        return results.isEmpty() ? null : results.toArray(new SamlRespAttrib[0]);
    }


}
