/*
 * Implements the contact request service by passing calls to a DAO and wrapping the returned
 * ContactRequest records in ContactRequestTO objects. Every send goes through sendRequest. It
 * rejects requests a user sends to themselves and looks up any existing request between the pair
 * through findContactRequest, returning quietly if one is found. Otherwise it stores a new request
 * with CNT_REQ_STATUS_1 and the chosen visibility, and only then notifies the recipient. Deleting
 * a single request also uses findContactRequest to turn the user pair into one request id. Each
 * DaoException is rethrown as an ErrorCodeException with the cause attached, and null arguments
 * fail at once with NullPointerException.
 */
package seltato;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.CntReqStatusType;
import welroren.mobile.bo.ContactRequest;
import welroren.user.bo.IdProfile;
import welroren.user.bo.VisibilityType;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class ContactRequestServiceImpl implements ContactRequestService {

    /**
     * Used in only one place: after a request has been stored, to send a PendingContactRequestPage
     * to the recipient.
     */
    @Injectable
    private ProfileAssigner notificationService;

    /**
     * All reads and writes of contact requests in this class go through this DAO.
     */
    @Injectable
    private ContactRequestDao2 contactRequestDao;


    /**
     * The whole id list goes to the DAO in a single call. On failure the ids are joined with
     * commas, so [3, 8] gives the message "Could not accept contact request 3,8".
     */
    @Override
    public void acceptContactRequests(@NotNull List<Long> contactRequestIds) throws ErrorCodeException {
        Objects.requireNonNull(contactRequestIds, "acceptContactRequest: contactRequestIds must not be null");
        try {
            contactRequestDao.acceptContactRequests(contactRequestIds);
        } catch (DaoException e) {
            throw new ErrorCodeException("ContactRequestService: Could not accept contact request " + CollectionUtils.join(contactRequestIds,","), e);
        }
    }


    /**
     * Mirrors acceptContactRequests but uses the DAO's reject call; the failure message joins the
     * ids the same way.
     */
    @Override
    public void rejectContactRequests(@NotNull List<Long> contactRequestIds) throws ErrorCodeException {
        Objects.requireNonNull(contactRequestIds, "rejectContactRequest: contactRequestIds must not be null");
        try {
            contactRequestDao.rejectContactRequests(contactRequestIds);
        } catch (DaoException e) {
            throw new ErrorCodeException("ContactRequestService: Could not reject contact request " + CollectionUtils.join(contactRequestIds, ","), e);
        }
    }

    /**
     * Not part of ContactRequestService. It chooses the visibility from the recipient's profile:
     * PRIVATE produces a request hidden from the requester, and any other value, including null,
     * produces a visible one. Either way the request goes through the same duplicate check and
     * notification.
     */
    public void sendContactRequestToProfile(@NotNull final Long orgId, @NotNull final Long requesterUserId, @NotNull final IdProfile recipient) throws ErrorCodeException {
        Objects.requireNonNull(orgId, "sendContactRequest: orgId must not be null");
        Objects.requireNonNull(requesterUserId, "Cannot sendContactRequest: requesterUserIdId is null");
        Objects.requireNonNull(recipient, "Cannot sendContactRequest: recipient is null");

        if (VisibilityType.PRIVATE.equals(recipient.getPrfVisibility())) {
            sendHiddenContactRequest(orgId, requesterUserId, recipient.getUserIdId());
        } else {
            sendContactRequest(orgId, requesterUserId, recipient.getUserIdId());
        }
    }

    /**
     * Stores the request as VISIBILE_TO_REQUESTER. These null checks repeat the ones in
     * sendRequest so that the messages name this public method.
     */
    @Override
    public void sendContactRequest(@NotNull final Long orgId, @NotNull final Long requesterUserId, @NotNull final Long recipientUserId) throws ErrorCodeException {
        Objects.requireNonNull(orgId, "sendContactRequest: orgId must not be null");
        Objects.requireNonNull(requesterUserId, "Cannot sendContactRequest: requesterUserIdId is null");
        Objects.requireNonNull(recipientUserId, "Cannot sendContactRequest: recipientUserIdId is null");

        sendRequest(orgId, requesterUserId, recipientUserId, ContactRequestVisibility.VISIBILE_TO_REQUESTER);
    } // sendContactRequest


    /**
     * Follows the same path as sendContactRequest but stores HIDDEN_FROM_REQUESTER; the duplicate
     * check and the notification still happen.
     */
    public void sendHiddenContactRequest(@NotNull final Long orgId, @NotNull final Long requesterUserId, @NotNull final Long recipientUserId) throws ErrorCodeException {
        Objects.requireNonNull(orgId, "sendHiddenContactRequest: orgId must not be null");
        Objects.requireNonNull(requesterUserId, "Cannot sendHiddenContactRequest: requesterUserIdId is null");
        Objects.requireNonNull(recipientUserId, "Cannot sendHiddenContactRequest: recipientUserIdId is null");

        sendRequest(orgId, requesterUserId, recipientUserId, ContactRequestVisibility.HIDDEN_FROM_REQUESTER);
    } // sendHiddenContactRequest


    /**
     * Not part of ContactRequestService. A null DAO result is turned into an empty list, so
     * callers never receive null. On failure the message includes the whole id set.
     */
    @NotNull
    public List<ContactRequestTO> getContactRequestsByIds(@NotNull Set<Long> contactRequestIds) throws ErrorCodeException {
        Objects.requireNonNull(contactRequestIds, "get: contactRequestIds must not be null");

        List<ContactRequest> userPage;
        try {
            userPage = contactRequestDao.getContactRequests(contactRequestIds);
        } catch (DaoException e) {
            throw new ErrorCodeException("Error while trying to get contact request with id " + contactRequestIds, e);
        }

        return userPage == null ? Collections.emptyList() : TransferObject.mapList(userPage, ContactRequestTO::new);
    }

    /**
     * The steps run in a fixed order: self-request check, duplicate lookup, insert, notification.
     * A notification therefore follows only a successful insert and is never sent for a pair that
     * already has a request. If the lookup finds more than one stored request, its
     * ErrorCodeException stops the send before anything is written.
     */
    private final void sendRequest(@NotNull final Long orgId, @NotNull final Long requesterUserId, @NotNull final Long recipientUserId, @NotNull ContactRequestVisibility visibility) throws ErrorCodeException {
        Objects.requireNonNull(orgId, "send: orgId must not be null");
        Objects.requireNonNull(requesterUserId, "Cannot send contact request: requesterUserIdId is null");
        Objects.requireNonNull(recipientUserId, "Cannot send contact request: recipientUserIdId is null");
        Objects.requireNonNull(visibility, "Cannot send contact request: visibility is null");

        // This is thrown as an unchecked IllegalArgumentException rather than ErrorCodeException,
        // so callers that catch only the checked exception will not see it. For example, a request
        // from user 4 to user 4 ends here.
        if (requesterUserId.equals(recipientUserId)){
            throw new IllegalArgumentException("ContactRequestService Cannot create new contact request: userIdId " + recipientUserId + " cannot be both requester and recipient");
        }
        // check if request is existing
        if (findContactRequest(requesterUserId, recipientUserId) != null) {
            // A repeated request for the same pair does nothing; only a verbose log records it,
            // and no notification is sent.
            Logger.logVerbose("ContactRequestService: Not sending a contact request from " + requesterUserId + " to " + recipientUserId + " because a request was already sent earlier.");
            return;
        }

        Logger.logVerbose("Sending contact request from userIdId " + requesterUserId + " to userIdId " + recipientUserId);

        try {
            // save in database
            contactRequestDao.createContactRequest(orgId, requesterUserId, recipientUserId, CntReqStatusType.CNT_REQ_STATUS_1, visibility);
        } catch (DaoException e) {
            throw new ErrorCodeException("Error while sending contact request from userIdId " + requesterUserId + " to userIdId " + recipientUserId, e);
        }

        // Send notification message
        Logger.logFine("Sending notification to user " + recipientUserId + " about received contact request");
        // Reached only when the insert did not throw. Any exception from sendNotification is not
        // caught here and leaves this method after the request was already created.
        notificationService.sendNotification(new PendingContactRequestPage(recipientUserId, orgId));
    }

    /**
     * Returns the contact request between the two users, or null if there is none.
     *
     * @throws ErrorCodeException If more than one request exists between the users or the query fails
     */
    @Nullable
    public ContactRequestTO findContactRequest(@NotNull final Long userIdIdA, @NotNull final Long userIdIdB) throws ErrorCodeException {
        Objects.requireNonNull(userIdIdA, "Cannot findRequest: userIdIdA is null");
        Objects.requireNonNull(userIdIdB, "Cannot findRequest: userIdIdB is null");

        Logger.logVerbose("ContactRequestService: Searching if a contact request exists between " + userIdIdA + " and " + userIdIdB);

        List<ContactRequest> existing;
        try {
            existing = contactRequestDao.findRequestsBetweenUsers(userIdIdA, userIdIdB);
        } catch (DaoException e) {
            throw new ErrorCodeException("Error while finding contact requests between userIdId " + userIdIdA + " and userIdId " + userIdIdB, e);
        }

        // The result depends on its size: 0 returns null, 1 is wrapped in a ContactRequestTO, and
        // 2 or more throws. For example, two stored rows for users 4 and 9 make both sendRequest
        // and deleteContactRequest fail for that pair.
        if (existing.isEmpty()) {
            Logger.logVerbose("ContactRequestService: Found no contact request between " + userIdIdA + " and " + userIdIdB);
            return null;
        } else if (existing.size() > 1) {
            throw new ErrorCodeException("Found " + existing.size() + " ContactRequests from userIdId " + userIdIdA + " to " + userIdIdB + " in the database. Expected at most one");
        } else {
            Logger.logVerbose("ContactRequestService: Found contact request between " + userIdIdA + " and " + userIdIdB + ": " + existing.get(0));
            return new ContactRequestTO(existing.get(0));
        }
    }


    /**
     * The interface's approveRequest calls this method, then filters the result by requester or
     * recipient to collect the ids to accept. TransferObject.mapList wraps each record in a
     * ContactRequestTO.
     */
    @Override
    @NotNull
    public List<ContactRequestTO> getAllRequests(@NotNull Long userIdId) throws ErrorCodeException {
        Objects.requireNonNull(userIdId, "getAllRequests: userIdId must not be null");
        Logger.logVerbose("ContactRequestService: Getting all contact requests userIdId " + userIdId + " is part of");
        try {
            return TransferObject.mapList(contactRequestDao.getAllRequests(userIdId), ContactRequestTO::new);
        } catch (DaoException e) {
            throw new ErrorCodeException("ContactRequestService: Error while getting all contact requests of userIdId " + userIdId, e);
        }
    } // getAllRequests


    /**
     * Wraps each accepted record in a ContactRequestTO through a stream and returns a new list
     * built by Collectors.toList.
     */
    @Override
    @NotNull
    public List<ContactRequestTO> getAcceptedRequests(@NotNull final Long userIdId) throws ErrorCodeException {
        Objects.requireNonNull(userIdId, "Cannot getAllAcceptedRequests: userIdId is null");
        Logger.logVerbose("ContactRequestService: Getting all accepted contact requests where userIdId " + userIdId + " is a part of");
        try {
            return contactRequestDao.getAllAcceptedRequests(userIdId).stream()
                    .map(req -> new ContactRequestTO(req))
                    .collect(Collectors.toList());
        } catch (DaoException e) {
            throw new ErrorCodeException("Error while querying getAllAccepted", e);
        }
    }

    /**
     * Same stream conversion as getAcceptedRequests, applied to pending requests where the user is
     * the recipient.
     */
    @Override
    @NotNull
    public List<ContactRequestTO> getPendingRequestsForRecipient(@NotNull Long userIdId) throws ErrorCodeException {
        Objects.requireNonNull(userIdId, "getAllPendingRequestsForRecipient: userIdId must not be null");
        Logger.logVerbose("ContactRequestService: Getting all pending contact requests where userIdId " + userIdId + " is recipient");
        try {
            return contactRequestDao.getAllPendingRequestsForRecipient(userIdId).stream()
                    .map(req -> new ContactRequestTO(req))
                    .collect(Collectors.toList());
        } catch (DaoException e) {
            throw new ErrorCodeException("Error while querying getAllPendingRequests", e);
        }
    }


    /**
     * Same stream conversion, applied to rejected requests where the user is the recipient.
     */
    @Override
    @NotNull
    public List<ContactRequestTO> getRejectedRequestsForRecipient(@NotNull Long userIdId) throws ErrorCodeException {
        Objects.requireNonNull(userIdId, "getAllRejectedRequestsForRecipient: userIdId must not be null");
        Logger.logVerbose("ContactRequestService: Getting all rejected contact requests where userIdId " + userIdId + " is recipient");
        try {
            return contactRequestDao.getAllRejectedRequestsForRecipient(userIdId).stream()
                    .map(req -> new ContactRequestTO(req))
                    .collect(Collectors.toList());
        } catch (DaoException e) {
            throw new ErrorCodeException("Error while querying getAllPendingRequests", e);
        }
    }


    /**
     * Turns the user pair into a single request id through findContactRequest before deleting. No
     * request gives an ErrorCodeException here, and duplicates fail inside the lookup, so nothing
     * is deleted in either case.
     */
    @Override
    public void deleteContactRequest(@NotNull Long userIdIdA, @NotNull Long userIdIdB) throws ErrorCodeException {
        Objects.requireNonNull(userIdIdA, "deleteContactRequest: userIdIdA must not be null");
        Objects.requireNonNull(userIdIdB, "deleteContactRequest: userIdIdB must not be null");

        ContactRequestTO contactRequest = findContactRequest(userIdIdA, userIdIdB);

        if (contactRequest == null) {
            throw new ErrorCodeException("ContactRequestService: Cannot delete contact request: No request found between userIdId " + userIdIdA + " and " + userIdIdB);
        }

        Logger.logVerbose("ContactRequestService: Deleting contact request " + contactRequest.getRequestId());
        try {
            contactRequestDao.deleteContactRequest(contactRequest.getRequestId());
        } catch (DaoException e) {
            throw new ErrorCodeException("ContactRequestService: Cannot delete contact request " + contactRequest.getRequestId(), e);
        }
    }

    /**
     * Returns the count reported by the DAO unchanged; a DAO failure becomes an ErrorCodeException
     * that names the user id.
     */
    @Override
    public long deleteAllContactRequestsOfUser(@NotNull Long userIdId) throws ErrorCodeException {
        Objects.requireNonNull(userIdId, "deleteAllContactRequestsOfUserIdId: userIdId must not be null");
        Logger.logVerbose("ContactRequestService: Deleting all contact requests where userIdId " + userIdId + " is either requester or recipient");
        try {
            return contactRequestDao.deleteAllContactRequestsOfUser(userIdId);
        } catch (DaoException e) {
            throw new ErrorCodeException("ContactRequestService: Cannot delete all contact requests of userIdId " + userIdId, e);
        }
    }


}
