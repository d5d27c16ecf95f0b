/*
 * Reads and writes OIDC identity provider records, each tied to an organization, using
 * query-by-example templates: a fresh record with only the fields to match set is handed to
 * findByExample, replaceBo or deleteBoCount. Several operations reject a null org ID with
 * StatusException before touching the database. Updates pair a template that selects the row by ID
 * and org ID with a second record holding the new values. The global-login lookup goes through
 * GlobLoginSettingDao, whose settings for an organization carry a provider ID, and then loads that
 * provider by ID.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.GlobLoginSetting;
import welroren.mobile.bo.OidcIdentityProv;

/**
 * DAO class for operations on the OIDC identity provider table.
 */
public class OidcIdentityProvDao extends BusinessLogic<OidcIdentityProv> {
    public OidcIdentityProvDao(final AppContext aContext, final SecAppServerThread aSession) {
        super(aContext, aSession);
    }

    /**
     * Loading by ID alone and then comparing org IDs gives three outcomes: null when no row has
     * the ID, StatusException when the row belongs to another organization, and the record
     * otherwise.
     */
    public OidcIdentityProv findProviderByIdAndOrg(Long providerId, Long orgId, Connection con) throws StatusException, SQLException {
        final OidcIdentityProv provider = findById(providerId, con);
        Logger.logVerbose("Get " + provider + " from OIDC identity provider table with id '" + providerId + "'");

        if (provider == null){
            Logger.logVerbose("No OIDC identity providers with id '" + providerId + "' found");
            return null;
        }
        if (!provider.getOrgId().equals(orgId)) {
            throw new StatusException("Could not find a OIDC identity provider with id '" + providerId + "'.");
        }

        return provider;
    }

    /**
     * Unlike listProvidersByState, SQL errors are caught here and rethrown as StatusException
     * carrying the criteria text, so this method declares only StatusException.
     */
    public List<OidcIdentityProv> searchProviders(String idName, String clientId, Boolean active, Long orgId, Connection con) throws StatusException {
        if (orgId == null) {
            throw new StatusException("Cannot get list of OIDC identity provider for search criteria. Org ID is null.");
        }

        // CRITERIA is built only for log and error messages; the query itself uses the example
        // record below.
        final String CRITERIA =
                "name='" + idName +
                        "', orgId='" + orgId +
                        "', clientId='" + clientId +
                        "', active=" + active;

        Logger.logVerbose("Get OIDC identity providers from database with " + CRITERIA + ".");

        List<OidcIdentityProv> providers;

        OidcIdentityProv searchOidcIdentityProv = new OidcIdentityProv();
        searchOidcIdentityProv.setName(idName);
        searchOidcIdentityProv.setClientId(clientId);
        searchOidcIdentityProv.setActive(active);
        searchOidcIdentityProv.setOrgId(orgId);

        try {
            providers = findByExample(searchOidcIdentityProv, con);
        } catch (SQLException e) {
            throw new StatusException("Could not query the OIDC identity provider with " + CRITERIA + " from the database: " +
                    e.getMessage(), e);
        }
        // An empty result is swapped for Collections.emptyList(), which cannot be modified, so
        // callers must not add to the list returned in that case.
        if (providers.isEmpty()){
            Logger.logVerbose("No OIDC identity providers with search criteria " + CRITERIA + " found.");
            return Collections.emptyList();
        }

        return providers;
    }

    public List<OidcIdentityProv> listActiveProviders(Long orgId, Connection con) throws StatusException, SQLException {
        return listProvidersByState(true, orgId, con);
    }

    @NotNull
    public List<OidcIdentityProv> listAllProviders(final Long orgId, final Connection con) throws StatusException, SQLException {
        return listProvidersByState(null, orgId, con);
    }

    @NotNull
    public List<OidcIdentityProv> listProvidersByState(Boolean active, Long orgId, Connection con) throws StatusException, SQLException {
        if (orgId == null) {
            throw new StatusException("Cannot get list of OIDC identity provider. Org ID is null.");
        }

        Logger.logVerbose("Get OIDC identity providers from database with orgId='" + orgId + "', active=" + active + ".");

        final OidcIdentityProv entry = new OidcIdentityProv();
        entry.setOrgId(orgId);
        // A null active leaves the flag unset on the example, which is how listAllProviders asks
        // for providers in any state, while listActiveProviders passes true.
        if (active != null) {
            entry.setActive(active);
        }
        return findByExample(entry, con);
    }

