/*
 * REST handler that lists, confirms and removes the user assignments of a user contingent for the
 * logged-in SecSign ID. Each execute method first requires a session with a SecSign ID and a user
 * id object. GET fills resultMap with the assignments of one contingent, which getTemplateBuilder
 * renders. POST marks the listed members as confirmed and stores a notification for each one, and
 * PUT deletes the listed members. POST and PUT act only on the contingent that the logged-in
 * account manages.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UsrCntngntAssign;

public class UserContingentUsersAction extends RestRequestHandler {
    @Override
    protected Set<Integer> getAllowedMethods() {
        return allowedMethods;
    }

    @Override
    protected void executeGet(AppContext context, Connection connection) throws SQLException, StatusException, ErrorCodeException {
        // These checks throw NullPointerException with the given message before any lookup, so a
        // request without a complete login never reaches the DAOs.
        Objects.requireNonNull(session, "Session is null.");
        Objects.requireNonNull(session.getSecSignIdBo(), "LoggedIn SecSign ID in session is null.");
        Objects.requireNonNull(session.getUserIdObject(), "UserId in session is null.");
        Objects.requireNonNull(session.getUserIdObject().getId(), "UserIdId in session is null.");
        SecSignID secSignID = session.getSecSignIdBo();

        UserContingentDao userContingentDao = new UserContingentDao(context, getAuthContext());
        ContingentAssignService contingentAssignService = new ContingentAssignService(context, getAuthContext());

        // The parameter path needs the credential check, redirect mode and at least one parameter;
        // if any of these fails, the contingent managed by the logged-in account is used instead.
        if (
           session.verifyCredentials("welroren.secsignid.rest.v2.UserContingentUsers.getUserContingentUsers", context, connection)
           && isRedirectEnabled()
           && getParamCount() >= 1
        ) {
            Long contingentId;
            try{
                // A numeric first parameter is taken directly as the contingent id; for example,
                // "42" selects contingent 42.
                contingentId = Long.valueOf(getParam(0));
            } catch (NumberFormatException nfe) {
                // We may hit this point because the param is a usrcontingent account name instead of an id
                Logger.logVerbose("UrlParam '" + getParam(0) + "' is not a UserContingent Id but maybe a username");
                // A non-numeric parameter is resolved as a SecSign ID name, and the contingent
                // that this account manages is looked up.
                SecSignID secSignIdToUse = findSecSignId(getParam(0), true, context, connection);

                UserContingent user = userContingentDao.findBySecSignId(secSignIdToUse, connection);
                // If the named account manages no contingent, use the contingent the logged in user is assigned to
                if (user != null) {
                    contingentId = user.getUserContingentId();
                } else {
                    // The fallback uses the logged-in user's own assignment, not the named
                    // account's assignment.
                    UsrCntngntAssign userContingentAssignBO = contingentAssignService.findAssignByUserId(secSignID.getUserIdId(), connection);
                    if(userContingentAssignBO != null) {
                        contingentId = userContingentAssignBO.getUserContingentId();
                    } else {
                        throw new ErrorCodeException("No user contingent found to show users for", 403, nfe);
                    }
                }
            }

            // However the id was found, the contingent must belong to the same organisation as the
            // logged-in SecSign ID; otherwise the request gets 403.
            if (!userContingentDao.findById(contingentId, connection).getOrgId().equals(session.getSecSignIdBo().getOrgId())) {
                throw new ErrorCodeException("OrgId doesn't match", 403);
            }
            resultMap = contingentAssignService.getAssignmentsByContingent(contingentId, connection);
        } else {
            // Without the parameter path, only a manager gets a result; a plain member gets 403
            // here.
            final UserContingent userContingent = userContingentDao.findBySecSignId(session.getSecSignIdBo(), connection);
            if(userContingent != null) {
                resultMap = contingentAssignService.getAssignmentsByContingent(userContingent.getUserContingentId(), connection);
            } else {
                throw new ErrorCodeException("No user contingent found to show users for", 403);
            }
        }
    }

    @Override
    protected void executePost(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {
        Objects.requireNonNull(session, "Session is null.");
        Objects.requireNonNull(session.getSecSignIdBo(), "LoggedIn SecSign ID in session is null.");
        Objects.requireNonNull(session.getUserIdObject(), "UserId in session is null.");
        Objects.requireNonNull(session.getUserIdObject().getId(), "UserIdId in session is null.");
        SecSignID loggedInSecSignId = session.getSecSignIdBo();

        UserContingentDao userContingentDao = new UserContingentDao(appContext, getAuthContext());
        ContingentAssignService contingentAssignService = new ContingentAssignService(appContext, getAuthContext());

        // Only managers may continue: an account without its own contingent is rejected before any
        // parameter is read.
        UserContingent loggedInUserContingent = userContingentDao.findBySecSignId(loggedInSecSignId, connection);
        if(loggedInUserContingent == null) {
            throw new StatusException("only the manager of an user contingent can confirm a user invite");
        }

/*
        Only confirming a join request is handled here.
        The logged in account is the manager of the UserContingent.
*/
        if(getParamCount() >= 2 && "Confirm".equalsIgnoreCase(getParam(0))) {
            // The expected form is "Confirm" followed by comma-separated names. Split does not
            // trim, so a space after a comma stays part of the name. Any other parameter shape
            // leaves POST without effect.
            String[] secSignIdStrings = getParam(1).split(",");

            // assignUpdate carries only the confirmed flag, while update identifies the assignment
            // by contingent id and user id; both are passed to replaceBo.
            UsrCntngntAssign assignUpdate = new UsrCntngntAssign();
            assignUpdate.setConfirmed(Boolean.TRUE);
            UsrCntngntAssign update = new UsrCntngntAssign();
            update.setUserContingentId(loggedInUserContingent.getUserContingentId());

            for(String s : secSignIdStrings) {
                final SecSignID secSignId = findSecSignId(s, true, appContext, connection);

                // The same update object is reused, so each pass overwrites its user id while the
                // contingent id stays that of the manager.
                update.setUserIdID(secSignId.getUserIdId());

                try {
                    // A failure stops the loop; names earlier in the list have already been passed
                    // to replaceBo and notified.
                    contingentAssignService.replaceBo(assignUpdate, update, connection);
                } catch (BoException e) {
                    throw new StatusException("Can't update contingent assignment for secsignid " + secSignId.getName() + " and usercontingentId " + loggedInUserContingent.getUserContingentId() + ": " + e.getMessage(), e);
                }

                // The notification goes to the confirmed member's user id and organisation, not to
                // the manager.
                notifyAssignment(secSignId.getUserIdId(), secSignId.getOrgId(), appContext, connection);
            }
        }
    }

    @Override
    protected void executePut(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {
        Objects.requireNonNull(session, "Session is null.");
        Objects.requireNonNull(session.getSecSignIdBo(), "LoggedIn SecSign ID in session is null.");
        Objects.requireNonNull(session.getUserIdObject(), "UserId in session is null.");
        Objects.requireNonNull(session.getUserIdObject().getId(), "UserIdId in session is null.");
        SecSignID loggedInSecSignId = session.getSecSignIdBo();

        // The first parameter holds a comma separated list of SecSign IDs to remove from the contingent
        if(isRedirectEnabled() && getParamCount() >= 1) {
            // Removal needs redirect mode and at least one parameter; otherwise PUT returns
            // without doing anything.
            UserContingentDao userContingentDao = new UserContingentDao(appContext, getAuthContext());
            UserContingent loggedInUserContingent = userContingentDao.findBySecSignId(session.getSecSignIdBo(), connection);
            if(loggedInUserContingent == null) {
                throw new ErrorCodeException("User '" + session.getUserName() + "' got no user contingent to manage and is not allowed to delete someone from a contingent", 403);
            }

            String[] secSignIdStrings = getParam(0).split(",");

            ContingentAssignService contingentAssignService = new ContingentAssignService(appContext, getAuthContext());

            UsrCntngntAssign update = new UsrCntngntAssign();
            update.setUserContingentId(loggedInUserContingent.getUserContingentId());

            for(String s : secSignIdStrings) {
                final SecSignID secSignId = findSecSignId(s, true, appContext, connection);

                // If the manager's own name is in the list, the request stops at that point; names
                // before it have already been deleted.
                if(secSignId.getUserIdId().equals(session.getSecSignIdBo().getUserIdId())) {
                    throw new ErrorCodeException("You can't remove yourself from the contingent because you are the admin.");
                }

                update.setUserIdID(secSignId.getUserIdId());

                // The delete filter is the manager's contingent plus the member's user id, so only
                // members of that contingent can be removed.
                long deleteCount = contingentAssignService.deleteBoCount(update, connection);

                // Exactly one deletion is expected: 0 means the name was not assigned to this
                // contingent, and more than one means duplicate assignments. Either case stops the
                // remaining names from being processed.
                if(deleteCount != 1L) {
                    throw new ErrorCodeException("Contingent delete count is " + deleteCount + " but should only be 1");
                }

            }
        }
    }

    @Override
    public StringBuilder getTemplateBuilder() {
        // Within this class only GET sets resultMap, so the list rendered here comes from the GET
        // handling.
        return renderList(resultMap, "user_contingent_manage_user", true);
    }

    /**
     * Persists a UserContingentNotification for the given user and organisation through a new
     * NotificationService, using the caller's connection.
     */
    private final void notifyAssignment(final Long userIdId, final Long orgId, final AppContext appContext, final Connection connection) {
        final NotificationService notificationService = new NotificationService(appContext);
        notificationService.persistNotification(new UserContingentNotification(userIdId, orgId), connection);
    }

}
