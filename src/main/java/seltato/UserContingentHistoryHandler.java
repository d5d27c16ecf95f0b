/*
 * Serves GET requests for the history of a user contingent, turning each history row into an entry
 * with an id, a formatted creation date and a translated summary text. executeGet picks the
 * contingent from the first URL parameter or from the caller's own SecSign ID or assignment, and
 * checks that the caller may see it. It then stores the built map in the shared resultMap field.
 * getTemplateBuilder renders that field, so it relies on executeGet having run first.
 * buildContentText lists each non-zero counter through appendSignatureCount and wraps the list in
 * a template chosen by the counters' signs.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UsrCntngntAssign;
import welroren.user.bo.UsrCntngntHistry;

/**
 * Only GET does work here; POST and PUT always fail with the method-not-allowed error.
 */
public class UserContingentHistoryHandler extends RestRequestHandler {

    @Override
    protected Set<Integer> getAllowedMethods() {
        return ALLOWED_METHODS_GET;
    }

    @Override
    protected void executeGet(final AppContext dbSession, final Connection conn) throws SQLException, StatusException, ErrorCodeException {
        // These checks fail fast with a NullPointerException carrying the message, before any
        // lookup uses the session, SecSign ID or user ID.
        Objects.requireNonNull(accessChecker, "Session is null.");

        Objects.requireNonNull(accessChecker.getSecSignIdBo(), "LoggedIn SecSign ID in session is null.");
        Objects.requireNonNull(accessChecker.getUserId(), "UserId in session is null.");
        Objects.requireNonNull(accessChecker.getUserId().getId(), "UserIdId in session is null.");

        final SecSignID secSignID = accessChecker.getSecSignIdBo();

        // Every branch below reads history through this service; the second argument of
        // findHistory is a user ID filter, passed as null when the caller may see the whole
        // contingent.
        final ContingentHistoryService ucHistDao = ServiceLocator.getInstance(ContingentHistoryService.class);

        // This branch needs the named permission, redirect mode and a first parameter other than
        // "Manage"; every other request falls through to the checks in the else branch.
        if (accessChecker.checkAccess("welroren.secsignid.rest.v2.UserContingentHistory.getUserContingentHistory", dbSession, conn)
                && isRedirectEnabled() && getParamCount() >= 1 && !"Manage".equalsIgnoreCase(getParam(0))) {
            Long userContingentId;

            UserContingentDao cd = ServiceLocator.getInstance(UserContingentDao.class);

            // A numeric first parameter is taken as the contingent ID; anything else is treated as
            // a name and resolved to a SecSign ID instead.
            try {
                userContingentId = Long.valueOf(getParam(0));
            } catch (NumberFormatException e) {
                logger.logVerbose("UrlParam '" + getParam(0) + "' is not a UserContingent Id but maybe a username");
                UserContingent userContingent = cd.findBySecSignId(findSecSignId(getParam(0), true, dbSession, conn), conn);
                if(userContingent!=null){
                    userContingentId = userContingent.getUserContingentId();
                } else {
                    // If the named SecSign ID owns no contingent, the caller's own assignment is
                    // used instead, so an unknown name still shows the caller's contingent rather
                    // than failing.
                    UsrCntngntAssign assign = ServiceLocator.getInstance(ContingentAssignService.class).findAssignByUserId(secSignID.getUserIdId(), conn);
                    if (assign != null) {
                        userContingentId = assign.getUserContingentId();
                    } else {
                        throw new ErrorCodeException("No user contingent found to show history for", 403, e);
                    }
                }
            }

            UserContingent userContingent = cd.findById(userContingentId, conn);

            // Access is granted when the contingent belongs to the caller's organisation, or to a
            // tenant whose parent organisation is the caller's; anything else is rejected with
            // 403.
            if (!(userContingent.getOrgId().equals(accessChecker.getSecSignIdBo().getOrgId()) ||
                    (OrgDao.isTenant(userContingent.getOrgId(),conn) &&
                    accessChecker.getSecSignIdBo().getOrgId().equals(OrgDao.getParentOrgId(userContingent.getOrgId(),conn))))) {
                throw new ErrorCodeException("OrgId doesn't match", 403);
            }

            // The permission checked above allows the full history, so no user filter is applied.
            List<UsrCntngntHistry> resultList = ucHistDao.findHistory(userContingentId, null, conn);
            resultMap = buildHistoryMap(resultList);

        } else {
            UserContingentDao cd = ServiceLocator.getInstance(UserContingentDao.class);
            ContingentAssignService assignService = ServiceLocator.getInstance(ContingentAssignService.class);
            // Exactly one parameter is needed here; with none or with several, the request falls
            // to the last branch and shows the caller's own contingent.
            if (isRedirectEnabled() && getParamCount() == 1) {
                // "Manage" is matched case-insensitively and only succeeds for a contingent found
                // through the caller's own SecSign ID.
                if ("Manage".equalsIgnoreCase(getParam(0))) {

                    UserContingent userContingent = cd.findBySecSignId(secSignID, conn);
                    if (userContingent != null) {
                        List<UsrCntngntHistry> resultList = ucHistDao.findHistory(userContingent.getUserContingentId(), null, conn);
                        resultMap = buildHistoryMap(resultList);
                    } else {
                        throw new ErrorCodeException("UC Manage is not allowed for user", 403);
                    }

                } else {
                    // A non-numeric parameter here is not caught the way the first branch catches
                    // it, so it fails inside getParamLong.
                    UserContingent userContingent = cd.findById(getParamLong(0), conn);
                    UsrCntngntAssign assign = assignService.findAssignByUserId(secSignID.getUserIdId(), conn);
                    // The caller's user ID is the default filter, limiting the history to the
                    // caller's own entries unless one of the two checks below clears it to null.
                    Long tmpUserId = accessChecker.getSecSignIdBo().getUserIdId();
                    // Tenant access holds when the contingent's tenant equals the tenant of the
                    // current request.
                    boolean isTenantAcc = userContingent.getTenantId() != null && userContingent.getTenantId().equals(getTenantId());
                    if (isTenantAcc) {
                        String tenantRoleName = "Tenant Administrator";
                        UserGroupDao2 userGroupDao = ServiceLocator.getInstance(UserGroupDao2.class);
                        SecSignIdBL secSignIdBl = ServiceLocator.getInstance(SecSignIdBL.class);
                        // Membership in the tenant's "Tenant Administrator" group lifts the
                        // per-user filter for this contingent.
                        Long adminGroupId = userGroupDao.findIdByName(tenantRoleName, userContingent.getTenantId(), conn);
                        if (userGroupDao.isMember(accessChecker.getSecSignIdBo().getUserIdId(), adminGroupId, conn)) {
                            tmpUserId = null; //means tenant is allowed for the trans records too
                        }
                    }
                    // Own access holds when the caller's assignment points at this same contingent
                    // ID.
                    boolean isOwnAcc = assign != null && userContingent.getId().equals(assign.getUserContingentId());
                    if (isOwnAcc) {
                        // If the tenant check already set tmpUserId to null, equals(null) is false
                        // and the filter stays null.
                        if (userContingent.getAdmin().equals(tmpUserId)) { //means assigned admin is the cont admin and is allowed for the trans records too
                            tmpUserId = null;
                        }
                    }

                    // A caller with neither tenant nor own access is refused before any history is
                    // read.
                    if (!isTenantAcc && !isOwnAcc) {
                        throw new ErrorCodeException("UC ID is not allowed for user", 403);
                    }

                    List<UsrCntngntHistry> resultList = ucHistDao.findHistory(userContingent.getUserContingentId(), tmpUserId, conn);
                    resultMap = buildHistoryMap(resultList);
                }
            } else {
                // Without a usable parameter, a contingent found through the caller's SecSign ID
                // gives its full history; otherwise the caller's assignment gives history filtered
                // to that assignment's user.
                UserContingent userContingent = cd.findBySecSignId(secSignID, conn);
                if (userContingent != null) {
                    List<UsrCntngntHistry> resultList = ucHistDao.findHistory(userContingent.getUserContingentId(), null, conn);
                    resultMap = buildHistoryMap(resultList);
                } else {
                    UsrCntngntAssign assign = assignService.findAssignByUserId(secSignID.getUserIdId(), conn);
                    if (assign != null) {
                        List<UsrCntngntHistry> resultList = ucHistDao.findHistory(assign.getUserContingentId(), assign.getUserIdID(), conn);
                        resultMap = buildHistoryMap(resultList);
                    } else {
                        // Reached only when the caller has neither a contingent of their own nor
                        // an assignment.
                        throw new ErrorCodeException("No user contingent found to show history for", 403);
                    }
                }
            }
        }
    }

