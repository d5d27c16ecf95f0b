package seltato;

import java.sql.Connection;

/**
 * Base of the portal resources that work on documents of the signature portal: it adds the
 * licence check of the portal and the user the request acts for.
 */
public abstract class DocumentUpdater extends RestResourceBase {

    /**
     * True when a licence is installed and has not expired. Resources refuse their work when it
     * is false.
     */
    protected boolean isPortalLicensed() {
        final AppContext appContext = AppContext.getCurrentContext();
        final LicenceConfig licence = appContext == null ? null : appContext.getLicenceConfig();
        if (licence == null || !licence.isLicenceSet() || licence.isExpired()) {
            Logger.logError("The licence of the server is missing or expired. Inform the administrator.");
            return false;
        }
        return true;
    }

    /**
     * The name of the application the resource belongs to, used for its pages.
     */
    public String getAppName(AppContext appContext, Connection connection) {
        return DashboardPage.dashboardPath;
    }

    /**
     * The id of the user the request acts for: the user of the session.
     *
     * @param allowError with true, a request without a user is rejected instead of giving null.
     */
    protected Long getCurrentUserId(boolean allowError, AppContext appContext, Connection connection) throws ErrorCodeException {
        final Long userId = getEffectiveUserId();
        if (userId == null && allowError) {
            throw new ErrorCodeException("No user is logged in for REST url '" + getFullPath() + "'.", 401);
        }
        return userId;
    }
}
