package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.secpki.bo.SoftSignUnit;
import welroren.secpki.bo.SoftSignUnitIdProf;

/**
 * Request-scoped service for reading and changing the SoftSignUnit configs of an org. Every query
 * runs on the injected connection, and org-scoped calls go through the InheritableConfigManager.
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class SoftSignUnitService
{
  @Injectable
  private Connection connection;

  @Injectable
  private InheritableConfigManager dataAccess;

  /**
   * Looked up from the repository on every call. The cast assumes the repository registered for
   * SoftSignUnit is a SoftSignUnitManager.
   */
  private final SoftSignUnitManager getSoftSignUnitDao( )
  {
    return (SoftSignUnitManager) InheritableConfigManager.getRepository( SoftSignUnit.class );
  }

  /**
   * Get the configured SoftSignUnit from org.
   *
   * @param softSignUnitId selected SoftSignUnit
   * @param orgId org id
   * @return the <code>SoftSignUnit</code>
   * @throws SQLException
   * @throws StatusException
   * @throws ErrorCodeException if the SoftSignUnit cannot be found
   */
  @NotNull
  public SoftSignUnit getSoftSignUnit( @NotNull Long softSignUnitId, @NotNull Long orgId )
    throws SQLException, StatusException, ErrorCodeException
  {
    SoftSignUnit softSignUnit = (SoftSignUnit) dataAccess.getConfigById( softSignUnitId, orgId,
                                                                         ConfigName.SOFT_SIGNUNIT_CONFIG, connection );
    // A missing unit is raised as an ErrorCodeException, so callers never receive null.
    if ( softSignUnit == null ) {
      throw new ErrorCodeException( "Could not find a softsign unit with ID '" + softSignUnitId
                                    + "' in org '" + orgId + "'." );
    }
    return softSignUnit;
  }

  /** Same as {@link #getSoftSignUnit(Long, Long)}: the unit with its certificate. */
  @NotNull
  public SoftSignUnit loadCertificate( @NotNull Long softSignUnitId, @NotNull Long orgId )
    throws SQLException, StatusException, ErrorCodeException
  {
    return getSoftSignUnit( softSignUnitId, orgId );
  }

  /** Same as {@link #getSoftSignUnit(Long, Long)}. */
  @NotNull
  public SoftSignUnit getSignUnit( @NotNull Long softSignUnitId, @NotNull Long orgId )
    throws SQLException, StatusException, ErrorCodeException
  {
    return getSoftSignUnit( softSignUnitId, orgId );
  }

  /**
   * Get the SoftSignUnit of a user from org.
   *
   * @param orgId org id
   * @return the configured <code>SoftSignUnit</code>
   * @throws SQLException
   * @throws StatusException
   */
  @NotNull
  public SoftSignUnit getSoftSignUnitForUser( Long userIdId, @NotNull Long orgId )
    throws SQLException, StatusException
  {
    // Looks up the one unit the user has selected. A lookup error inside the callback is rethrown
    // as SeltaToStateException, the same type thrown for a null result below, so this method never
    // throws ErrorCodeException.
    SoftSignUnit softSignUnit = dataAccess.getConfig( orgId, ConfigName.SOFT_SIGNUNIT_CONFIG, c -> {
      try {
        return findUserSoftSignUnit( userIdId, c.getOrgId( ) );
      }
      catch ( ErrorCodeException ex ) {
        throw new SeltaToStateException( "Could not load the softsignunit for userIdId '" + userIdId + "'.", ex );
      }
    }, connection );
    if ( softSignUnit == null ) {
      throw new SeltaToStateException( "Could not load the softsignunit for userIdId '" + userIdId + "'." );
    }
    return softSignUnit;
  }

  /**
   * Returns the single unit whose selectedBy matches the user. Zero or several matches raise an
   * ErrorCodeException that reports the count found.
   */
  @NotNull
  private final SoftSignUnit findUserSoftSignUnit( Long userIdId, @NotNull Long orgId )
    throws ErrorCodeException
  {
    SoftSignUnit qSoftSignUnit = new SoftSignUnit( );
    qSoftSignUnit.setSelectedBy( userIdId );
    List<SoftSignUnit> listSoftSignUnits;
    try {
      // SQL failures are rewrapped as ErrorCodeException, so the caller handles only one checked
      // type.
      listSoftSignUnits = getSoftSignUnitDao( ).findByPattern( qSoftSignUnit, connection );
    }
    catch ( SQLException ex ) {
      throw new ErrorCodeException( "Cannot query the selected SoftSignUnit of user with ID '" + userIdId + "': "
                                    + ex.getMessage( ), ex );
    }
    if ( listSoftSignUnits.size( ) != 1 ) {
      throw new ErrorCodeException( "Found " + listSoftSignUnits.size( )
                                    + " SoftSignUnits belonging to the user with ID " + userIdId + " instead of 1." );
    }
    return listSoftSignUnits.get( 0 );
  }

  /**
   * Loads the user's unit and parses its stored certificate. A missing unit raises an
   * ErrorCodeException. Any exception while parsing the bytes becomes a StatusException.
   */
  @NotNull
  public X509CertImpl getSoftSignUnitCertificate( @NotNull Long userIdId, @NotNull Long orgId )
    throws SQLException, StatusException, ErrorCodeException
  {
    SoftSignUnit pki1 = new SoftSignUnit( );
    // The empty array only marks the certificate on the result-field template. Its content is
    // never read.
    pki1.setCertificate( new byte[0] );
    SoftSignUnit pattern = new SoftSignUnit( );
    pattern.setResultFields( pki1 );
    pattern.setUserIdId( userIdId );
    SoftSignUnit softSignUnit = dataAccess.getConfigByPattern( orgId, ConfigName.SOFT_SIGNUNIT_CONFIG, pattern,
                                                               connection );
    if ( softSignUnit == null ) {
      throw new ErrorCodeException( "Could not load the softsignunit for userIdId '" + userIdId
                                    + "' to get the certificate." );
    }
    try {
      return new X509CertImpl( softSignUnit.getCertificate( ) );
    }
    catch ( Exception ex ) {
      throw new StatusException(
                                 "Could not parse a SoftSignUnit to generate a report from the database: "
                                                      + ex.getMessage( ),
                                 ex );
    }
  }

  /**
   * Loads the unit of the given ID and parses its stored certificate, as
   * {@link #getSoftSignUnitCertificate(Long, Long)} does for the unit of a user.
   */
  @NotNull
  public X509CertImpl getCertificate( @NotNull Long softSignUnitId, @NotNull Long orgId )
    throws SQLException, StatusException, ErrorCodeException
  {
    SoftSignUnit softSignUnit = getSoftSignUnit( softSignUnitId, orgId );
    try {
      return new X509CertImpl( softSignUnit.getCertificate( ) );
    }
    catch ( Exception ex ) {
      throw new StatusException(
                                 "Could not parse a SoftSignUnit to generate a report from the database: "
                                                      + ex.getMessage( ),
                                 ex );
    }
  }

  /**
   * List the SoftSignUnits with the given holder in a specified org.
   *
   * @param holder holder name
   * @param orgId org id
   * @return list of SoftSignUnit
   * @throws SQLException
   * @throws StatusException
   */
  public List<SoftSignUnit> listSoftSignUnitsByName( String holder, @NotNull Long orgId )
    throws SQLException, StatusException, ErrorCodeException
  {
    SoftSignUnit softSignUnit = new SoftSignUnit( );
    softSignUnit.setHolder( holder );
    return dataAccess.getConfigListByPattern( orgId, ConfigName.SOFT_SIGNUNIT_CONFIG, softSignUnit, connection );
  }

  /**
   * List the enabled SoftSignUnits of a specified org.
   *
   * @param orgId org id
   * @return list of SoftSignUnit
   * @throws SQLException
   * @throws StatusException
   */
  public List<SoftSignUnit> listActiveSoftSignUnitsOfUser( @NotNull Long orgId )
    throws SQLException, StatusException, ErrorCodeException
  {
    // The pattern sets only the org and the enabled flag. No user is set on it.
    SoftSignUnit qSoftSignUnit = new SoftSignUnit( );
    qSoftSignUnit.setOrgId( orgId );
    qSoftSignUnit.setEnabled( Boolean.TRUE );
    return dataAccess.getConfigListByPattern( orgId, ConfigName.SOFT_SIGNUNIT_CONFIG, qSoftSignUnit, connection );
  }

  /**
   * Same query as listSoftSignUnitsByStatus, with a null active status.
   */
  public List<SoftSignUnit> listSoftSignUnitsForUser( @NotNull Long userId, @NotNull Long orgId )
    throws ErrorCodeException, SQLException, StatusException
  {
    return listSoftSignUnitsByStatus( userId, orgId, null );
  }

  /**
   * Same as listSoftSignUnitsForUser: the soft keys of the user kept on this server.
   */
  public List<SoftSignUnit> getLocalSoftKeys( @NotNull Long userId, @NotNull Long orgId )
    throws ErrorCodeException, SQLException, StatusException
  {
    return listSoftSignUnitsForUser( userId, orgId );
  }

  public List<SoftSignUnit> listSoftSignUnitsByStatus( @NotNull Long userId, @NotNull Long orgId,
                                                       @Nullable Boolean activeStatus )
    throws SQLException, StatusException, ErrorCodeException
  {
    // SQL and status failures inside the callback surface as SeltaToStateException rather than as
    // the declared checked exceptions.
    return dataAccess.getConfigList( orgId, ConfigName.SOFT_SIGNUNIT_CONFIG, c -> {
      try {
        return getSoftSignUnitDao( ).findSoftSignUnits( false, userId, null, c.getOrgId( ), true, true,
                                                        activeStatus, connection );
      }
      catch ( SQLException | StatusException ex ) {
        throw new SeltaToStateException(
                                         "Could not get active softsign units for user '" + userId + "' and org '"
                                                              + c.getOrgId( ) + "'.",
                                         ex );
      }
    }, connection );
  }

  /**
   * List the SoftSignUnits of the specified user.
   *
   * @param userId user id
   * @param orgId org id
   * @return list of SoftSignUnit
   * @throws ErrorCodeException
   * @throws SQLException
   * @throws StatusException
   */
  public List<SoftSignUnit> listSoftSignUnits( @NotNull Long userId, @NotNull Long orgId )
    throws SQLException, StatusException, ErrorCodeException
  {
    // Differs from listSoftSignUnitsByStatus only in the two flags after the org ID, which are
    // false here, and in always passing a null active status.
    return dataAccess.getConfigList( orgId, ConfigName.SOFT_SIGNUNIT_CONFIG, c -> {
      try {
        return getSoftSignUnitDao( ).findSoftSignUnits( false, userId, null, c.getOrgId( ), false, false, null,
                                                        connection );
      }
      catch ( SQLException | StatusException ex ) {
        throw new SeltaToStateException(
                                         "Could not get softsign units for user '" + userId + "' and org '"
                                                              + c.getOrgId( ) + "'.",
                                         ex );
      }
    }, connection );
  }

  public List<SoftSignUnit> listSoftSignUnitsForUserOrGroup( @Nullable Long userId,
                                                             @Nullable Long groupId,
                                                             @NotNull Long orgId,
                                                             @Nullable Boolean active )
    throws SQLException, StatusException, ErrorCodeException
  {
    // The only lookup here that passes true as the first flag and also passes a group ID. Either
    // ID may be null.
    return dataAccess.getConfigList( orgId, ConfigName.SOFT_SIGNUNIT_CONFIG, c -> {
      try {
        return getSoftSignUnitDao( ).findSoftSignUnits( true, userId, groupId, c.getOrgId( ), true, true, active,
                                                        connection );
      }
      catch ( SQLException | StatusException ex ) {
        throw new SeltaToStateException( "Could not get any softsign units for user '" + userId + "' or group '"
                                         + groupId + "' and org '" + c.getOrgId( ) + "'.", ex );
      }
    }, connection );
  }

  /**
   * The active units with a valid certificate that the user may sign with: the user's own units
   * followed by those of the users of the group, each unit once; withSeal null takes every kind.
   */
  public List<SoftSignUnit> findUsableByUser( @Nullable Long userId,
                                              @Nullable Long groupId,
                                              @NotNull Long orgId,
                                              @Nullable Boolean withSeal )
    throws SQLException, StatusException, ErrorCodeException
  {
    return dataAccess.getConfigList( orgId, ConfigName.SOFT_SIGNUNIT_CONFIG, c -> {
      try {
        Map<Long, SoftSignUnit> usable = new LinkedHashMap<>( );
        List<Long[]> selectors = new ArrayList<>( );
        if ( userId != null || groupId == null ) {
          selectors.add( new Long[] { userId, null } );
        }
        if ( groupId != null ) {
          selectors.add( new Long[] { null, groupId } );
        }
        for ( Long[] selector : selectors ) {
          List<SoftSignUnit> found = getSoftSignUnitDao( ).findSoftSignUnits( false, selector[0], selector[1],
                                                                              c.getOrgId( ), true, true,
                                                                              withSeal, connection );
          if ( found != null ) {
            for ( SoftSignUnit unit : found ) {
              usable.putIfAbsent( unit.getId( ), unit );
            }
          }
        }
        return new ArrayList<>( usable.values( ) );
      }
      catch ( SQLException | StatusException ex ) {
        throw new SeltaToStateException( "Could not get the usable softsign units for user '" + userId
                                         + "' or group '" + groupId + "' and org '" + c.getOrgId( ) + "'.", ex );
      }
    }, connection );
  }

  /**
   * Any failure of the delete, including BoException, reaches the caller as SeltaToStateException.
   */
  /** The units the user may sign with, see {@link #findUsableByUser(Long, Long, Long, Boolean)}. */
  public List<SoftSignUnit> findAvailable( @Nullable Long userId, @NotNull Long orgId )
    throws SQLException, StatusException, ErrorCodeException
  {
    return findUsableByUser( userId, null, orgId, null );
  }

  /** Same as {@link #listSoftSignUnits(Long, Long)}. */
  public List<SoftSignUnit> findSoftSignUnits( @NotNull Long userId, @NotNull Long orgId )
    throws SQLException, StatusException, ErrorCodeException
  {
    return listSoftSignUnits( userId, orgId );
  }

  /** Same as {@link #listSoftSignUnitsForUser(Long, Long)}; the dashboard shows advanced local signatures only to users with one. */
  public List<SoftSignUnit> findForUser( @NotNull Long userId, @NotNull Long orgId )
    throws SQLException, StatusException, ErrorCodeException
  {
    return listSoftSignUnitsForUser( userId, orgId );
  }

  /** Same as {@link #listSoftSignUnitsForUser(Long, Long)}. */
  public List<SoftSignUnit> findSoftSignUnitsOfUser( @NotNull Long userId, @NotNull Long orgId )
    throws SQLException, StatusException, ErrorCodeException
  {
    return listSoftSignUnitsForUser( userId, orgId );
  }

  /** Same as {@link #getSoftSignUnit(Long, Long)}. */
  @NotNull
  public SoftSignUnit findUnitById( @NotNull Long softSignUnitId, @NotNull Long orgId )
    throws SQLException, StatusException, ErrorCodeException
  {
    return getSoftSignUnit( softSignUnitId, orgId );
  }

  /** Same as {@link #getSoftSignUnit(Long, Long)}. */
  @NotNull
  public SoftSignUnit findByIdInOrg( @NotNull Long softSignUnitId, @NotNull Long orgId )
    throws SQLException, StatusException, ErrorCodeException
  {
    return getSoftSignUnit( softSignUnitId, orgId );
  }

  /** Same as {@link #listSoftSignUnitsByName(String, Long)}. */
  public List<SoftSignUnit> findUnitsByName( String holder, @NotNull Long orgId )
    throws SQLException, StatusException, ErrorCodeException
  {
    return listSoftSignUnitsByName( holder, orgId );
  }

  public void deleteSoftSignUnit( @NotNull Long softSignUnitId, @NotNull Long orgId )
    throws SignException, StatusException, SQLException, ErrorCodeException
  {
    getSoftSignUnit( softSignUnitId, orgId );
    dataAccess.deleteConfig( orgId, ConfigName.SOFT_SIGNUNIT_CONFIG, c -> {
      try {
        getSoftSignUnitDao( ).deleteSignUnitById( softSignUnitId.longValue( ), connection );
      }
      catch ( StatusException | BoException | SQLException | ErrorCodeException ex ) {
        throw new SeltaToStateException( "Could not remove softsign unit with ID '" + softSignUnitId + "' in org '"
                                         + c.getOrgId( ) + "'.", ex );
      }
    }, connection );
  }

  /**
   * Loads the unit first, so an unknown ID throws ErrorCodeException before any update.
   */
  public void setSoftSignUnitActive( @NotNull Long softSignUnitId, @NotNull Long orgId, boolean active )
    throws ErrorCodeException, SQLException, StatusException
  {
    SoftSignUnit softSignUnit = getSoftSignUnit( softSignUnitId, orgId );
    boolean old = softSignUnit.isActive( );
    // An unchanged state returns early and leaves the activation date untouched.
    if ( active == old ) {
      return;
    }
    // The sample object carries only the new active flag and the fields that applyActivationDate
    // sets from the new and old states.
    SoftSignUnit sampleObject = new SoftSignUnit( );
    sampleObject.setActive( active );
    getSoftSignUnitDao( ).applyActivationDate( sampleObject, active, old );
    dataAccess.updateConfigById( orgId, softSignUnitId, sampleObject, ConfigName.SOFT_SIGNUNIT_CONFIG, connection );
  }

  /**
   * The query of a list of soft sign units of the org (see listSoftSignUnitsByProfile): a user
   * without the right to the complete list sees his own units only, the list can be filtered by
   * owner and limited to a number of rows.
   *
   * @param certProfileId (may be null) the certificate profile the list is for, only logged
   * @param complete whether the units of all owners are listed
   * @param includeCertificate whether the certificates are shown with the units, only logged
   * @param countedList whether the list is paged, only logged
   * @param maxRows (may be null) the most rows
   * @param ownerId (may be null) the owner to filter by
   */
  public SoftSignUnitIdProf createQuery( @Nullable Long certProfileId, boolean complete, boolean includeCertificate,
                                         boolean countedList, @Nullable Long maxRows, @Nullable Long ownerId,
                                         @Nullable Long sessionUserId, @NotNull Long orgId )
  {
    SoftSignUnitIdProf query = new SoftSignUnitIdProf( );
    query.setOrgId( orgId );
    if ( ownerId != null ) {
      query.setOwnerId( ownerId );
    } else if ( !complete ) {
      query.setOwnerId( sessionUserId );
    }
    if ( maxRows != null ) {
      query.setMaxRows( maxRows.longValue( ) );
    }
    Logger.logVerbose( "Soft sign unit list of org " + orgId + ( certProfileId == null ? "" : " for certificate profile " + certProfileId )
                       + ( includeCertificate ? " with certificates" : "" ) + ( countedList ? ", paged." : "." ) );
    return query;
  }

  @NotNull
  public List<SoftSignUnitIdProf> listSoftSignUnitsByProfile( @Nullable SoftSignUnitIdProf idProfile,
                                                              @NotNull Long orgId )
    throws StatusException, SQLException, ErrorCodeException
  {
    Objects.requireNonNull( orgId, "Cannot get list of soft sign units. OrgId is null." );
    // A null profile returns an empty list without querying.
    if ( idProfile == null ) {
      return Collections.emptyList( );
    }
    return dataAccess.getConfigList( orgId, ConfigName.SOFT_SIGNUNIT_CONFIG, c -> {
      // Overwrites the org ID on the caller's profile object with the callback's org ID.
      idProfile.setOrgId( c.getOrgId( ) );
      try {
        return BusinessLogicRegistry.getInstance( SoftSignUnitIdProfManager.class ).findByExample( idProfile, connection );
      }
      catch ( SQLException e ) {
        throw new SeltaToStateException( "Could not get list of softsign units in org '" + c.getOrgId( ) + "'.", e );
      }
    }, connection );
  }

  /**
   * Count all SoftSignUnit matching the idProfile for a specified org.
   *
   * @param idProf SoftSignUnitIdProf profile with the Pattern
   * @param orgId org id
   * @return number of matching SoftSignUnits
   * @throws SQLException
   * @throws StatusException
   */
  public long countSoftSignUnitsByProfile( @Nullable SoftSignUnitIdProf idProf, @NotNull Long orgId )
    throws StatusException, SQLException
  {
    Objects.requireNonNull( orgId, "Cannot get number of soft sign units. OrgId is null." );
    // A null profile counts as zero without querying.
    if ( idProf == null ) {
      return 0;
    }
    return dataAccess.getLongConfigValue( orgId, ConfigName.SOFT_SIGNUNIT_CONFIG, c -> {
      // Overwrites the org ID on the caller's profile object.
      idProf.setOrgId( c.getOrgId( ) );
      try {
        return BusinessLogicRegistry.getInstance( SoftSignUnitIdProfManager.class ).countRows( idProf, connection );
      }
      catch ( SQLException e ) {
        throw new SeltaToStateException( "Could not get number of softsign units in org '" + c.getOrgId( ) + "'.", e );
      }
    }, connection );
  }

  /**
   * Build an SQL query with selection criteria to get a list of SoftSignUnit.
   *
   * @param fullAccess true: list all SoftSignUnits in the org; false if only configs should be listed that can be
   *          accessed on behalf the given {@code sessionUserId}
   * @param filterFields the selection filter fields to use
   * @param sessionUserId viewer of the list
   * @param orgId org id
   * @throws StatusException
   * @throws SQLException
   */
  public SoftSignUnitIdProf buildSoftSignUnitIdProfPattern( Long pattern,
                                                            boolean fullAccess,
                                                            boolean after,
                                                            boolean entireDuration,
                                                            Long filterUser,
                                                            Map<String, Object> filterFields,
                                                            Long sessionUserId,
                                                            @NotNull final Long orgId )
    throws StatusException, SQLException
  {
    Objects.requireNonNull( orgId, "Cannot build soft sign unit list pattern. OrgId is null." );
    // Checked failures while building are rethrown as SeltaToStateException.
    return dataAccess.getConfig( orgId, ConfigName.SOFT_SIGNUNIT_CONFIG, c -> {
      try {
        return buildSoftSignUnitIdProf( pattern, fullAccess, after, entireDuration, filterUser, filterFields,
                                        sessionUserId, c.getOrgId( ) );
      }
      catch ( StatusException | ErrorCodeException ex ) {
        throw new SeltaToStateException(
                                         "Could not build the SoftSignUnitIdProf pattern in org '"
                                                              + c.getOrgId( ) + "'.",
                                         ex );
      }
    }, connection );
  }

  /**
   * Builds the filter profile from the request map. A parse error in any of the four validity
   * dates raises ErrorCodeException with 400.
   */
  private final SoftSignUnitIdProf buildSoftSignUnitIdProf( Long pattern,
                                                            boolean fullAccess,
                                                            boolean after,
                                                            boolean entireDuration,
                                                            Long filterUser,
                                                            Map<String, Object> filterFields,
                                                            Long sessionUserId,
                                                            @NotNull final Long orgId )
    throws ErrorCodeException, StatusException
  {
    // Applied further down only when present. Null sets no active condition.
    Boolean onHoldOnly = MapValues.getBooleanOrNull( filterFields, "isActive" );
    Date minNotBefore;
    try {
      minNotBefore = MapValues.getDate( filterFields, new String[] { "certValidNotBeforeBegin" } );
    }
    catch ( ParseException ex ) {
      throw new ErrorCodeException( "Could not parse the specified certValidNotBeforeBegin date to filter SoftSignUnits: "
                                    + ex.getMessage( ), 400, ex );
    }
    Date maxNotBefore;
    try {
      maxNotBefore = MapValues.getDate( filterFields, new String[] { "certValidNotBeforeEnd" } );
    }
    catch ( ParseException ex ) {
      throw new ErrorCodeException( "Could not parse the specified certValidNotBeforeEnd date to filter SoftSignUnits: "
                                    + ex.getMessage( ), 400, ex );
    }
    Date minNotAfter;
    try {
      minNotAfter = MapValues.getDate( filterFields, new String[] { "certValidNotAfterBegin" } );
    }
    catch ( ParseException ex ) {
      throw new ErrorCodeException( "Could not parse the specified certValidNotAfterBegin date to filter SoftSignUnits: "
                                    + ex.getMessage( ), 400, ex );
    }
    Date maxNotAfter;
    try {
      maxNotAfter = MapValues.getDate( filterFields, new String[] { "certValidNotAfterEnd" } );
    }
    catch ( ParseException ex ) {
      throw new ErrorCodeException( "Could not parse the specified certValidNotAfterEnd date to filter SoftSignUnits: "
                                    + ex.getMessage( ), 400, ex );
    }
    Long billingYear = MapValues.getLong( filterFields, new String[] { "certBillingYear" } );

    // Sort the result as requested, default ID.
    String sortBy = null;
    // When after is set, sortBy stays null, so sortByColumn is ignored and no ordering is added.
    if ( !after ) {
      sortBy = StringUtils.defaultIfEmpty( MapValues.getString( filterFields, new String[] { "sortByColumn" } ),
                                           "SoftSignUnitID" );
    }
    // The sort column ends up in the ORDER BY clause, so only plain column names are accepted.
    if ( null != sortBy && !sortBy.matches( "[A-Za-z0-9_.]*" ) ) {
      throw new ErrorCodeException( "The specified sort column is not valid.", 400 );
    }
    // An explicit sortAsc wins. Otherwise the default SoftSignUnitID sort runs descending and any
    // other column runs ascending.
    boolean sortAscending = SoapRequestUtils.orDefault( MapValues.getBooleanOrNull( filterFields, "sortAsc" ),
                                                        Boolean.valueOf( !"SoftSignUnitID".equalsIgnoreCase( sortBy ) ) )
                                            .booleanValue( );
    SoftSignUnitIdProf idProfile = new SoftSignUnitIdProf( );
    idProfile.setOrgId( orgId );
    if ( entireDuration ) {
      idProfile.enableEntireDuration( );
    }
    if ( filterUser != null ) {
      idProfile.setFilterUser( filterUser.longValue( ) );
    }
    // Everything thrown in this block, including the 400 and 403 ErrorCodeExceptions, reaches the
    // caller wrapped in a StatusException.
    try {
      if ( null != billingYear ) {
        // Billing year Y compares certValidNotAfter with January 1 of Y and certValidNotBefore
        // with January 1 of Y+1. GregorianCalendar months start at 0.
        idProfile.addCondition( "certValidNotAfter", 7, new GregorianCalendar( billingYear.intValue( ), 0,
                                                                               1 ).getTime( ) );
        idProfile.addCondition( "certValidNotBefore", 9, new GregorianCalendar( billingYear.intValue( ) + 1,
                                                                                0, 1 ).getTime( ) );
        // A billing year excludes all four explicit validity bounds.
        if ( null != maxNotAfter || null != minNotAfter || null != maxNotBefore || null != minNotBefore ) {
          throw new ErrorCodeException(
                                        "You cannot specify a billing year and a validity interval at the same time because the billing year determines the validity interval.",
                                        400 );
        }
      }
      // Two bounds give one range condition. A single bound gives a one-sided condition.
      if ( null != maxNotBefore ) {
        if ( null != minNotBefore ) {
          idProfile.addRangeCondition( "certValidNotBefore", 10, minNotBefore, maxNotBefore );
        }
        else {
          idProfile.addCondition( "certValidNotBefore", 9, maxNotBefore );
        }
      }
      else {
        if ( null != minNotBefore ) {
          idProfile.addCondition( "certValidNotBefore", 7, minNotBefore );
        }
      }
      // Same bound handling, applied to certValidNotAfter.
      if ( null != maxNotAfter ) {
        if ( null != minNotAfter ) {
          idProfile.addRangeCondition( "certValidNotAfter", 10, minNotAfter, maxNotAfter );
        }
        else {
          idProfile.addCondition( "certValidNotAfter", 9, maxNotAfter );
        }
      }
      else {
        if ( null != minNotAfter ) {
          idProfile.addCondition( "certValidNotAfter", 7, minNotAfter );
        }
      }
      if ( onHoldOnly != null ) {
        idProfile.setActive( onHoldOnly );
      }
      // Template of active, usable cert profiles, with the profile of ID 0 excluded. Units are
      // restricted to these profiles through certProfileId.
      CertProfile qCertProfile = new CertProfile( );
      qCertProfile.setProfileActive( Boolean.TRUE );
      qCertProfile.setUsable( Boolean.TRUE );
      qCertProfile.setTableName( "CertProfile" );
      CertProfile dummy = new CertProfile( );
      dummy.setId( Long.valueOf( 0 ) );
      qCertProfile.addExclusion( dummy );
      SoftSignUnitIdProf qSignUnitIdProf = new SoftSignUnitIdProf( );
      qSignUnitIdProf.addCondition( "certProfileId", 12, qCertProfile );
      idProfile.addPattern( qSignUnitIdProf );
      // Full access adds no per-user profile restriction. It only sets the CertProfileId column on
      // the nested select pattern and uses pattern as the owner ID.
      if ( fullAccess ) {
        SoftSignUnit qSoftSignUnit = new SoftSignUnit( );
        qSoftSignUnit.setColumns( new String[] { "CertProfileId" } );
        qSignUnitIdProf.setSelectPattern( qSoftSignUnit );
        if ( pattern != null ) {
          idProfile.setOwnerId( pattern );
        }
      }
      else {
        // Restricted access needs a session user. The allowed cert profiles are then narrowed by
        // buildRegAuthQuery for that user and org.
        if ( null == sessionUserId ) {
          throw new ErrorCodeException( "Cannot build the list of soft sign units since the current session has no userId.",
                                        403 );
        }
        qCertProfile.addCondition( "certprofileid", 12,
                                   CertProfileQuery.buildRegAuthQuery( sessionUserId, orgId, connection ) );
        if ( pattern != null ) {
          SoftSignUnit qSoftSignUnit = new SoftSignUnit( );
          qSoftSignUnit.setOwnerId( pattern );
          idProfile.addPattern( qSoftSignUnit );
        }
      }
      // The name snippet is lower-cased and wrapped in '%' on both sides. A blank or missing
      // snippet adds no condition.
      String holderNameSnippet = MapValues.getString( filterFields, new String[] { "name" } );
      if ( StringUtils.hasText( holderNameSnippet ) ) {
        idProfile.addWhereFunctionPattern( "holder", 23 );
        idProfile.addCondition( "holder", 5,
                                '%' + holderNameSnippet.toLowerCase( ) + '%' );
      }
      // sortBy only reaches this point after passing the column-name check above.
      if ( null != sortBy ) {
        idProfile.setOrderBy( sortBy + " " + ( sortAscending ? "ASC" : "DESC" ) );
      }
    }
    catch ( Exception ex ) {
      throw new StatusException(
                                 "Could not assemble the SQL selection to build the filtered list of SoftSignUnits: "
                                                      + ex.getMessage( ),
                                 ex );
    }
    return idProfile;
  }
}
