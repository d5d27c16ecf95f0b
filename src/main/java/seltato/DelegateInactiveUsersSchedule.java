/*
 * Keeps each org's delegation schedule started or stopped according to the org's
 * "delegate_absent_user" workflow setting. When it runs, it fills the request scope with a
 * placeholder session and empty LDAP-default and profile-flag objects, then hands the org schedule
 * to the delegation service. isEnabled has no licence check, so the schedule is available in every
 * installation.
 */
package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.OrgSchedule;
import welroren.mobile.bo.SecSignIDUse;

public class DelegateInactiveUsersSchedule extends DefaultSchedule {

  public DelegateInactiveUsersSchedule() {
    super("welroren.secsignid.service.signatureportal.SignaturePortalPortfolioDelegationService.delegateForInactiveUsers",
        "Delegate workflows for inactive users");
  }

  @Override
  protected boolean isEnabled(AppContext appContext) {
    return true;
  }

  @Override
  protected void checkForOrg(Long orgId, OrgScheduleDao dao, AppContext appContext, Connection conn) throws StatusException, SQLException {

    boolean delegateInactiveUsers;
    try {
      // Boolean.parseBoolean gives true only for the text "true" in any letter case, so a missing
      // (null) or any other setting value stops the schedule.
      delegateInactiveUsers = Boolean.parseBoolean(SecPkiSessionRegistry.getInstance().getWorkflowConfigService()
          .getSetting("delegate_absent_user", orgId));
    }
    catch (ErrorCodeException e) {
      // This override does not declare ErrorCodeException, so the error is wrapped in a
      // StatusException and the stored schedule state is left unchanged.
      throw new StatusException("Could not check if schedule should be started", e);
    }

    setScheduleEnabled(delegateInactiveUsers, orgId, dao, conn);
  }

  @Override
  protected void runSchedule(OrgSchedule orgSchedule, AppContext appContext, Connection conn) throws StatusException, SQLException, BoException, ErrorCodeException {

    // isEnabled returns true here, so this branch runs on every execution.
    if(isEnabled(appContext)) {
      // session of the org the schedule runs for
      SecPkiSessionRegistry.getInstance().registerRequestScoped(SecSignSession.class, new SecSignSession() {

        // The placeholder session carries no user, account, address or certificate: identity
        // getters return null or an empty id, and verifyCredentials, authenticate and isActive all
        // return false.
        @NotNull
        @Override
        public String getSessionId() {
          return "";
        }

        @Nullable
        @Override
        public String getSecSignId() {
          return null;
        }

        @Override
        public String getUserName() {
          return null;
        }

        // Both org getters return the schedule's org ID, the only real value this session holds.
        @NotNull
        @Override
        public Long getCurrentOrgId() {
          return orgSchedule.getOrgId();
        }

        @Override
        public Long getOrgId() {
          return orgSchedule.getOrgId();
        }

        @Override
        public boolean verifyCredentials(String password, ProviderSupplier credentialsProviderSupplier, Connection conn) {
          return false;
        }

        @Override
        public Long getAccountId() {
          return null;
        }

        @Override
        public SecSignIDUse getUseType() {
          return null;
        }

        @Override
        public boolean authenticate(@NotNull String[] dataStr, AppContext appContext, Connection conn) {
          return false;
        }

        @Override
        public boolean isActive() {
          return false;
        }

        @Override
        public int getType() {
          return 0;
        }

        @Override
        public GraphApiClient getGraphClient() {
          return null;
        }

        @Override
        public InetAddress getClientAddress() {
          return null;
        }

        @Override
        public Certificate getCertificate() {
          return null;
        }
      });

      // Empty anonymous subclasses of LdapDefaults and IdProfileFlags are registered in the same
      // request scope as the session before delegation starts.
      SecPkiSessionRegistry.getInstance().registerRequestScoped(LdapDefaults.class, new LdapDefaults() {});
      SecPkiSessionRegistry.getInstance().registerRequestScoped(IdProfileFlags.class, new IdProfileFlags() {});
      // Runs inside the request scope that DefaultSchedule.submit opened on the executor thread,
      // with the connection and ProcessContext already registered; submit commits afterwards or
      // rolls back on an exception.
      SecPkiSessionRegistry.getInstance().getDelegationService().delegateForInactiveUsers(orgSchedule);
    }
  }
}
