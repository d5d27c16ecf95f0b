/*
 * Serves a REST resource that locks an ID through an emailed ticket and confirms email tickets. A
 * POST to Lock with both `SecSignId` and `V` verifies the ticket and then loads and locks the ID.
 * A POST to Lock that lacks either value asks the account service to mail a new ticket. A GET to
 * Lock or EmailConfirmation with a `V` value only checks that ticket, and `createPageResponse`
 * gives EmailConfirmation its own page. Failures from the account service are logged or turned
 * into `ErrorCodeException`s with numeric codes.
 */
package seltato;

import java.sql.Connection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

public class SecSignIdLockResource extends RestRequestHandler implements PublicResource {

    @Override
    protected void executeGet(AppContext appContext, Connection connection) throws ErrorCodeException, StatusException {
        // `getParam(0)` is the first path segment. A missing segment and an unknown action both
        // end in `unknownParameterError`.
        String action = getParam(0);
        if (action == null) {
            throw unknownParameterError();
        }

        if (action.equals("Lock")) {
            String secSignId = getStringParam("SecSignId");
            String v = getStringParam("V");
            // Without a V value, a Lock GET verifies nothing and takes the normal response path.
            // With one, `checkLockTicket` throws on a rejected ticket, so the request fails
            // instead.
            if (StringUtils.hasText(v)) {
                checkLockTicket(secSignId, v, appContext, connection);
            }
        } else if (action.equals("EmailConfirmation")) {
            String v = getStringParam("V");
            // The same rule applies here: an empty V skips the check, but `createPageResponse`
            // still picks `ConfirmEmailPage`.
            if (StringUtils.hasText(v)) {
                checkEmailConfirmation(v, appContext, connection);
            }
        } else {
            throw unknownParameterError();
        }
    }


    @Override
    protected void executePost(AppContext appContext, Connection connection) throws ErrorCodeException {
        String action = getParam(0);
        if (action == null) {
            throw unknownParameterError();
        }

        if (action.equals("Lock")) {
            String secSignId = getStringParam("SecSignId");
            String ticket = getStringParam("V");

            // Only a POST that carries both an ID and a ticket completes the lock. Any other
            // combination, including a missing ID, requests a new ticket mail. Actions other than
            // Lock leave `resultMap` untouched.
            if (StringUtils.hasText(secSignId) && StringUtils.hasText(ticket)) {
                this.resultMap = lockSecSignId(secSignId, ticket, appContext, connection);
            } else {
                this.resultMap = sendLockTicket(secSignId, appContext, connection);
            }
        }
    }


    @Override
    protected void executePut(AppContext appContext, Connection connection) throws ErrorCodeException {
        throw methodNotAllowedError();
    }


    @Override
    protected Set<Integer> getAllowedMethods() {
        return allowedGetPostMethods;
    }



    private final void checkEmailConfirmation(String ticket, AppContext appContext, Connection connection)
            throws StatusException, ErrorCodeException {
        try {
            AccountService accountService = getIdServerClient();
            accountService.verifyEmailConfirmation(ticket, getEffectiveOrgId(), getLocale(),
                    accessChecker.getUserName(), null, connection);
        } catch (CodedAuthException e) {
            addMessage(MessageCatalog.translate(getLanguage(), 50006001, new String[]{e.getMessage()}));
            throw new ErrorCodeException("Could not check email confirmation ticket: " + e.getMessage(), 500, e);
        }
    }


