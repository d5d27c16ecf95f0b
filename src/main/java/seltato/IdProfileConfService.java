package seltato;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.IdProfile;
import welroren.user.bo.IdProfileConf;

/**
 * Request-scoped service that reads, saves and removes the managed ID profile settings of an org.
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class IdProfileConfService
{
  @Injectable
  private Connection connection;

  @Injectable
  private InheritableConfigManager dataAccess;

  /**
   * Get the managed ID profile settings of the target org
   * 
   * @param orgId
   * @return managed ID profile settings of the target org
   * @throws SQLException
   * @throws StatusException
   */
  public IdProfileConf getIdProfileConf( @NotNull Long orgId )
    throws SQLException, StatusException
  {
    return (IdProfileConf) dataAccess.getConfig( orgId, ConfigName.IDPROFILE_CONFIG, connection );
  }

  /** Same as {@link #getIdProfileConf(Long)}. */
  public IdProfileConf getConfig( @NotNull Long orgId )
    throws SQLException, StatusException
  {
    return getIdProfileConf( orgId );
  }

  /** Same as {@link #saveIdProfileConf(Map, Long, Long)}. */
  public IdProfileConf updateConfig( @NotNull Map<String, Object> parms, @NotNull Long orgId, @NotNull Long modifiedBy )
    throws SQLException, StatusException, ErrorCodeException
  {
    return saveIdProfileConf( parms, orgId, modifiedBy );
  }

  /**
   * Get the ID profile settings for the target org.
   * 
   * @param orgId for which the service will lookup managed ID profile settings
   */
  public IdProfileConf findIdProfileConf( @NotNull Long orgId )
  {
    return (IdProfileConf) dataAccess.getDefaultConfig( orgId, ConfigName.IDPROFILE_CONFIG, connection );
  }

  /**
   * Save the managed ID profile settings of an organisation.
   * 
   * @param parms the settings to save
   * @param orgId of the organisation for which to save the managed ID profile settings
   * @param modifiedBy id of the modifying user
   * @return entry of the managed ID profile settings
   * @throws SQLException
   * @throws StatusException
   * @throws ErrorCodeException
   */
  public IdProfileConf saveIdProfileConf( @NotNull Map<String, Object> parms,
                                          @NotNull Long orgId,
                                          @NotNull Long modifiedBy )
    throws SQLException, StatusException, ErrorCodeException
  {
    // Returns the settings read back after the update, not the object built from the parameters.
    IdProfileConf idPropConf = buildIdProfileConf( parms, orgId, modifiedBy );
    dataAccess.updateOrgConfig( orgId, ConfigName.IDPROFILE_CONFIG, idPropConf, connection );
    return getIdProfileConf( orgId );
  }

  /**
   * Builds a complete settings object: defaults first, then each parameter whose lower-cased name
   * matches an entry of the setter map. Unknown names are skipped. A parameter whose setter call
   * fails is logged and skipped without stopping the rest.
   */
  @NotNull
  private final IdProfileConf buildIdProfileConf( @NotNull Map<String, Object> parms,
                                                  @NotNull Long orgId,
                                                  @NotNull Long modifiedBy )
  {
    IdProfileConf idPropConf = new IdProfileConf( );
    idPropConf.setOrgId( orgId );
    idPropConf.setDateChanged( new Date( ) );
    idPropConf.setModifiedBy( modifiedBy );
    // Defaults go in before the parameters, so every field the request omits still has a value.
    idPropConf.setAllFieldsToDefaults( );
    // Apply each given parameter through the setter matching its lower-case name
    Map<String, Method> getters = EntityMapper.getPrimitiveGettersIfOnTop( idPropConf );
    for ( String key : parms.keySet( ) ) {
      key = key.toLowerCase( );
      Method setter = getters.get( key );
      if ( setter != null ) {
        try {
          Object value = parms.get( key );
          // Long values for keys starting with "index" are narrowed to Integer, so 3L becomes 3.
          if ( value.getClass( ) == Long.class && key.startsWith( "index" ) ) {
            setter.invoke( idPropConf, SoapRequestUtils.toInteger( value ) );
            continue;
          }
          // Keys ending in "def", "defaul" or "default" go through toLong. For example,
          // "titleVisibDefault" becomes "titlevisibdefault" and is converted. All other keys pass
          // their value unchanged.
          if ( !key.endsWith( "def" ) && !key.endsWith( "defaul" ) && !key.endsWith( "default" ) ) {
            setter.invoke( idPropConf, value );
            continue;
          }
          setter.invoke( idPropConf, SoapRequestUtils.toLong( value ) );
        }
        catch ( Exception ex ) {
          Logger.logError( ex );
        }
      }
    }
    EntityMapper.initMissingAttributes( idPropConf );
    return idPropConf;
  }

  /**
   * Deletes the org's ID profile settings and returns the number reported by deleteConfig.
   */
  public long deleteIdProfileConf( @NotNull Long orgId )
    throws StatusException, SQLException
  {
    return dataAccess.deleteConfig( orgId, ConfigName.IDPROFILE_CONFIG, connection );
  }

  /**
   * Replace ID profile attributes which are not editable by the user with values from the managed
   * ID profile settings according to the selected organisation.
   * 
   * @param orgId
   * @param idProfile
   * @throws SQLException
   * @throws ErrorCodeException
   * @throws StatusException
   */
  public void applyVisibilityDefaults( @NotNull Long orgId, @NotNull IdProfile idProfile )
    throws SQLException, ErrorCodeException, StatusException
  {
    // Both arguments are checked up front, so a null fails before the settings are loaded.
    Objects.requireNonNull( orgId,
                            "replaceIdProfileVisibiltyValuesWithConfigValues: orgId must not be null" );
    Objects.requireNonNull( idProfile,
                            "replaceIdProfileVisibiltyValuesWithConfigValues: idProfile must not be null" );
    IdProfileConf idPropConf = getIdProfileConf( orgId );
    // Each attribute whose edit flag is FALSE is overwritten with the org's default, while TRUE
    // keeps the user's value. Every edit flag must be non-null, since equals is called on it.
    if ( idPropConf.getTitleVisibEdit( ).equals( Boolean.FALSE ) ) {
      idProfile.setTitleVisib( idPropConf.getTitleVisibDefault( ) );
    }
    if ( idPropConf.getNobiliTitVisibEdit( ).equals( Boolean.FALSE ) ) {
      idProfile.setNobiliTitVisib( idPropConf.getNobiliTitVisibDef( ) );
    }
    if ( idPropConf.getLanguageVisibEdit( ).equals( Boolean.FALSE ) ) {
      idProfile.setLanguageVisib( idPropConf.getLanguageVisibDef( ) );
    }
    if ( idPropConf.getFirstNameVisibEdit( ).equals( Boolean.FALSE ) ) {
      idProfile.setFirstNameVisib( idPropConf.getFirstNameVisibDef( ) );
    }
    if ( idPropConf.getMiddleNameVisiEdit( ).equals( Boolean.FALSE ) ) {
      idProfile.setMiddleNameVisi( idPropConf.getMiddleNameVisiDef( ) );
    }
    if ( idPropConf.getLastNameVisibEdit( ).equals( Boolean.FALSE ) ) {
      idProfile.setLastNameVisib( idPropConf.getLastNameVisibDef( ) );
    }
    if ( idPropConf.getBirthDateVisibEdit( ).equals( Boolean.FALSE ) ) {
      idProfile.setBirthDateVisib( idPropConf.getBirthDateVisibDef( ) );
    }
    if ( idPropConf.getBirthPlaceVisiEdit( ).equals( Boolean.FALSE ) ) {
      idProfile.setBirthPlaceVisi( idPropConf.getBirthPlaceVisiDef( ) );
    }
    if ( idPropConf.getBirthCntryVisiEdit( ).equals( Boolean.FALSE ) ) {
      idProfile.setBirthCntryVisi( idPropConf.getBirthCntryVisiDef( ) );
    }
    if ( idPropConf.getEmailAddrVisibEdit( ).equals( Boolean.FALSE ) ) {
      idProfile.setEmailAddrVisib( idPropConf.getEmailAddrVisibDef( ) );
    }
    if ( idPropConf.getMbilPhnNrVisiEdit( ).equals( Boolean.FALSE ) ) {
      idProfile.setMbilPhnNrVisi( idPropConf.getMbilPhnNrVisiDef( ) );
    }
    if ( idPropConf.getLandlineNrVisiEdit( ).equals( Boolean.FALSE ) ) {
      idProfile.setLandlineNrVisi( idPropConf.getLandlineNrVisiDef( ) );
    }
    if ( idPropConf.getPositionVisibEdit( ).equals( Boolean.FALSE ) ) {
      idProfile.setPositionVisib( idPropConf.getPositionVisibDef( ) );
    }
    if ( idPropConf.getDepartmentVisiEdit( ).equals( Boolean.FALSE ) ) {
      idProfile.setDepartmentVisi( idPropConf.getDepartmentVisiDef( ) );
    }
    if ( idPropConf.getCompanyNamVisiEdit( ).equals( Boolean.FALSE ) ) {
      idProfile.setCompanyNamVisi( idPropConf.getCompanyNamVisiDef( ) );
    }
    if ( idPropConf.getSalutationVisiEdit( ).equals( Boolean.FALSE ) ) {
      idProfile.setSalutationVisi( idPropConf.getSalutVisibDefault( ) );
    }
    if ( idPropConf.getMailSalutVisibEdit( ).equals( Boolean.FALSE ) ) {
      idProfile.setMailSalutVisib( idPropConf.getMailSalutVisiDef( ) );
    }
    if ( idPropConf.getAddress1VisibEdit( ).equals( Boolean.FALSE ) ) {
      idProfile.setAddress1Visib( idPropConf.getAddress1VisibDef( ) );
    }
    if ( idPropConf.getAddress2VisibEdit( ).equals( Boolean.FALSE ) ) {
      idProfile.setAddress2Visib( idPropConf.getAddress2VisibDef( ) );
    }
    if ( idPropConf.getCoVisibilityEdit( ).equals( Boolean.FALSE ) ) {
      idProfile.setCoVisibility( idPropConf.getCoVisibDefault( ) );
    }
    if ( idPropConf.getAttrAddt1VisiEdit( ).equals( Boolean.FALSE ) ) {
      idProfile.setAttrAddt1Visi( idPropConf.getAttrAddt1VisiDef( ) );
    }
    if ( idPropConf.getAttrAddt2VisiEdit( ).equals( Boolean.FALSE ) ) {
      idProfile.setAttrAddt2Visi( idPropConf.getAttrAddt2VisiDef( ) );
    }
    if ( idPropConf.getCityVisibilityEdit( ).equals( Boolean.FALSE ) ) {
      idProfile.setCityVisibility( idPropConf.getCityVisibDefault( ) );
    }
    if ( idPropConf.getZipCodeVisibEdit( ).equals( Boolean.FALSE ) ) {
      idProfile.setZipCodeVisib( idPropConf.getZipCodeVisibDefaul( ) );
    }
    if ( idPropConf.getStateVisibEdit( ).equals( Boolean.FALSE ) ) {
      idProfile.setStateVisib( idPropConf.getStateVisibDefault( ) );
    }
    if ( idPropConf.getCountryVisibEdit( ).equals( Boolean.FALSE ) ) {
      idProfile.setCountryVisib( idPropConf.getCountryVisibDefaul( ) );
    }
    if ( idPropConf.getUpnVisibilityEdit( ).equals( Boolean.FALSE ) ) {
      idProfile.setUpnVisibility( idPropConf.getUpnVisibDefault( ) );
    }
    if ( idPropConf.getAdGuidVisibEdit( ).equals( Boolean.FALSE ) ) {
      idProfile.setAdObjectGUIDVisib( idPropConf.getAdGuidVisibDefault( ) );
    }
    if ( idPropConf.getAdSidVisibEdit( ).equals( Boolean.FALSE ) ) {
      idProfile.setAdObjectSidVisib( idPropConf.getAdSidVisibDefault( ) );
    }
  }

}
