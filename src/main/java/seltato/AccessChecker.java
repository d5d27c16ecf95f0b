package seltato;

import java.sql.Connection;
import java.util.List;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.UserId;

public class AccessChecker extends SecPKIResponse {
    /**
     * Keep this value fixed so serialized responses stay readable across builds.
     */
    private static final long serialVersionUID = 100009l;
    private List<ValueHolder> notifications;

    public AccessChecker() { }

    public AccessChecker(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }

    public List<ValueHolder> getNotifications() {
        return notifications;
    }

    // ================= the caller of the request being served =======================================

    /**
     * Who a request is served for: its session, its SecSign ID and its user id. Set by the request
     * handling before the resource runs and cleared after it.
     */
    private static final class Caller {
        private final SecSignSession session;
        private final SecSignID secSignId;
        private final UserId userId;

        private Caller(SecSignSession session, SecSignID secSignId, UserId userId) {
            this.session = session;
            this.secSignId = secSignId;
            this.userId = userId;
        }
    }

    private static final ThreadLocal<Caller> CALLER = new ThreadLocal<>();

    /**
     * Makes the given session, SecSign ID and user id the caller of the request this thread serves.
     */
    public static void setCaller(SecSignSession session, SecSignID secSignId, UserId userId) {
        CALLER.set(new Caller(session, secSignId, userId));
    }

    /**
     * Forgets the caller of this thread; called when the request has been served.
     */
    public static void clearCaller() {
        CALLER.remove();
    }

    private static Caller caller() {
        Caller c = CALLER.get();
        return c != null ? c : new Caller(null, null, null);
    }

    public static SecSignSession getSecSignSession() {
        return caller().session;
    }

    /**
     * The licence source a right is checked against: the context itself where it supplies one,
     * else the context of the server.
     */
    private static ProviderSupplier providerOf(Object context) {
        if (context instanceof ProviderSupplier) {
            return (ProviderSupplier) context;
        }
        AppContext app = context instanceof AppContext ? (AppContext) context : AppContext.getCurrent();
        return app != null ? app::getLicenceConfig : LicenceConfig::unlicensed;
    }

    // ================= rights ========================================================================

    /**
     * Whether the caller of this request holds the data process right of the given name. Without an
     * active session nothing is allowed.
     *
     * @param right   the full name of the right, for example
     *                welroren.secsignid.rest.v1.UserGroup.getUserGroupDetails
     * @param context the application context (or another supplier of the licence)
     */
    public static boolean isAllowed(String right, Object context, Connection connection) {
        SecSignSession session = caller().session;
        if (session == null || right == null || !session.isActive()) {
            return false;
        }
        return session.verifyCredentials(right, providerOf(context), connection);
    }