    private final Map<String, Object> lockSecSignId(String secSignId, String lockTicket, AppContext appContext, Connection connection)
            throws ErrorCodeException {

        AccountService accountService = getIdServerClient();
        try {
            // This check passes true as its last argument, where the GET check passes false. The
            // lock below is reached only if this call returns normally.
            accountService.verifyLockTicket(secSignId, getEffectiveOrgId(), lockTicket, true);
        } catch (CodedAuthException e) {
            Logger.logException(e, "Final lock ticket check failed for SecSignID '" + secSignId + "'");
            // code 6: the ticket is out of date
            throw new ErrorCodeException(e.getMessage(), (e.getCode() == 6 ? 6000002 : 6000001), e);
        } catch (Exception e) {
            Logger.logError("Final lock ticket check failed for SecSignID '" + secSignId + "'");
            throw new ErrorCodeException(e.getMessage(), 6000001, e);
        }

        try {
            // Loading and locking share one catch, which rethrows without an explicit numeric
            // code. The message and the log entry are written only after `lock` returns.
            SecSignID secSignID = accountService.getSecSignIdForLock(secSignId, getEffectiveOrgId(), true, connection);
            accountService.lock(secSignID, null, null, null, null, getLocale(), accessChecker.getUserName(), connection);
            addMessage(MessageCatalog.translate(getLanguage(), 50006000, new String[]{secSignId}));
            Logger.logInfo("SecSign ID '" + secSignId + "' has been locked irrecoverably!");
            // The result is an unmodifiable one-entry map, {"locked": true}, which `executePost`
            // stores as `resultMap`.
            return Collections.singletonMap("locked", Boolean.TRUE);
        } catch (Exception e) {
            Logger.logError("Could not lock SecSignID '" + secSignId + "'");
            throw new ErrorCodeException(e.getMessage(), e);
        }
    }


    private final void checkLockTicket(String secSignId, String lockTicket, AppContext appContext, Connection connection)
            throws ErrorCodeException {

        try {
            // The check only matters when it throws; a normal return changes no state.
            getIdServerClient().verifyLockTicket(secSignId, getEffectiveOrgId(), lockTicket, false);
            return;
        } catch (CodedAuthException e) {
            Logger.logException(e, "Lock ticket check failed for SecSignID '" + secSignId + "'");
            // code 6: the ticket is out of date
            throw new ErrorCodeException(e.getMessage(), (e.getCode() == 6 ? 6000002 : 6000001), e);
        } catch (Exception e) {
            Logger.logError("Lock ticket check failed for SecSignID '" + secSignId + "'");
            throw new ErrorCodeException(e.getMessage(), 6000001, e);
        }
    }


    private final Map<String, Object> sendLockTicket(String secSignId, AppContext appContext, Connection connection)
            throws ErrorCodeException {

        AccountService accountService = getIdServerClient();
        try {
            accountService.sendLockTicket(secSignId, getEffectiveOrgId(), getLocale(), accessChecker.getUserName(), connection);
        } catch (CodedAuthException e) {
            // Coded failures are mapped case by case: code 2 gives 2000000, code 16 gives 2000008,
            // code 17 gives 6500000 with the ID as message argument, and any other code gives 500.
            // For example, code 17 for ID x becomes 6500000 with arguments {x}.
            switch(e.getCode()) {
                case 2:
                    throw new ErrorCodeException("Cannot send mail with lock ticket to lock SecSign ID: "
                            + e.getMessage(), 2000000, e);
                case 16:
                    throw new ErrorCodeException("Cannot send mail with lock ticket to lock SecSign ID: "
                            + e.getMessage(), 2000008, e);
                case 17:
                    throw new ErrorCodeException("Cannot send mail with lock ticket to lock SecSign ID: "
                            + e.getMessage(), 6500000, new String[] {secSignId}, e);
                default:
                    throw new ErrorCodeException("Cannot send mail with lock ticket to lock SecSign ID: "
                            + e.getMessage(), 500, e);
            }
        } catch (StatusException e) {
            throw new ErrorCodeException("Cannot send mail with lock ticket to lock SecSign ID: "
                    + e.getMessage(), 500, e);
        }

        // Nothing is added on success, so the current `resultMap` field comes back, and
        // `executePost` assigns it to itself.
        return resultMap;
    }


    @Override
    public HtmlTemplatePage createPageResponse(Connection connection) {
        // Only the EmailConfirmation action gets its own page; every other action uses the
        // inherited page.
        if ("EmailConfirmation".equals(getParam(0))) {
            return new ConfirmEmailPage(this);
        }
        return super.createPageResponse(connection);
    }

}
