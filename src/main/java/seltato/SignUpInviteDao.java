/*
 * Manages sign-up invite rows through the BusinessLogic base class. Each query fills a
 * SignUpInvite with only the fields to match (org, state, OTP, id, email) and passes it to
 * findByExample, countRows, replaceBo or deleteBoCount. Stored state values drive the flow:
 * createOrUpdateRequest stores requests in state 4, startSignUpRequests moves chosen requests to
 * state 5 with fresh OTPs through activateRequest, createInvitesForEmails creates invites in state
 * 0, and setInviteState writes state 2. States 0 and 5 together are treated as open, and both bulk
 * methods collect the open invites' OTPs first so that new OTPs avoid them.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SignUpInvite;

public class SignUpInviteDao extends BusinessLogic<SignUpInvite> {

    public SignUpInviteDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected SignUpInvite newBo() {
        return new SignUpInvite();
    }

    public SignUpInvite findByOtpAndOrgId(@NotNull String otp, @NotNull Long orgId, Connection conn) 
            throws StatusException, SQLException {
        // The @NotNull annotations are not enforced at runtime, so an empty OTP or a null org is
        // rejected here with a StatusException before any query runs.
        if (StringUtils.isEmpty(otp) || orgId == null) {
            throw new StatusException("Can't find active invites for the provided values!");
        }
        SignUpInvite filter = new SignUpInvite();
        filter.setOtp(otp);
        filter.setOrgId(orgId);
        final List<SignUpInvite> result = findByExample(filter, conn);
        // No match gives null rather than an exception, while two or more matches for one OTP and
        // org throw below, so a caller gets at most one invite.
        if (result.isEmpty()) {
            return null;
        }
        if (result.size() > 1) {
            throw new StatusException("Found " + result.size() //$NON-NLS-1$
                    + " signup invite entries for otp '" + otp //$NON-NLS-1$
                    + "' and orgid '" + orgId //$NON-NLS-1$
                    + "' in database. Must be exactly 1."); //$NON-NLS-1$
        }
        return result.get(0);
    }
    
    @NotNull
    public List<SignUpInvite> listOpenInvites(@NotNull Long orgId, Connection conn) 
            throws StatusException {
        List<SignUpInvite> invites = new LinkedList<SignUpInvite>();
        // Runs two queries, state 0 first and then state 5, and concatenates them in that order;
        // callers that key the result by email therefore let a state-5 entry replace a state-0
        // one.
        invites.addAll(listByStateAndOrg(Long.valueOf(0L), orgId, conn));
        invites.addAll(listByStateAndOrg(Long.valueOf(5L), orgId, conn));
        return invites;
    }

    public long countActiveInvites(@NotNull Long orgId, Connection conn) throws SQLException {
        Objects.requireNonNull(orgId, "Can't get count of active invites for null orgId");
        // One filter object is reused, so the first count must be taken before its state changes
        // from 0 to 5; for example, 3 rows in state 0 and 2 in state 5 return 5. Unlike the list
        // methods, SQLException is not wrapped here.
        SignUpInvite it = new SignUpInvite();
        it.setOrgId(orgId);
        it.setSignUpInviteState(Long.valueOf(0L));
        final long counter1 = countRows(it, conn);
        it.setSignUpInviteState(Long.valueOf(5L));
        return counter1 + countRows(it, conn);
    }

    @NotNull
    public List<SignUpInvite> listRequestedInvites(@NotNull Long orgId, Connection conn) 
            throws StatusException {
        // State 4 is the value createOrUpdateRequest stores for a new request.
        return listByStateAndOrg(Long.valueOf(4L), orgId, conn);
    }

    @NotNull
    public List<SignUpInvite> listByStateAndOrg(@NotNull Long state, @NotNull Long orgId, Connection conn) 
            throws StatusException {
        if (orgId == null) {
            throw new StatusException("No OrgId provided!"); //$NON-NLS-1$
        }
        if (state == null) {
            throw new StatusException("No SignUpState provided!"); //$NON-NLS-1$
        }
        final SignUpInvite filter = new SignUpInvite();
        filter.setOrgId(orgId);
        filter.setSignUpInviteState(state);
        // Null arguments and SQL failures both surface as StatusException, so callers of this
        // method and of the list methods built on it only handle StatusException.
        try {
            return findByExample(filter, conn);
        } catch (final SQLException e) {
            throw new StatusException("Could not find the active SignUp invites " //$NON-NLS-1$
                    + "for the Org: " + orgId, e); //$NON-NLS-1$
        }
    }

    public void setInviteState(Long targetUserId, Long signUpInviteId, Long orgId, Connection conn) 
            throws StatusException {
        // Always writes state 2; changeInviteState does the ownership check and the update.
        changeInviteState(Long.valueOf(2L), targetUserId, signUpInviteId, orgId, conn);
    }

    public static boolean isActive(SignUpInvite signUpInvite) {
        // Checks the same two states as listOpenInvites and countActiveInvites, so a change to the
        // open states has to be made in all three. The long literals box to Long, which lets
        // equals match a Long state; the state must not be null.
        return signUpInvite.getSignUpInviteState().equals(5L)
                || signUpInvite.getSignUpInviteState().equals(0L);
    }

    private final void changeInviteState(
            final Long inviteState, 
            final Long targetUserId, 
            final Long signUpInviteId,
            final Long orgId,  
            final Connection conn) throws StatusException {
        if (orgId == null || signUpInviteId == null) {
            throw new StatusException("No OrgId and signUpInviteID provided!"); //$NON-NLS-1$
        }
        Logger.logVerbose("SignUp: Attempting to change the state of the SignUpInvite to '" + inviteState //$NON-NLS-1$
                + "' for the id:" + signUpInviteId); //$NON-NLS-1$
        SignUpInvite actualSignUpInvite;
        try {
            // The stored invite is loaded first so its org can be compared with orgId; an invite
            // of another org aborts with an exception before anything is written.
            actualSignUpInvite = findById(signUpInviteId, conn);
        } catch (final SQLException e) {
            throw new StatusException("Could not find the SignUp invites for the Org: " + orgId, e); //$NON-NLS-1$
        }
        if (!orgId.equals(actualSignUpInvite.getOrgId())) {
            // ABORT: The signUpInvite does not belong to the Org.
             throw new StatusException("The signUpInvite does not belong to the provided org. " + //$NON-NLS-1$
                     "The state will not be changed!"); //$NON-NLS-1$
        }
        // The filter carries only the new values (state, update time, target user), and the loaded
        // invite identifies the row that replaceBo changes.
        SignUpInvite filter = new SignUpInvite();
        filter.setSignUpInviteState(inviteState);
        filter.setUpdatedAt(new Date());
        
        filter.setUserIdId(targetUserId);
        long touched=0L;
        try {
            touched= replaceBo(filter, actualSignUpInvite, conn);
        } catch (SQLException | BoException e) {
            throw new StatusException("Couldn't update the state to '" + inviteState + // $NON-NLS-1$
                    "' for the SignUpInvite: " + signUpInviteId, e); //$NON-NLS-1$
        }
        // Zero touched rows is not treated as an error; it only skips the success log.
        if (touched > 0) {
            Logger.logVerbose("SignUp: Successfully changed the state of the SignUpInvite to '" + inviteState //$NON-NLS-1$
                    + "' for the id:" + signUpInviteId); //$NON-NLS-1$
        }

    }

    public SignUpInvite createInvite(@NotNull String otp, @NotNull String targetEmail, String title, @NotNull String lastName,
            @NotNull String givenName, @NotNull Long signUpConfigId, Long requestId, @NotNull Long orgId, Connection conn)
            throws StatusException, SQLException {
        // A null org or config throws NullPointerException, and an empty required string throws
        // StatusException; title and requestId may be null.
        Objects.requireNonNull(orgId, "Can't save new signup invite because orgid is null");
        Objects.requireNonNull(signUpConfigId, "Can't save new signup invite because configId is null");
        if (StringUtils.anyEmpty(new String[] {otp, targetEmail, lastName, givenName})) {
            throw new StatusException("No otp, email, lastname and givenname provided!");
        }
        final SignUpInvite newSignUpInvite = new SignUpInvite();
        newSignUpInvite.setOrgId(orgId);
        newSignUpInvite.setOtp(otp);
        newSignUpInvite.setEmailAddress(targetEmail);
        newSignUpInvite.setTitle(title);
        newSignUpInvite.setGivenName(givenName);
        newSignUpInvite.setLastName(lastName);
        newSignUpInvite.setCreatedBy(signUpConfigId);
        // New invites start in state 0, which is one of the two open states.
        newSignUpInvite.setSignUpInviteState(Long.valueOf(0L));
        newSignUpInvite.setCreatedAt(new Date());
        newSignUpInvite.setUpdatedAt(new Date());
        newSignUpInvite.setRequestId(requestId);
        try {
            // The object written here is the one returned, not a copy reloaded from the database.
            upsertBo(newSignUpInvite, conn, newSignUpInvite.getPrimaryKey());
        } catch (final BoException e) {
            throw new StatusException("Could not insert the invitation.", e);
        }
        return newSignUpInvite;
    }

    public void refreshInvite(@NotNull Long signUpInviteToUpdate, Connection conn) 
            throws StatusException, SQLException {
        Objects.requireNonNull(signUpInviteToUpdate, "Can't refresh the signup invite because signUpInviteToUpdate is null");
        final SignUpInvite currentInvite = new SignUpInvite();
        // Matches the row by id only, with no org check, and changes only updatedAt.
        currentInvite.setId(signUpInviteToUpdate);
        final SignUpInvite newInviteState = new SignUpInvite();
        newInviteState.setUpdatedAt(new Date());
        try {
            replaceBo(newInviteState, currentInvite, conn);
        } catch (final BoException e) {
            throw new StatusException("Failed to refresh the signup invite: " + signUpInviteToUpdate, e);
        }
    }

    public void updateSignUpConfig(@NotNull Long signUpInviteToUpdate, @NotNull Long signUpConfigId, Connection conn)
            throws StatusException, SQLException {
        Objects.requireNonNull(signUpConfigId, "Can't update the signup invite because configId is null");
        Objects.requireNonNull(signUpInviteToUpdate, "Can't update the signup invite because signUpInviteToUpdate is null");
        final SignUpInvite currentInvite = new SignUpInvite();
        currentInvite.setId(signUpInviteToUpdate);
        final SignUpInvite newInviteState = new SignUpInvite();
        // Throughout this class, createdBy holds the SignUp config id, which is also the field
        // that deleteInvitesForConfig matches on.
        newInviteState.setCreatedBy(signUpConfigId);
        newInviteState.setUpdatedAt(new Date());
        try {
            replaceBo(newInviteState, currentInvite, conn);
        } catch (final BoException e) {
            throw new StatusException("Failed to update the signUpConfig for the signup invite: " + signUpInviteToUpdate, e);
        }
    }

    public SignUpInvite activateRequest(@NotNull Long requestId, @NotNull String otp, @NotNull Long signUpConfigId,
            @NotNull  Long orgId, Long targetUserId, Connection conn) 
            throws StatusException, SQLException {
        Objects.requireNonNull(orgId, "Can't update signup request to signup invite because orgid is null");
        Objects.requireNonNull(requestId, "Can't update signup request to signup invite because requestId is null");
        Objects.requireNonNull(signUpConfigId, "Can't update signup request to signup invite because configId is null");
        // Only the OTP is checked for emptiness here, because the three ids were already
        // null-checked above.
        if (StringUtils.isEmpty(otp)) {
            throw new StatusException("No otp, requestId and orgId provided!");
        }
        final SignUpInvite oldSignUpRequest = new SignUpInvite();
        // Matching the id and the org together means a request belonging to another org is left
        // unchanged. The current state is not checked here; startSignUpRequests only passes ids
        // that it found in state 4.
        oldSignUpRequest.setId(requestId);
        oldSignUpRequest.setOrgId(orgId);
        final SignUpInvite newInviteState = new SignUpInvite();
        newInviteState.setOtp(otp);
        newInviteState.setTargetUserId(targetUserId);
        newInviteState.setCreatedBy(signUpConfigId);
        newInviteState.setSignUpInviteState(Long.valueOf(5L));
        try {
            replaceBo(newInviteState, oldSignUpRequest, conn);
        } catch (final BoException e) {
            throw new StatusException("Could not update the invitation.", e);
        }
        // Re-reads the row so that the caller gets the stored values after the update.
        return findById(requestId, conn);
    }

    public SignUpInvite createOrUpdateRequest(@NotNull String targetEmail, @NotNull Long signUpConfigId, @NotNull Long orgId,
            Connection conn) throws SQLException, StatusException {
        Objects.requireNonNull(orgId, "Can't save signup request because orgid is null");
        Objects.requireNonNull(signUpConfigId, "Can't save signup request because configId is null");
        if (StringUtils.isEmpty(targetEmail)) {
            throw new StatusException("No email and orgId provided!");
        }
        final SignUpInvite filterForPending = new SignUpInvite();
        filterForPending.setEmailAddress(targetEmail);
        filterForPending.setSignUpInviteState(Long.valueOf(4L));
        filterForPending.setOrgId(orgId);
        // Looks up existing state-4 requests for the same email in this org; if any exist, their
        // config is replaced and the first one found is returned without inserting a row.
        final List<SignUpInvite> pending = findByExample(filterForPending, conn);
        if (!pending.isEmpty()) {
            final SignUpInvite newInviteState = new SignUpInvite();
            newInviteState.setCreatedBy(signUpConfigId);
            try {
                // The lookup filter itself selects the rows to update, so every pending request
                // for that email in the org gets the new config id.
                replaceBo(newInviteState, filterForPending, conn);
            } catch (final BoException e) {
                throw new StatusException("Could not update pending invitation.", e);
            }
            Logger.logVerbose("SignUp: " + targetEmail + "already has a pending signUpRequest.");
            return pending.get(0);
        }
        final SignUpInvite newRequest = new SignUpInvite();
        newRequest.setOrgId(orgId);
        newRequest.setCreatedBy(signUpConfigId);
        // With an empty set nothing can collide, so the loop generates exactly once; the OTP is
        // built from 42 random bytes.
        newRequest.setOtp(generateUniqueOtp(new HashSet<String>(), 42));
        newRequest.setEmailAddress(targetEmail);
        newRequest.setSignUpInviteState(Long.valueOf(4L));
        try {
            upsertBo(newRequest, conn, newRequest.getPrimaryKey());
        } catch (final BoException e) {
            throw new StatusException("Could not insert the invitation and update invitation state.", e);
        }
        return newRequest;
    }

    public List<SignUpInvite> startSignUpRequests(@NotNull List<Long> signUpRequestIdsToStart, 
            int desiredOtpByteLength,
            @NotNull Long signUpConfigId,
            Long targetUserId,
            @NotNull Long orgId,
            Connection conn)
            throws StatusException, SQLException {
        // Collects the OTPs of open invites (states 0 and 5) so that each activated request gets
        // an OTP that differs from all of them.
        final Set<String> distinctOtpsInDb = new HashSet<>();
        List<SignUpInvite> openInvites = listOpenInvites(orgId, conn);
        if (!openInvites.isEmpty()) {
            Logger.logVerbose("SignUp: Building the cache to create new SignUp invite(s)"); //$NON-NLS-1$
            for (final SignUpInvite invite : openInvites) {
                distinctOtpsInDb.add(invite.getOtp());
            }
        }
        List<SignUpInvite> requestedInvites = listRequestedInvites(orgId, conn);
        // With no pending requests the method returns an empty list, even when ids were supplied.
        if (requestedInvites.isEmpty()) {
            Logger.logVerbose("There are currently no pending requested SignUp invites."); //$NON-NLS-1$
            return new ArrayList<>();
        }

        // Map the pending requests by their id
        final Map<Long, SignUpInvite> pendingRequestsMap = new HashMap<>();
        // Indexing the pending requests by id turns each lookup below into a map hit, and any id
        // that is not in state 4 for this org is skipped.
        for (final SignUpInvite request : requestedInvites) {
            pendingRequestsMap.put(request.getId(), request);
        }
        final List<SignUpInvite> results = new ArrayList<>();
        Logger.logVerbose("SignUp: There were '" + signUpRequestIdsToStart.size() //$NON-NLS-1$
                + "' SignUp requests provided to be started."); //$NON-NLS-1$
        for (final Long signUpRequestId : signUpRequestIdsToStart) {
            Logger.logVerbose("SignUp: Starting the SignUp request: " + signUpRequestId); //$NON-NLS-1$
            SignUpInvite signUpRequestToBeActivated = pendingRequestsMap.get(signUpRequestId);
            if (signUpRequestToBeActivated != null) {
                // Get the OTP and write the data to the DB.
                String generatedOtp = generateUniqueOtp(distinctOtpsInDb, desiredOtpByteLength);
                signUpRequestToBeActivated = activateRequest(signUpRequestId, generatedOtp, signUpConfigId, orgId,
                        targetUserId, conn);
                Logger.logVerbose("SignUp: Started the SignUp request for: " + signUpRequestToBeActivated.getEmailAddress());
                // Adding the new OTP keeps later iterations from reusing it. The map entry stays
                // in place, so an id listed twice is activated twice, each time with a different
                // OTP.
                distinctOtpsInDb.add(generatedOtp);
            } else {
                Logger.logVerbose("SignUp: The request (" + signUpRequestId + ") doesn't exist or is not pending anymore.");
            }
            // The result holds one entry per supplied id, in input order, with null for ids that
            // were not pending; for example, ids [7, 9] with only 7 pending give [activated invite
            // 7, null].
            results.add(signUpRequestToBeActivated);
        }
        return results;
    }

    /**
     * This method returns one current or newly created OTP for the provided
     * distinct input email addresses.
     *
     * We use the cache because the emails which are provided are distinct but
     * the invites might already be in the DB. To avoid complex joins and lots
     * requests to the DB we cache the entries in a first run, use them if
     * available and create new entries below if required.
     *
     * @param distinctEmailAddressesWithMetaInfo A Set with the distinct contact entries.
     * @param desiredOtpByteLength The desired length of the OTP in Bytes.
     * @param requestId The ID of the request stored with new invites.
     * @param signUpConfigId The ID of the SignUp config.
     * @param orgId The ID of the organisation.
     * @param conn The connection to the DB.
     * @return A list of SignUpInvite objects that contain the current signup invites of the user.
     * @throws SQLException
     * @throws StatusException
     */
    public List<SignUpInvite> createInvitesForEmails(
            @NotNull Collection<ContactInfo> distinctEmailAddressesWithMetaInfo,
            int desiredOtpByteLength,
            Long requestId,
            @NotNull Long signUpConfigId,
            @NotNull Long orgId,
            Connection conn) throws SQLException, StatusException {
        // These explicit checks throw NullPointerException with a message, because the @NotNull
        // annotations alone do nothing at runtime.
        if (signUpConfigId == null) {
            throw new NullPointerException("Cannot get signup OTPs for emails. SignUpConfigId is null.");
        }
        if (orgId == null) {
            throw new NullPointerException("Cannot get signup OTPs for emails. OrgId is null.");
        }

        final Map<String, SignUpInvite> inMemDbCache = new HashMap<String, SignUpInvite>();
        final Set<String> distinctOtpsInDb = new HashSet<>();

        List<SignUpInvite> openInvites = listOpenInvites(orgId, conn);
        if (!openInvites.isEmpty()) {
            Logger.logVerbose("SignUp: Building the cache to create new SignUp invite(s)"); //$NON-NLS-1$
            for (SignUpInvite invite : openInvites) {
                distinctOtpsInDb.add(invite.getOtp());
                // The cache is keyed by the exact email string. If an email has several open
                // invites, the last one listed wins, which is the state-5 invite when both states
                // exist.
                inMemDbCache.put(invite.getEmailAddress(), invite);
            }
        }

        // Afterwards check if a SignUp invite already exists for every distinct Email address or create one.
        final List<SignUpInvite> signUpInviteList = new ArrayList<>();
        Logger.logVerbose("SignUp: There were '" + distinctEmailAddressesWithMetaInfo.size() //$NON-NLS-1$
                + "' unique emails provided to be invited."); //$NON-NLS-1$
        for (ContactInfo contact : distinctEmailAddressesWithMetaInfo) {
            String email = contact.getEmail();
            Logger.logVerbose("SignUp: Getting/Creating a SignUp invite for: " + email); //$NON-NLS-1$
            SignUpInvite ci = inMemDbCache.get(email);
            if (ci == null) {
                // Each new OTP is checked against the OTPs of open invites and against those
                // created earlier in this loop.
                String generatedOtp = generateUniqueOtp(distinctOtpsInDb, desiredOtpByteLength);
                // Set the OTP for the mail.
                contact.setOtp(generatedOtp);
                // Insert the entry.
                ci = createInvite(generatedOtp, email, contact.getTitle(), contact.getLastName(),
                        contact.getFirstName(), signUpConfigId, requestId, orgId, conn);
                Logger.logVerbose("SignUp: Created a SignUp invite for: " + email); //$NON-NLS-1$
                distinctOtpsInDb.add(generatedOtp);
                // Caching the new invite makes a repeated email in the input reuse it instead of
                // creating a second row.
                inMemDbCache.put(email, ci);
            } else {
                Logger.logVerbose("SignUp: " + email + "already had a valid invite and it will be reused.");
                // A reused invite only gets the new config id. The contact's OTP is not set in
                // this branch; the invite's OTP is in the returned list.
                updateSignUpConfig(ci.getId(), signUpConfigId, conn);
            }
            signUpInviteList.add(ci);
        }
        return signUpInviteList;
    }

    public void deleteInvite(@NotNull Long signUpInviteToDelete, @NotNull Long orgId, Connection conn)
            throws StatusException, SQLException {

        Objects.requireNonNull(orgId, "Can't delete the SignUp invite because orgid is null");
        Objects.requireNonNull(signUpInviteToDelete, "Can't delete the SignUp invite because signUpInviteId is null");
        final SignUpInvite inviteToDelete = new SignUpInvite();
        // Matching the id and the org together means an id from another org deletes nothing; the
        // deleted count is not used.
        inviteToDelete.setId(signUpInviteToDelete);
        inviteToDelete.setOrgId(orgId);
        deleteBoCount(inviteToDelete, conn);
        Logger.logVerbose("Deleted the SignUp invite with the id ID:" + signUpInviteToDelete);
    }

    public void deleteInvitesForConfig(@NotNull Long signUpConfigId, @NotNull Long orgId, Connection conn)
            throws SQLException, StatusException {
        
        Objects.requireNonNull(orgId, "Can't delete all the SignUp invites for a Config preset because orgid is null");
        Objects.requireNonNull(signUpConfigId, "Can't delete all the SignUp invites for a Config preset because configId is null");
        // Find the SignUp invites
        final SignUpInvite filter = new SignUpInvite();
        // Deletes every invite of the org whose createdBy equals the config id, whatever its
        // state.
        filter.setCreatedBy(signUpConfigId);
        filter.setOrgId(orgId);
        final long deletedEntries = deleteBoCount(filter, conn);
        Logger.logVerbose("Deleted " + deletedEntries + " SignUp invites for the SignUp config with the ID:"
                + signUpConfigId); //$NON-NLS-1$
    }

    private static String generateUniqueOtp(Set<String> distinctOtpsInDb, int desiredOtpByteLength) {
        String generatedOtp;
        // Loops until the encoded OTP is not in the set. The set is only read here, so callers
        // must add the result themselves, as both bulk methods do.
        do {
            final byte[] newOtp = RandomBytes.generate(desiredOtpByteLength);
            generatedOtp = Base64Codec.encode(newOtp);
        } while (distinctOtpsInDb.contains(generatedOtp));
        return generatedOtp;
    }

    public long deleteInvitesForOrg(@NotNull Long orgId, Connection conn) throws SQLException, StatusException {
        Objects.requireNonNull(orgId, "Can't delete all the SignUp invites for an orgid because orgid is null");
        final SignUpInvite filter = new SignUpInvite();
        // Only the org is set, so invites in every state are deleted, and the number of deleted
        // rows is returned.
        filter.setOrgId(orgId);
        return deleteBoCount(filter, conn);
    }
}