    /**
     * Whether the caller holds at least one of the rights.
     */
    public static boolean isAllowed(String[] rights, Object context, Connection connection) {
        if (rights != null) {
            for (String right : rights) {
                if (isAllowed(right, context, connection)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean hasAnyPermission(String[] rights, Object context, Connection connection) {
        return isAllowed(rights, context, connection);
    }

    public static boolean hasPermission(String right, Object context, Connection connection) {
        return isAllowed(right, context, connection);
    }

    public static boolean checkAccess(String right, Object context, Connection connection) {
        return isAllowed(right, context, connection);
    }

    public static boolean checkPermission(String right, Object context, Connection connection) {
        return isAllowed(right, context, connection);
    }

    public static boolean hasRight(String right, Object context, Connection connection) {
        return isAllowed(right, context, connection);
    }

    public static boolean hasAccess(String right, Object context, Connection connection) {
        return isAllowed(right, context, connection);
    }

    public static boolean hasWorkflowRight(String right, Object context, Connection connection) {
        return isAllowed(right, context, connection);
    }

    public static boolean checkAllowedGroup(String right, Object context, Connection connection) {
        return isAllowed(right, context, connection);
    }

    /**
     * Whether the caller may change the members of the user group: with the right to update the
     * members of user groups.
     */
    public static boolean canEditMembers(Long groupId, Object context, Connection connection) {
        return groupId != null && isAllowed("welroren.secsignid.rest.v1.UserGroup.updateUserGroupMembers", context, connection);
    }

    /**
     * Whether the caller may see and use the user group: with the right to read user group details.
     */
    public static boolean hasGroupAccess(Long groupId, Object context, Connection connection) {
        return groupId != null && isAllowed("welroren.secsignid.rest.v1.UserGroup.getUserGroupDetails", context, connection);
    }

    /**
     * Whether the caller is logged in through the admin dashboard's own session: an active
     * session with a user id.
     */
    public static boolean isLoggedInAdmin(Object context, Connection connection) {
        Caller c = caller();
        return c.session != null && c.session.isActive() && c.userId != null;
    }

    /**
     * Whether the caller is served as a SecSign ID user without an admin dashboard session (no user
     * id); the password update then does not force a reset.
     */
    public static boolean isSelfService() {
        Caller c = caller();
        return c.session != null && c.session.isActive() && c.secSignId != null && c.userId == null;
    }

    /**
     * The admin user a pending change of the deletion grace period is recorded for; null without
     * one, and the SecSign ID resource then applies the change directly.
     */
    public static UserId getGracePeriodSettings() {
        return caller().userId;
    }

    /**
     * The role the caller acts under for another user, or null: the program keeps no delegated
     * roles, a caller acts under its own rights only.
     */
    public static String getDelegationRole() {
        return null;
    }

    /** Whether the caller acts under a role delegated to it; see {@link #getDelegationRole()}. */
    public static boolean hasDelegationRole() {
        return getDelegationRole() != null;
    }

    /**
     * The LDAP directory the caller signed in with, whose service approves signatures (approval
     * type 5); null without one.
     */
    public static ExtLdapDir getSignatureServiceSettings() {
        SecSignSession session = caller().session;
        return session instanceof LdapDefaults ? ((LdapDefaults) session).getLdapDir() : null;
    }

    /** Same as {@link #getSignatureServiceSettings()}. */
    public static ExtLdapDir getSignatureService() {
        return getSignatureServiceSettings();
    }

    /**
     * Whether the given SecSign ID is the caller's own.
     */
    public static boolean isAllowedSecSignId(String secSignId) {
        String own = getUserName();
        return own != null && secSignId != null && own.equalsIgnoreCase(secSignId);
    }

    // ================= the caller's names and objects =================================================

    /**
     * The name the caller is logged in with, or null without a session.
     */
    public static String getUserName() {
        Caller c = caller();
        if (c.session != null && c.session.getUserName() != null) {
            return c.session.getUserName();
        }
        return c.secSignId != null ? c.secSignId.getUserName() : null;
    }

    public static String getCurrentUserName() {
        return getUserName();
    }

    public static String currentUserName() {
        return getUserName();
    }

    public static String getUsername() {
        return getUserName();
    }

    public static String getLoginName() {
        return getUserName();
    }

    public static String getSecSignIdName() {
        return getUserName();
    }

    public static String getUserDisplayName() {
        return getUserName();
    }

    public static String getDisplayName() {
        return getUserName();
    }

    /**
     * The caller's SecSign ID, or null.
     */
    public static SecSignID getCurrentUser() {
        return caller().secSignId;
    }

    public static SecSignID getCurrentSecSignId() {
        return caller().secSignId;
    }

    public static SecSignID getCurrentUserInfo() {
        return caller().secSignId;
    }

    public static SecSignID getSession() {
        return caller().secSignId;
    }

    /**
     * The caller's user id, or null.
     */
    public static UserId getCurrentSession() {
        return caller().userId;
    }

    public static UserId getCurrentUserId() {
        return caller().userId;
    }

    public static UserId getLoggedInUserId() {
        return caller().userId;
    }

    public static UserId getLoggedInUser() {
        return caller().userId;
    }
}