    public OidcIdentityProv createProvider(String providerName,
                                           String authorizationUrl,
                                           String tokenEndpoint,
                                           String oidcClientId,
                                           String clientSecret,
                                           String redirectUri,
                                           String prompt,
                                           String scope,
                                           String claimIdentity,
                                           String onBoarding,
                                           String urlAfterLogin,
                                           Boolean state,
                                           Boolean globLogin,
                                           Boolean useGraphApi,
                                           Long orgId,
                                           Connection connection) throws BoException, StatusException, LookupException {
        // Some parameters land in fields of other names: globLogin sets the active flag, state
        // sets onBoarding, and the onBoarding string sets extUserGroup. Callers depend on this
        // positional mapping.
        final OidcIdentityProv oidcIdentityProv = new OidcIdentityProv();
        oidcIdentityProv.setOrgId(orgId);
        oidcIdentityProv.setName(providerName);
        oidcIdentityProv.setAuthorizationUrl(authorizationUrl);
        oidcIdentityProv.setTokenUrl(tokenEndpoint);
        oidcIdentityProv.setClientId(oidcClientId);
        oidcIdentityProv.setClientSecret(clientSecret);
        oidcIdentityProv.setActive(globLogin);
        oidcIdentityProv.setRedirectUri(redirectUri);
        oidcIdentityProv.setAuthScope(scope);
        oidcIdentityProv.setAuthPrompt(prompt);
        oidcIdentityProv.setClaimIdentity(claimIdentity);
        oidcIdentityProv.setOnBoarding(state);
        oidcIdentityProv.setExtUserGroup(onBoarding);
        oidcIdentityProv.setUrlAfterLogin(urlAfterLogin);
        oidcIdentityProv.setUseGraphApi(useGraphApi);

        try {
            // The new record carries no ID, and the same object is returned, so the caller sees
            // whatever upsertBo fills in. SQL errors are rethrown as StatusException, while
            // BoException and LookupException pass through.
            upsertBo(oidcIdentityProv, connection);
        } catch (SQLException e) {
            throw new StatusException("Could not create the OIDC identity provider " + e.getMessage(), e);
        }

        return oidcIdentityProv;
    }

    public OidcIdentityProv updateProvider(
            String idProviderName,
            String idProvAuthUrl,
            String idProvTokenUrl,
            String idProvClientID,
            String idProvClientSecret,
            String redirectUri,
            String promptConfig,
            String scopeConfig,
            String claimIdentity,
            String onBoarding,
            String urlAfterLogin,
            Boolean active,
            Boolean globalLogin,
            Long oidcId, Long orgId, Connection connection) throws BoException, StatusException, LookupException, SQLException {


        // ID and org ID are required, but every other argument may be null, in which case it is
        // listed in nullProps below.
        if (oidcId == null) {
            throw new StatusException("Cannot update OIDC Identity Provider. OIDCIdentityProviderId is null.");
        }
        if (orgId == null) {
            throw new StatusException("Cannot update SAML Identity Provider. OrgID is null.");
        }

        // Each incoming value that is null has its property name collected here. The list is
        // attached to the new-values record, so replaceBo is told explicitly which properties are
        // null rather than only which are set.
        final List<String> nullProps = new ArrayList<>();

        if (idProviderName == null) nullProps.add("name");
        if (idProvAuthUrl == null) nullProps.add("authorizationUrl ");
        if (idProvTokenUrl == null) nullProps.add("tokenUrl");
        if (idProvClientID == null) nullProps.add("clientId");
        if (idProvClientSecret == null) nullProps.add("clientSecret");
        if (redirectUri == null) nullProps.add("redirectUri");
        if (promptConfig == null) nullProps.add("prompt");
        if (scopeConfig == null) nullProps.add("scope");
        if (claimIdentity == null) nullProps.add("claimIdentity");
        // The names recorded are the properties the arguments are written to below, so active is
        // recorded as onBoarding and globalLogin as useGraphApi.
        if (active == null) nullProps.add("onBoarding");
        if (globalLogin == null) nullProps.add("useGraphApi");
        if (onBoarding == null) nullProps.add("extUserGroup");
        if (urlAfterLogin == null) nullProps.add("urlAfterLogin");

        // The template matches on both ID and org ID, so an ID belonging to another organization
        // matches no row.
        final OidcIdentityProv oidcIdentityProv_qbe = new OidcIdentityProv();
        oidcIdentityProv_qbe.setId(oidcId);
        oidcIdentityProv_qbe.setOrgId(orgId);

        final OidcIdentityProv boNewValues = new OidcIdentityProv();
        boNewValues.setName(idProviderName);
        boNewValues.setAuthorizationUrl(idProvAuthUrl);
        boNewValues.setTokenUrl(idProvTokenUrl);
        boNewValues.setClientId(idProvClientID);
        boNewValues.setClientSecret(idProvClientSecret);
        boNewValues.setRedirectUri(redirectUri);
        boNewValues.setAuthPrompt(promptConfig);
        boNewValues.setAuthScope(scopeConfig);
        boNewValues.setClaimIdentity(claimIdentity);
        boNewValues.setOnBoarding(active);
        boNewValues.setExtUserGroup(onBoarding);
        boNewValues.setUrlAfterLogin(urlAfterLogin);
        boNewValues.setUseGraphApi(globalLogin);

        if (!nullProps.isEmpty()) {
            boNewValues.setNullProperties(nullProps.toArray(new String[0]));
        }

        // The returned object is the new-values record, which holds no ID or org ID, not a
        // reloaded row.
        replaceBo(boNewValues, oidcIdentityProv_qbe, connection);

        return boNewValues;
    }

