package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SamlAttrSrvProv;
import welroren.mobile.bo.SamlRespAttrib;
import welroren.mobile.bo.SamlSPUserGroup;
import welroren.mobile.bo.SamlServiceProv;

/**
 * The SAML identity provider configuration's business logic.
 *
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class SamlIdpConfigManager
{
  /**
   * Every dao call in this class passes this injected connection, so all work done through one
   * instance shares it.
   */
  @Injectable
  private Connection connection;
  @Injectable
  private InheritableConfigManager dao;

  /**
   * Returns all SAML identity providers for the given organization.<br>
   * <b>Attention:</b> This method does not load all attribute clients and group
   * clients. Use {@link #getSamlServiceProv(Long, Long)} instead.
   *
   * @param orgId
   *          the organization identifier.
   * @return all SAML identity providers for the given organization.
   */
  public List<SamlServiceProv> getSamlServiceProvs(@NotNull Long orgId)
      throws SQLException, StatusException, ErrorCodeException
  {
    // Returns the stored configs only. Attribute and group clients must be loaded per provider
    // through getSamlServiceProv.
    return dao.getConfigListByOrg(orgId, ConfigName.SAML_IDP_CONFIG, connection);
  }

  /**
   * Returns a single SAML identity provider.<br>
   * The return value contains all attribute clients and group clients.
   *
   * @param orgId
   *          the organization identifier.
   * @param samlServiceProvId
   *          the SAML SP provider id.
   * @return a single SAML identity provider or {@code null}.
   */
  public SamlServiceProv getSamlServiceProv(@NotNull Long orgId, @NotNull Long samlServiceProvId)
      throws StatusException, SQLException
  {
    // The cast assumes that the entry under SAML_IDP_CONFIG with this id is a SamlServiceProv. The
    // result is null when none exists.
    return (SamlServiceProv) dao.getConfig(samlServiceProvId, orgId, ConfigName.SAML_IDP_CONFIG, connection);
  }

  /**
   * Returns the sign unit id of a single SAML identity provider.
   *
   * @param orgId
   *          the organization identifier.
   * @param samlServiceProvId
   *          the SAML SP provider id.
   * @return the sign unit id of the SAML identity provider or {@code null}.
   */
  public Long getSamlServiceProvId(@NotNull Long orgId, @NotNull Long samlServiceProvId)
      throws SQLException, StatusException
  {
    // Loads the whole config only to read its sign unit id.
    SamlServiceProv samlServiceProv = (SamlServiceProv) dao.getConfig(samlServiceProvId, orgId, ConfigName.SAML_IDP_CONFIG, connection);
    // Returns null both when no config exists and when the config has no sign unit id.
    return samlServiceProv != null ? samlServiceProv.getSignUnitId() : null;
  }

  /**
   * Returns the SAML identity provider configuration for the given issuer
   * name.<br>
   *
   * @param issuer
   *          the issuer name.
   * @param orgId
   *          the organization identifier.
   * @return the SAML SP configuration for the given issuer name.
   */
  public SamlServiceProv getSamlServiceProvByName(@NotNull String issuer, @NotNull Long orgId)
      throws SQLException, StatusException, ErrorCodeException
  {
    // Only the issuer is set, so the match is on issuer alone.
    SamlServiceProv criteria = new SamlServiceProv();
    criteria.setIssuer(issuer);

    List<SamlServiceProv> samlSps = dao.getConfigListByPattern(orgId, ConfigName.SAML_IDP_CONFIG, criteria, connection);
    // Reduces the matches to a single entry. The type label and issuer are passed along for its
    // messages.
    return BusinessLogic.getSingle(samlSps, "SamlServiceProv", issuer, true);
  }

  /**
   * Returns all SAML identity provider configurations for given SecSign ID unit.
   *
   * @param signUnitId
   *          the SecSign ID unit.
   * @param orgId
   *          the organization identifier.
   * @return the SAML SP configurations for the given SecSign ID unit.
   */
  public List<SamlServiceProv> getSamlServiceProvsByUnit(@NotNull Long signUnitId,
                                                         @NotNull Long orgId) throws SQLException, StatusException, ErrorCodeException
  {
    // Checked explicitly because @NotNull is not enforced at runtime. A null id fails here, before
    // the query is built.
    Objects.requireNonNull(signUnitId, "Cannot get idp configuration because softsignUnitId is null!");
    SamlServiceProv criteria = new SamlServiceProv();
    // Only the sign unit id is set, so every provider config of that unit in the org is returned.
    criteria.setSignUnitId(signUnitId);
    return dao.getConfigListByPattern(orgId, ConfigName.SAML_IDP_CONFIG, criteria, connection);
  }

  /**
   * Deletes a single SAML idp.<br>
   * Attribute clients and group clients will be deleted as well.
   *
   * @param orgId
   *          the organization identifier.
   * @param samlServiceProvId
   *          the SAML SP provider id.
   */
  public void deleteSamlServiceProv(@NotNull Long orgId, @NotNull Long samlServiceProvId)
      throws StatusException, SQLException, ErrorCodeException
  {
    // Per the contract above, the dao removes the attribute and group clients together with the
    // provider config.
    dao.deleteConfigById(orgId, samlServiceProvId, ConfigName.SAML_IDP_CONFIG, connection);
  }

  /**
   * Returns the count of SAML identity providers for the given organization.
   *
   * @param orgId
   *          the organization identifier.
   * @return the count of SAML identity providers for the given organization.
   */
  @Deprecated
  public long countSamlServiceProvs(@NotNull Long orgId) throws StatusException, SQLException
  {
    return dao.<SamlServiceProv, SamlServiceProvDao>getConfigs(orgId, ConfigName.SAML_IDP_CONFIG, connection).size();
  }

  /**
   * Deletes all SAML identity providers for the given organization.<br>
   * Attribute clients and group clients will be deleted as well.<br>
   * Response attributes will be deleted as well.
   *
   * @param orgId
   *          the organization identifier.
   */
  public long deleteAllSamlServiceProvs(@NotNull Long orgId) throws StatusException, SQLException
  {
    // Dependent rows are removed first, provider by provider, and the provider configs themselves
    // only at the end, so nothing is left for a provider that is already gone.
    for (SamlServiceProv samlSp : dao.<SamlServiceProv, SamlServiceProvDao>getConfigs(orgId, ConfigName.SAML_IDP_CONFIG, connection))
    {
      // delete attribute clients
      SamlAttrSrvProv samlAttrSrvProv = new SamlAttrSrvProv();
      // Only the provider id is set, so every attribute client of this provider is matched.
      samlAttrSrvProv.setSamlServiceProvId(samlSp.getId());
      long noDeletedAttrClients = BusinessLogicRegistry.getInstance(SamlAttrSrvProvDao.class).deleteBoCount(samlAttrSrvProv, connection);
      Log.logInfo("Deleted " + noDeletedAttrClients + " SamlAttrSrvProv objects for SamlServiceProv:" + samlSp);

      // delete group clients
      SamlSPUserGroup samlUserGroup = new SamlSPUserGroup();
      // Only the provider id is set, so every group assignment of this provider is matched.
      samlUserGroup.setSamlServiceProvId(samlSp.getId());
      long noDeletedUserGroupClients = BusinessLogicRegistry.getInstance(SamlSPUserGroupDao.class).deleteBoCount(samlUserGroup, connection);
      Log.logInfo("Deleted " + noDeletedUserGroupClients + " SamlSPUserGroup objects");
    }

    // delete attribute clients for response attributes
    for (SamlRespAttrib attrib : dao.loadEntities(orgId, ConfigName.SAML_IDP_CONFIG,
      () -> BusinessLogicRegistry.getInstance(SamlRespAttribDao.class), new SamlRespAttrib(), connection))
    {
      // Attribute clients that refer to a response attribute are removed before the response
      // attributes themselves are deleted below.
      SamlAttrSrvProv samlAttrSrvProv = new SamlAttrSrvProv();
      samlAttrSrvProv.setSamlRespAttribId(attrib.getId());
      long noDeletedAttrClients = BusinessLogicRegistry.getInstance(SamlAttrSrvProvDao.class).deleteBoCount(samlAttrSrvProv, connection);
      Log.logInfo("Deleted " + noDeletedAttrClients + " SamlAttrSrvProv objects for SamlRespAttrib: " + attrib);
    }

    // delete response attributes
    long noDeletedRespAttributes = dao.deleteEntity(orgId, ConfigName.SAML_IDP_CONFIG,
      () -> BusinessLogicRegistry.getInstance(SamlRespAttribDao.class), new SamlRespAttrib(), connection);
    // The counts of dependent rows are only logged. The method returns only the count of deleted
    // provider configs.
    Log.logInfo("Deleted " + noDeletedRespAttributes + " SamlRespAttrib objects");

    // This runs last, after every dependent row above has been removed.
    return dao.deleteConfig(orgId, ConfigName.SAML_IDP_CONFIG, connection);
  }

  /**
   * Updates a SAML identity provider.
   *
   * @param samlServiceProv
   *          the updated identity provider object.
   * @param samlServiceProvId
   *          the SAML SP provider id.
   * @param orgId
   *          the organization identifier.
   */
  public void updateSamlServiceProv(@NotNull SamlServiceProv samlServiceProv, @NotNull Long samlServiceProvId, @NotNull Long orgId)
    throws ErrorCodeException, SQLException, StatusException
  {
    // These checks run because @NotNull is not enforced at runtime. A null argument fails before
    // the dao is called.
    Objects.requireNonNull(samlServiceProv, "Cannot update saml idp configuration because samlServiceProv is null!");
    Objects.requireNonNull(samlServiceProvId, "Cannot update saml idp configuration because samlServiceProvId is null!");
    Objects.requireNonNull(orgId, "Cannot update saml idp configuration because orgid is null!");
    dao.updateConfigById(orgId, samlServiceProvId, samlServiceProv, ConfigName.SAML_IDP_CONFIG, connection);
  }

  /**
   * Saves a SAML identity provider.<br>
   * All attribute clients and group clients will be saved as well.
   *
   * @param samlServiceProv
   *          the {@link SamlServiceProv} to save.
   * @param orgId
   *          the organization identifier.
   */
  public void saveSamlServiceProv(@NotNull SamlServiceProv samlServiceProv, @NotNull Long orgId)
      throws SQLException, StatusException, ErrorCodeException
  {
    // Per the contract above, attribute and group clients are saved along with the provider.
    dao.insertConfig(orgId, ConfigName.SAML_IDP_CONFIG, samlServiceProv, connection);
  }

} // class
