package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.OidcAttrClient;
import welroren.mobile.bo.OidcClient;
import welroren.mobile.bo.OidcClientUsrGroup;
import welroren.mobile.bo.OidcTokenAttrib;

/**
 * The OpenID Connect identity provider configuration's business logic.
 *
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class OidcIdpConfigManager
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
   * Returns all OpenID Connect identity providers for the given organization.<br>
   * <b>Attention:</b> This method does not load all attribute clients and group
   * clients. Use {@link #getOidcClient(Long, Long)} instead.
   *
   * @param orgId
   *          the organization identifier.
   * @return all OpenID Connect identity providers for the given organization.
   */
  public List<OidcClient> getOidcClients(@NotNull Long orgId)
      throws SQLException, StatusException, ErrorCodeException
  {
    // Returns the stored client configs only. Callers that need the attribute and group clients
    // must load each one through getOidcClient.
    return dao.getConfigListByOrg(orgId, ConfigName.OIDC_IDP_CONFIG, connection);
  }

  /**
   * Returns a single OpenID Connect identity provider.<br>
   * The return value contains all attribute clients and group clients.
   *
   * @param orgId
   *          the organization identifier.
   * @param oidcClientId
   *          the OIDC client id.
   * @return a single OpenID Connect identity provider.
   */
  public OidcClient getOidcClient(@NotNull Long orgId, @NotNull Long oidcClientId)
      throws StatusException, SQLException
  {
    // The cast assumes that the entry stored under OIDC_IDP_CONFIG with this id is an OidcClient.
    return (OidcClient) dao.getConfig(oidcClientId, orgId, ConfigName.OIDC_IDP_CONFIG, connection);
  }

  /**
   * Deletes a single OIDC client.<br>
   * Attribute clients and group clients will be deleted as well.
   *
   * @param orgId
   *          the organization identifier.
   * @param oidcClientId
   *          the OIDC client id.
   */
  public void deleteOidcClient(@NotNull Long orgId, @NotNull Long oidcClientId)
      throws StatusException, SQLException, ErrorCodeException
  {
    // Per the contract above, the dao removes the attribute and group clients together with the
    // client config.
    dao.deleteConfigById(orgId, oidcClientId, ConfigName.OIDC_IDP_CONFIG, connection);
  }

  /**
   * Deletes all OIDC clients.<br>
   * Attribute clients and group clients will be deleted as well.<br>
   * Token attributes will be deleted as well.
   *
   * @param orgId
   *          the organization identifier.
   */
  public long deleteAllOidcClients(@NotNull Long orgId) throws StatusException, SQLException
  {
    // Dependent rows are removed first, client by client, and the client configs themselves only
    // at the end, so no attribute or group client is left for a client that is already gone.
    for (OidcClient oidcClient : dao.<OidcClient, OidcClientDao>getConfigs(orgId, ConfigName.OIDC_IDP_CONFIG, connection))
    {
      // delete attribute clients
      OidcAttrClient oidcAttrClient = new OidcAttrClient();
      // Only the client id is set on this criteria object, so the match covers every attribute
      // client of this one client.
      oidcAttrClient.setOidcClientId(oidcClient.getId());
      long noDeletedAttrClients = BusinessLogicRegistry.getInstance(OidcAttrClientDao.class).deleteBoCount(oidcAttrClient, connection);
      Log.logInfo("Deleted " + noDeletedAttrClients + " OidcAttrClient objects for OidcClient:" + oidcClient);

      // delete group clients
      OidcClientUsrGroup oidcUserGroup = new OidcClientUsrGroup();
      // Only the client id is set here too, so every group assignment of this client is matched.
      oidcUserGroup.setOidcClientId(oidcClient.getId());
      long noDeletedUserGroupClients = BusinessLogicRegistry.getInstance(OidcClientUsrGroupDao.class).deleteBoCount(oidcUserGroup, connection);
      Log.logInfo("Deleted " + noDeletedUserGroupClients + " OidcClientUsrGroup objects");
    }

    // delete attribute clients for token attributes
    for (OidcTokenAttrib attrib : dao.loadEntities(orgId, ConfigName.SAML_IDP_CONFIG,
      () -> BusinessLogicRegistry.getInstance(OidcTokenAttribDao.class), new OidcTokenAttrib(), connection))
    {
      // Attribute clients that refer to a token attribute are removed before the token attributes
      // themselves are deleted below.
      OidcAttrClient oidcAttrClient = new OidcAttrClient();
      oidcAttrClient.setOidcTokenAttribId(attrib.getId());
      long noDeletedAttrClients = BusinessLogicRegistry.getInstance(OidcAttrClientDao.class).deleteBoCount(oidcAttrClient, connection);
      Log.logInfo("Deleted " + noDeletedAttrClients + " OidcAttrClient objects for OidcTokenAttrib: " + attrib);
    }

    // delete token attributes
    long noDeletedTokenAttributes = dao.deleteEntity(orgId, ConfigName.SAML_IDP_CONFIG,
      () -> BusinessLogicRegistry.getInstance(OidcTokenAttribDao.class), new OidcTokenAttrib(), connection);
    // The counts of dependent rows are only logged. The method returns only the count of deleted
    // client configs.
    Log.logInfo("Deleted " + noDeletedTokenAttributes + " OidcTokenAttrib objects");

    // This runs last, after every dependent row above has been removed.
    return dao.deleteConfig(orgId, ConfigName.OIDC_IDP_CONFIG, connection);
  }

  /**
   * Updates an OpenID Connect identity provider.
   *
   * @param oidcClient
   *          the updated identity provider object.
   * @param oidcClientId
   *          the OIDC client id.
   * @param orgId
   *          the organization identifier.
   */
  public void updateOidcClient(@NotNull OidcClient oidcClient, @NotNull Long oidcClientId, @NotNull Long orgId)
    throws ErrorCodeException, SQLException, StatusException
  {
    // These checks run because @NotNull is not enforced at runtime. A null argument fails with a
    // NullPointerException before the dao is called.
    Objects.requireNonNull(oidcClient, "Cannot update oidc idp configuration because oidcClient is null!");
    Objects.requireNonNull(oidcClientId, "Cannot update oidc idp configuration because oidcClientId is null!");
    Objects.requireNonNull(orgId, "Cannot update oidc idp configuration because orgid is null!");
    dao.updateConfigById(orgId, oidcClientId, oidcClient, ConfigName.OIDC_IDP_CONFIG, connection);
  }

  /**
   * Saves an OpenID Connect identity provider.<br>
   * All attribute clients and group clients will be saved as well.
   *
   * @param oidcClient
   *          the {@link OidcClient} to save.
   * @param orgId
   *          the organization identifier.
   */
  public void saveOidcClient(@NotNull OidcClient oidcClient, @NotNull Long orgId)
      throws SQLException, StatusException, ErrorCodeException
  {
    dao.insertConfig(orgId, ConfigName.OIDC_IDP_CONFIG, oidcClient, connection);
  }

  /**
   * Returns the OpenID Connect Identity Provider configuration for given name.
   * <p>
   * <b>Attention:</b> This method does not load all attribute clients and group clients.
   * Use {@link #getOidcClient(Long, Long)} instead.
   *
   * @param clientId the client's id.
   * @param orgId the organization identifier.
   * @return the OpenID Connect Identity Provider configuration for given name.
   */
  public OidcClient getOidcClientByName(@NotNull String clientId, @NotNull Long orgId)
      throws StatusException, SQLException, ErrorCodeException
  {
    // The criteria sets only the client id, so this "by name" lookup matches on the client id
    // field.
    OidcClient criteria = new OidcClient();
    criteria.setClientId(clientId);

    List<OidcClient> oidcClients = dao.getConfigListByPattern(orgId, ConfigName.OIDC_IDP_CONFIG, criteria, connection);
    // Reduces the matches to a single entry. The type label and clientId are passed along for its
    // messages.
    return BusinessLogic.getSingle(oidcClients, "OidcClient", clientId, true);
  }

} // class