    /**
     * Each of the three arguments is checked for null before any database work, with the org ID
     * checked first.
     */
    public OidcIdentityProv updateProviderState(Boolean state, Long oidcId, Long orgId, Connection connection) throws BoException, StatusException, SQLException {
        if (orgId == null) {
            throw new StatusException("Cannot update state of OIDC Identity Provider. OrgId is null");
        }
        if (oidcId == null) {
            throw new StatusException("Cannot update state of OIDC Identity Provider. OIDC Identity Provider ID is null");
        }
        if (state == null) {
            throw new StatusException("Cannot update state of OIDC Identity Provider. Active flag is null");
        }

        final OidcIdentityProv oidcIdentityProv_qbe = new OidcIdentityProv();
        oidcIdentityProv_qbe.setId(oidcId);
        oidcIdentityProv_qbe.setOrgId(orgId);

        // Only the active flag is set on the new values, and no null-property list is attached,
        // unlike updateProvider.
        final OidcIdentityProv boNewValues = new OidcIdentityProv();
        boNewValues.setActive(state);

        replaceBo(boNewValues, oidcIdentityProv_qbe, connection);

        Logger.logVerbose("Updated the state of OidcIdentityProv with ID '" + oidcId + "' to '" + (state ? "active" : "inactive") + "'.");

        return boNewValues;
    }

    public long deleteProvider(Long oidcIdProviderId, Connection connection) throws StatusException {
        if (oidcIdProviderId == null) {
            // A null ID throws before any delete, and SQL failures are wrapped into
            // StatusException with the ID in the message.
            throw new StatusException("Cannot delete OIDC Identity provider. OIDCIdentityProvId is null.");
        }
        // The example carries only the ID, so rows are matched by ID without an org ID.
        final OidcIdentityProv oidcIdentityProv = new OidcIdentityProv();
        oidcIdentityProv.setId(oidcIdProviderId);

        long deletedRecords;
        try {
            deletedRecords = deleteBoCount(oidcIdentityProv, connection);
            Logger.logVerbose("Removed " + deletedRecords + " entries from OIDC identity provider table with id '" + oidcIdProviderId + "'");
        } catch (SQLException e) {
            throw new StatusException("Could not delete the OIDC identity provider with id '" + oidcIdProviderId + "' " +
                    e.getMessage(), e);
        }

        // Deleting nothing is logged but is not an error; callers learn of it only from the
        // returned count of zero.
        if (deletedRecords == 0) {
            Logger.logVerbose("No OIDC identity providers found to delete");
        }

        return deletedRecords;
    }

    /**
     * Gets the oidc identity provider for global login.
     *
     * @param orgId organization ID.
     * @param connection database connection.
     * @return oidcIdentityProvider with global login feature.
     * @throws StatusException
     */
    public OidcIdentityProv findGlobalLoginProvider(Long orgId, Connection connection) throws StatusException {
        final GlobLoginSettingDao globLoginSettingDao = new GlobLoginSettingDao(context, session);

        //get global login setting{oidc id}
        List<GlobLoginSetting> globLoginSettings;
        try {
            globLoginSettings = globLoginSettingDao.findByOrgId(orgId, connection);
        } catch (SQLException e) {
            throw new StatusException("Could not quer the login settings for the OIDC identity provider with Global Login Enabled " +
                    e.getMessage(), e);
        }

        if (!globLoginSettings.isEmpty()){
            // Only the first setting is used when the organization has several, and its provider
            // ID is loaded with findById.
            final Long oidcIdentityProviderId = globLoginSettings.get(0).getOidcIdentityProvId();
            Logger.logVerbose("identity provider id: " + oidcIdentityProviderId);

            OidcIdentityProv globLoginIdProvider;
            // SQL failures from either lookup become StatusException; a null from findById is
            // passed back to the caller as is.
            try {
                globLoginIdProvider = findById(oidcIdentityProviderId, connection);
            } catch (SQLException e) {
                throw new StatusException("Could not find the OIDC identity provider with Global Login Enabled " +
                        e.getMessage(), e);
            }

            if (oidcIdentityProviderId == null) {
                return null;
            }

            return globLoginIdProvider;
        }

        // Reached when the organization has no global login setting at all; null is returned
        // rather than an exception.
        Logger.logVerbose("No Identity Provider with Global Login Enabled has been found.");

        return null;
    }

    @Override
    protected OidcIdentityProv newBo() {
        return new OidcIdentityProv();
    }
}
