/*
 * Serves one org's certificate configuration, always the session's org. GET returns the stored
 * configuration, the conditions for automatic user-certificate generation and two licence flags.
 * POST writes the configuration and then makes the stored conditions match the numbered request
 * parameters: stored ones not requested are deleted and requested ones not stored are inserted.
 * Both methods refuse requests with the redirect flag set, and PUT always fails.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.secpki.bo.AutoGenCertCond;
import welroren.secpki.bo.CertificateConf;

public class CertificateConfigHandler
extends RestRequestHandler
{
  @Override
  protected Set<Integer> getAllowedMethods()
  {
    return( allowedMethods );
  }

  /**
   * Only the collection form is served; with the redirect flag set, GET ends in the
   * wrong-parameter-count error before the permission check.
   */
  @Override
  protected void executeGet( final AppContext appContext, final Connection conn ) throws SQLException, StatusException, ErrorCodeException
  {
    if ( isRedirectEnabled() )
    {
      throw wrongParameterCountError();
    }
    else
    {
      if ( !session
              .hasPermission( "welroren.secsignid.rest.v1.CertificateConfig.getCertificateConfiguration", (ProviderSupplier) appContext, conn ) )
        throw new ErrorCodeException( "User '" + session.getUserName()
                + "' is not allowed to get certificate configuration.", 403 );

      final Long prmOrgId = getSessionOrgId();
      final CertificateConfigDao certificateConfigDao = new CertificateConfigDao(appContext, getAuthContext());
      // The map from the stored configuration becomes resultMap, and the keys below are added to
      // it.
      this.resultMap = certificateConfToMap( certificateConfigDao.findConfig( prmOrgId, true, conn ) );
      
      final AutoGenCertCondDao autoGenCertCondDao = new AutoGenCertCondDao(appContext, getAuthContext());
      final AutoGenCertCond searchKeys = new AutoGenCertCond();
      searchKeys.setOrgId( prmOrgId );
      final List<AutoGenCertCond> autoGenCertConds;
      try
      {
        autoGenCertConds = autoGenCertCondDao.findAll( searchKeys, conn );
      }
      catch ( final Exception ex )
      {
        throw new ErrorCodeException( "Certificate profiles for automatic user-certificate generation for the org with ID " + prmOrgId + 
                " could not be read from the database: " + ex.getMessage(), 404, ex );
      }
      // Conditions are keyed "0", "1" and so on in the DAO's result order; for example, two
      // conditions give keys 0 and 1. With none, autogencertconditions is still present with a
      // null value.
      if ( !autoGenCertConds.isEmpty() )
      {
        final Map<String, Object> condsData = new HashMap<String, Object>();
        int condNum = 0;
        for ( final AutoGenCertCond autoGenCertCond : autoGenCertConds )
        {
          final Map<String,Object> condData = autoGenCertCondToMap( autoGenCertCond );
          condsData.put( Integer.toString( condNum ), condData );
          condNum++;
        }
        this.resultMap.put( "autogencertconditions", condsData );
      }
      else
        this.resultMap.put( "autogencertconditions", null );

      // Both licence flags are copied into the response as booleans.
      final boolean isCertGenLicensed = appContext.getLicence().isCertGenLicensed();
      final boolean useCertServiceManagerEnabledByLicence = appContext.getLicence()
              .isUseCertServiceManagerLicensed();
      this.resultMap.put( "certGenEnabledByLicence", isCertGenLicensed );
      this.resultMap.put( "useCertServiceManagerEnabledByLicence",
              useCertServiceManagerEnabledByLicence );
    }
  }

  @Override
  protected void executePost( final AppContext appContext, final Connection conn ) throws SQLException, StatusException, ErrorCodeException
  {
    if ( isRedirectEnabled() )
    {
      throw wrongParameterCountError();
    }
    else
    {
      if ( !session
              .hasPermission( "welroren.secsignid.rest.v1.CertificateConfig.updateCertificateConfiguration", (ProviderSupplier) appContext, conn ) )
        throw new ErrorCodeException( "User '" + session.getUserName()
                + "' is not allowed to update certificate configuration.", 403 );
      
      // The configuration is written before the conditions. A failure while replacing conditions
      // leaves the configuration update already issued on conn.
      final CertificateConf changeParams = createCertificateConf( true );
      final CertificateConfigDao certificateConfigDao = new CertificateConfigDao(appContext, getAuthContext());
      certificateConfigDao.updateConfig( changeParams, getSessionOrgId(), conn );
      updateAutoGenCertConds( appContext, conn );
    }
  }

  @Override
  protected void executePut( final AppContext appContext, final Connection conn ) throws ErrorCodeException
  {
    throw methodNotAllowedError();
  }

  /**
   * Every change set is stamped with the session org, the modifying user and the current time, so
   * these change even when no field is sent. fullUpdate decides whether blank fields are passed on
   * as null attributes.
   */
  private final CertificateConf createCertificateConf( final boolean fullUpdate )
  {
    final CertificateConf certificateConf = new CertificateConf();
    certificateConf.setOrgId( getSessionOrgId() );
    certificateConf.setModifiedBy( getSessionUserId() );
    certificateConf.setDateChanged( new Date() );
    final List<String> nullAttributes = new ArrayList<String>();

    // orgshortnamelta is touched only when the parameter is present. A blank value is listed as a
    // null attribute instead of being set; for example, an empty field goes into the null list
    // while an absent field is left out entirely.
    if ( this.hasParameter( "orgshortnamelta" ) )
    {
      final String orgShortNameLTA = getStringValue( "orgshortnamelta" );
      if ( StringUtils.isBlank( orgShortNameLTA ) )
        nullAttributes.add( "orgShortNameLTA" );
      else
        certificateConf.setOrgShortNameLTA( orgShortNameLTA );
    }

    if ( fullUpdate && !nullAttributes.isEmpty() )
      certificateConf.setNullAttributes( nullAttributes.toArray( new String[0] ) );

    return( certificateConf );
  }
  
  /**
   * Reads request rows certProfileId0 with emailDomain0, then certProfileId1 and so on, until a
   * profile ID is missing, so numbering must be contiguous. Given rows 0, 1 and 3, only 0 and 1
   * are read. Conditions are compared as set members through AutoGenCertCond's equals and
   * hashCode.
   */
  private final void updateAutoGenCertConds( final AppContext appContext, final Connection conn ) throws ErrorCodeException, SQLException
  {    
    final Long prmOrgId = getSessionOrgId();
    final Set<AutoGenCertCond> webRegistrationProfileIds = new HashSet<AutoGenCertCond>();
    int lineNum = 0;
    boolean haveDefaultCondition=false;
    while ( true )
    {
      final Long certProfileId = getLongValue( "certProfileId" + lineNum );
      if ( null == certProfileId )
        break;
      final String emailDomain = getStringValue( "emailDomain" + lineNum );
      // A blank e-mail domain marks the default condition for users whose domain matches no other
      // condition. A second blank domain is refused with 400 before anything is deleted or
      // inserted.
      if ( StringUtils.isBlank( emailDomain ) )
      {
        if ( haveDefaultCondition )
          throw new ErrorCodeException( "There can be at most one condition with an empty e-mail domain since this is then the default condition for all users whose e-mail domain does not match a specific condition with a defined e-mail domain.", 400 );
        haveDefaultCondition = true;
      }
      final AutoGenCertCond autoGenCertCond = new AutoGenCertCond();
      autoGenCertCond.setCertProfileId( certProfileId );
      autoGenCertCond.setEmailDomain( emailDomain );
      autoGenCertCond.setOrgId( prmOrgId );
      webRegistrationProfileIds.add( autoGenCertCond );
      lineNum++;
    }
    final AutoGenCertCondDao autoGenCertCondDao = new AutoGenCertCondDao(appContext, this.getAuthContext());
    // delete all stored conditions of the org that were not contained in the parameters:
    final AutoGenCertCond searchKeys = new AutoGenCertCond();
    searchKeys.setOrgId( prmOrgId );
    final List<AutoGenCertCond> oldAutoGenCertConds = autoGenCertCondDao.findAll( searchKeys, conn );
    // Copying the stored list into a set drops duplicates, so each stored condition is deleted at
    // most once.
    final Set<AutoGenCertCond> alreadyInsertedRecords = new HashSet<AutoGenCertCond>( oldAutoGenCertConds );
    for ( final AutoGenCertCond wrp : alreadyInsertedRecords )
    {
      if ( !webRegistrationProfileIds.contains( wrp ) )
      {
        final long rowsDeleted;
        try
        {
          rowsDeleted = autoGenCertCondDao.delete( wrp, conn );
        }
        catch ( final Exception ex )
        {
          throw new ErrorCodeException( "Could not delete the AutoGenCertCond with certificate profile ID " + wrp.getCertProfileId() +
                 " and e-mail domain '" + wrp.getEmailDomain() + " for orgID" + wrp.getOrgId() + ": " + ex.getMessage(), 500, ex );
        }
        // A delete count other than one row is a 500; conditions deleted earlier in the loop stay
        // deleted.
        if ( 1L != rowsDeleted )
          throw new ErrorCodeException( "The deletion of the AutoGenCertCond "
               + "with user certificate profile ID " + wrp.getCertProfileId() +
                 " and e-mail domain '" + wrp.getEmailDomain() + " for orgID" + wrp.getOrgId() +
                 " has removed " + rowsDeleted + " database rows instead of 1.", 500 );
      }         
    }
    // insert all conditions requested by the change request but not present in the database:
    if ( CollectionUtils.isNotEmpty( webRegistrationProfileIds ) )
    {
      for ( final AutoGenCertCond changeRequested : webRegistrationProfileIds )
      {
        // Requested conditions that are already stored are left as they are. Duplicates within the
        // request collapse in the set and are inserted once.
        if ( !alreadyInsertedRecords.contains( changeRequested ) )
        {
          try
          {
            autoGenCertCondDao.insert( changeRequested, conn );
          }
          catch ( final Exception ex )
          {
            throw new ErrorCodeException( "Could not insert the AutoGenCertCond with user certificate profile ID " + changeRequested.getCertProfileId() +
                 " and e-mail domain '" + changeRequested.getEmailDomain() + " for orgID" + changeRequested.getOrgId() +
                  ": " + ex.getMessage(), 500, ex );
          }
        }
      }
    }
  }

  /**
   * The certificate configuration of the organization as the answer map: its data fields.
   */
  private static Map<String, Object> certificateConfToMap( final CertificateConf certificateConf )
  {
    return toDataMap( certificateConf );
  }

  /**
   * One condition for the automatic generation of user certificates as the answer map: its data
   * fields.
   */
  private static Map<String, Object> autoGenCertCondToMap( final AutoGenCertCond autoGenCertCond )
  {
    return toDataMap( autoGenCertCond );
  }
}
