/*
 * Handles sign-up configuration: SignUpConfigService supplies each org's defaults, and this
 * handler can load them all into a SignUpConfDaoImpl at once. It also expires the org's invites
 * after a default inheritance change. Because the class carries ServiceMarker, the base reports it
 * as remote managed and read-only. loadEntity, loadAll and loadWrapped all draw on
 * SignUpConfigService, while afterUpdate runs on the caller's connection.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.SignUpConf;

/**
 * Configuration handler for SignUp Configuration.
 */
@ServiceMarker
public class SignUpConfigHandler extends OrgConfigHandler<SignUpConf, SignUpConfDao2> {

    /**
     * Contains all methods to get signup config.
     */
    @NotNull
    private static Set<String> getSignUpMethods = Collections
            .singleton("welroren.secsignid.rest.v1.SignUp.getSignUpConfiguration");
    /**
     * Contains all methods to update a signup config.
     */
    @NotNull
    private static Set<String> updateSignUpMethods = Collections
            .singleton("welroren.secsignid.rest.v1.SignUp.updateSignUpConfiguration");

    @NotNull
    @Override
    public ConfigName getConfigName() {
        return ConfigName.SIGNUP_CONFIG;
    }

    @NotNull
    @Override
    public Set<String> getReadPermissions() {
        return getSignUpMethods;
    }

    @NotNull
    @Override
    public Set<String> getWritePermissions() {
        return updateSignUpMethods;
    }

    @NotNull
    @Override
    public SignUpConf loadEntity(@NotNull Long orgId) {
        // The org's entity is the default that SignUpConfigService.createDefaultConfig builds.
        return SignUpConfigService.createDefaultConfig(orgId);
    }
    
    @NotNull
    @Override
    public List<SignUpConf> loadAll(@NotNull Long orgId, Connection con) {
        // The list holds exactly one element, the same default as loadEntity; the connection
        // argument is not used.
        return Collections.singletonList(loadEntity(orgId));
    }

    @NotNull
    @Override
    public SignUpConf newEntity() {
        return new SignUpConf();
    }

    @NotNull
    @Override
    public Class<SignUpConf> getConfigClass() {
        return SignUpConf.class;
    }

    @NotNull
    @Override
    public Class<SignUpConfDao2> getEntityClass() {
        return SignUpConfDao2.class;
    }
    
    @Override
    public boolean supportsBatch() {
        // This pairs with loadWrapped below, which returns a filled DAO where the base returns
        // null.
        return true;
    }

    @Override
    public EntityDao<SignUpConf> loadWrapped(@NotNull Long orgId, Connection con) throws DaoException {
        List<SignUpConf> signUpConfigs;
        try { 
            signUpConfigs = SignUpConfigService.loadDefaultConfigs(orgId, con);
        } catch (SQLException sqle) {
            // Keeps the SQL message and cause while turning the checked SQLException into the
            // declared DaoException.
            throw new DaoException(sqle.getMessage(), sqle);
        }
        
        SignUpConfDaoImpl signUpConfDaoImpl = new SignUpConfDaoImpl();
        // Every loaded default goes into a new SignUpConfDaoImpl, and that DAO is what the caller
        // receives.
        signUpConfDaoImpl.saveAll(signUpConfigs);
        return signUpConfDaoImpl;
    }
    
    @Override
    public void afterUpdate(@NotNull Long orgId, TenantInheritedConfigTO inherit, Connection con) {
        // inherit must not be null, since isDefaultInherit is called on it without a check.
        if (!inherit.isDefaultInherit()) {
            // invites are only expired when the default inheritance has changed
            return;
        }
        // Uses the connection passed in by the caller.
        SignUpConfigService.expireInvitesForOrg(orgId, con); 
    }
}