    @Override
    protected void executePost(final AppContext dbSession, final Connection conn) throws ErrorCodeException {
        throw methodNotAllowedError();
    }

    @Override
    protected void executePut(final AppContext dbSession, final Connection conn) throws ErrorCodeException {
        throw methodNotAllowedError();
    }

    @Override
    public StringBuilder getTemplateBuilder() {
        // Renders whatever executeGet left in resultMap under the "user_contingent_history" name
        // and closes the surrounding div.
        return renderMap(resultMap, "user_contingent_history", true).append("</div>");
    }

    @NotNull
    private final Map<String, Object> buildHistoryMap(@Nullable final List<UsrCntngntHistry> resultList) {
        // A LinkedHashMap keeps the order in which findHistory returned the rows; a null list
        // yields an empty map.
        final Map<String, Object> retMap = new LinkedHashMap<>();
        if (resultList != null) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (UsrCntngntHistry entry : resultList) {
                final Map<String, Object> resEntry = new HashMap<>();
                resEntry.put("id", entry.getUsrCntngntHistryId().toString());
                resEntry.put("dateCreated", df.format(entry.getDateCreated()));
                resEntry.put("content", buildContentText(entry));
                // Entries are keyed by history ID, so a repeated ID replaces the earlier entry's
                // value but keeps its original position.
                retMap.put(entry.getUsrCntngntHistryId().toString(), resEntry);
            }
        }
        return retMap;
    }

    @NotNull
    private final String buildContentText(@NotNull final UsrCntngntHistry entry) {
        // Each counter below is appended only when non-zero, in this fixed order, so the order of
        // these calls sets the order of the items in the text.
        StringBuilder stringBuilder = new StringBuilder();

        appendSignatureCount(stringBuilder, entry.getSimpleSig(), "71000119", "71000132");
        appendSignatureCount(stringBuilder, entry.getAdvancedSig(), "71000120", "71000133");

        appendSignatureCount(stringBuilder, entry.getAdvancedSeal(), "71000122", "71000135");
        appendSignatureCount(stringBuilder, entry.getQualifiedSealId(), "71000123", "71000136");
        appendSignatureCount(stringBuilder, entry.getQualifiedSig(), "71000124", "71000137");
        appendSignatureCount(stringBuilder, entry.getQualifiedSeal(), "71000125", "71000138");

        appendSignatureCount(stringBuilder, entry.getSimpleRmtSig(), "71000126", "71000139");
        appendSignatureCount(stringBuilder, entry.getAdvancedRmtSig(), "71000127", "71000140");
        appendSignatureCount(stringBuilder, entry.getQualifiedRmtSig(), "71000128", "71000141");
        appendSignatureCount(stringBuilder, entry.getQualifiedRmtSeal(), "71000129", "71000142");

        appendSignatureCount(stringBuilder, entry.getIdentification(), "71000121", "71000134");

        appendSignatureCount(stringBuilder, entry.getSms(), "71000550", "71000550"); // The same for one or several SMS

        //replace the last comma with a translated separator
        if (stringBuilder.lastIndexOf(",") != -1) {
            // Only the last ", " separator is swapped for a space and the translated joiner; for
            // example "2 A, 1 B, 3 C" becomes "2 A, 1 B <joiner> 3 C", while a single item has no
            // comma and is left as is.
            stringBuilder.replace(stringBuilder.lastIndexOf(","), stringBuilder.lastIndexOf(",")+1, " " + getTranslatedText("71000143"));
        }

        //special texts for exceptional entries
        final String retStr;
        // Any positive counter selects the purchase-style template, with a separate template when
        // the entry is flagged as a Stripe payment.
        if (entry.getSimpleSig().intValue() > 0 || entry.getAdvancedSig().intValue() > 0 ||
                entry.getAdvancedSeal().intValue() > 0 || entry.getQualifiedSealId().intValue() > 0 || entry.getQualifiedSig().intValue() > 0 ||
                entry.getQualifiedSeal().intValue() > 0 || entry.getSimpleRmtSig().intValue() > 0 || entry.getAdvancedRmtSig().intValue() > 0 ||
                entry.getQualifiedRmtSig().intValue() > 0 || entry.getQualifiedRmtSeal().intValue() > 0 ||
                entry.getIdentification().intValue() > 0 || entry.getSms().intValue() > 0) {

            if (SoapRequestUtils.isExactlyTrue(entry.getStripePayment())) {
                return String.format(getTranslatedText("71000435"), entry.getUsername(), stringBuilder);
            } else
            return String.format(getTranslatedText("71000118"), entry.getUsername(), stringBuilder);
        } else {
            // Reached when no counter is positive: either all are zero, which gets a name-only
            // text, or at least one is negative, which gets the usage text below.
            if (entry.getSimpleSig().intValue() == 0 && entry.getAdvancedSig().intValue() == 0 &&
                    entry.getAdvancedSeal().intValue() == 0 && entry.getQualifiedSealId().intValue() == 0 && entry.getQualifiedSig().intValue() == 0 &&
                    entry.getQualifiedSeal().intValue() == 0 && entry.getSimpleRmtSig().intValue() == 0 && entry.getAdvancedRmtSig().intValue() == 0 &&
                    entry.getQualifiedRmtSig().intValue() == 0 && entry.getQualifiedRmtSeal().intValue() == 0 && entry.getIdentification().intValue() == 0 &&
                    entry.getSms().intValue() == 0) { // all parameters are 0
                retStr = String.format(getTranslatedText("71000235"), entry.getUsername());
            } else {
                // The external signer variant puts the email first and the username last in the
                // format arguments.
                if (entry.getExtSignerEmail() != null) {
                    retStr = String.format(getTranslatedText("71000131"), entry.getExtSignerEmail(), stringBuilder, entry.getUsername());
                } else {
                    retStr = String.format(getTranslatedText("71000130"), entry.getUsername(), stringBuilder);
                }
            }
        }

        return retStr;
    }

    /**
     * Zero counters add nothing; a negative counter is shown by its absolute value, so -3 and 3
     * both use the plural key, and 1 or -1 the singular key.
     */
    private final void appendSignatureCount(@NotNull final StringBuilder builder, @NotNull final Long counter, @NotNull final String nosing, @NotNull final String plu) {
        if (counter.intValue() != 0) {
            final int absCounter = counter.intValue() < 0 ? Math.abs(counter.intValue()) : counter.intValue();

            // A separator is added only before the second and later items, which is what lets
            // buildContentText find the last comma as the final join point.
            if (builder.length() > 0) {
                builder.append(", ");
            }

            String key;

            if (absCounter > 1) {
                key = plu;
            } else {
                key = nosing;
            }

            builder.append(String.format(getTranslatedText(key), absCounter));
        }
    }
}
