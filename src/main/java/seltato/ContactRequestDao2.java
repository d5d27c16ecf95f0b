package seltato;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.CntReqStatusType;
import welroren.mobile.bo.ContactRequest;

/**
 * Interface for a dao to access the contact_request table
 */
public interface ContactRequestDao2 extends EntityDao<ContactRequest>
{

    /**
     * Sets CNT_REQ_STATUS_2 on all listed requests in one statement. An empty list writes nothing,
     * and more than 1000 ids throws before any SQL is built.
     */
    default void acceptContactRequests(@NotNull List<Long> contactRequestIds) throws DaoException {
        Objects.requireNonNull(contactRequestIds, "acceptContactRequests: contactRequestIds must not be null");
        // An empty list returns at once, with no filter built and no statement run.
        if(contactRequestIds.isEmpty()){
            return;
        }
        // There is a hard cap of 1000 ids per call. Callers must split larger lists, for example
        // 2500 ids as 1000, 1000 and 500.
        if (contactRequestIds.size() > 1000) {
            throw new DaoException("Can not accept more than 1000 contact requests in one statement");
        }
        final ContactRequest filter = new ContactRequest();

        try {
            filter.whereIn("contactRequestId", 12, contactRequestIds);
        }
        catch (BoException e) {
            throw new DaoException("Exception while building SQL for accepting multiple contact requests", e);
        }

        // The update object carries only the new status.
        final ContactRequest update = new ContactRequest();
        update.setContactReqStatus(CntReqStatusType.CNT_REQ_STATUS_2);

        this.countBetween(filter, update);
    }


    /**
     * Mirrors acceptContactRequests with CNT_REQ_STATUS_3, the status
     * getAllRejectedRequestsForRecipient reads. The same empty-list and 1000-id rules apply.
     */
    default void rejectContactRequests(@NotNull List<Long> contactRequestIds) throws DaoException {
        Objects.requireNonNull(contactRequestIds, "rejectContactRequests: contactRequestId must not be null");
        if(contactRequestIds.isEmpty()){
            return;
        }
        // With 1001 ids this throws and nothing is written.
        if (contactRequestIds.size() > 1000) {
            throw new DaoException("Can not reject more than 1000 contact requests in one statement");
        }
        final ContactRequest filter = new ContactRequest();

        try {
            filter.whereIn("contactRequestId", 12, contactRequestIds);
        }
        catch (BoException e) {
            throw new DaoException("Exception while building SQL for accepting multiple contact requests", e);
        }

        final ContactRequest update = new ContactRequest();
        update.setContactReqStatus(CntReqStatusType.CNT_REQ_STATUS_3);

        this.countBetween(filter, update);
    }


    /**
     * Requester and recipient are both stored under the same orgId, so a request created here
     * never spans two orgs.
     */
    default void createContactRequest(
        @NotNull Long orgId,
        @NotNull Long requesterUserId,
        @NotNull Long recipientUserId,
        Long cntReqStatus,
        @NotNull ContactRequestVisibility visibility
    )
        throws DaoException
    {
        Objects.requireNonNull(orgId, "createObject: orgId must not be null");
        Objects.requireNonNull(requesterUserId, "Cannot create ContactRequest: requesterUserIdId is null");
        Objects.requireNonNull(recipientUserId, "Cannot create ContactRequest: recipientUserIdId is null");
        // cntReqStatus has no @NotNull, yet null is rejected here as well.
        Objects.requireNonNull(cntReqStatus, "Cannot create ContactRequest: cntReqStatusType is null");
        Objects.requireNonNull(visibility, "Cannot create ContactRequest: requesterUserIdId is null");
        final ContactRequest newContactRequest = new ContactRequest();
        newContactRequest.setRequesterOrgId(orgId);
        newContactRequest.setRequesterUserIdId(requesterUserId);
        newContactRequest.setRecipientOrgId(orgId);
        newContactRequest.setRecipientUserIdId(recipientUserId);
        newContactRequest.setContactReqStatus(cntReqStatus);
        // Only HIDDEN_FROM_REQUESTER sets the hide flag; every other visibility stores false.
        newContactRequest.setHideFromRequester(visibility == ContactRequestVisibility.HIDDEN_FROM_REQUESTER);
        save(newContactRequest);
    }


    default void deleteContactRequest(@NotNull Long contactRequestId) throws DaoException {
        Objects.requireNonNull(contactRequestId, "deleteObject: contactRequestId must not be null");
        // The filter sets only the id, so no other field narrows what delete matches.
        final ContactRequest filter = new ContactRequest();
        filter.setId(contactRequestId);
        delete(filter);
    }


    long deleteAllContactRequestsOfUser(@NotNull Long userId) throws DaoException;


    /**
     * The contact requests of the given ids; ids without a request are left out.
     */
    @NotNull
    default List<ContactRequest> getContactRequests(@NotNull java.util.Set<Long> contactRequestIds) throws DaoException {
        Objects.requireNonNull(contactRequestIds, "getContactRequests: contactRequestIds must not be null");
        return findByIds(contactRequestIds);
    }


    @NotNull
    List<ContactRequest> findRequestsBetweenUsers(@NotNull Long userIdA, @NotNull Long userIdB) throws DaoException;


    /**
     * ErrorCodeException is raised when the requester-or-recipient pattern cannot be built.
     */
    @NotNull
    List<ContactRequest> getAllRequests(@NotNull Long userId) throws ErrorCodeException, DaoException;

    /**
     * Fetches all requests with an accepted status where the user with the given id is the recipient or the requester.
     *
     * @param userId
     *            id of the user whose accepted requests shall be read
     * @return List with the accepted requests.
     * @throws DaoException
     *             DaoException if an error occurred while retrieving the requests.
     */
    @NotNull
    List<ContactRequest> getAllAcceptedRequests(@NotNull Long userId) throws DaoException;


    /**
     * Fetches all requests with a pending status where the user with the given id is the recipient.
     *
     * @param userId
     *           id of the user whose pending requests shall be read
     * @return List with the pending requests.
     * @throws DaoException
     *           DaoException if an error occurred while retrieving the requests.
     */
    @NotNull
    default List<ContactRequest> getAllPendingRequestsForRecipient(@NotNull Long userId) throws DaoException {
        Objects.requireNonNull(userId, "getAllPendingRequestsForRecipient: userIdId must not be null");
        final ContactRequest filter = new ContactRequest();
        // CNT_REQ_STATUS_1 is the pending status. Requests the user sent are excluded.
        filter.setContactReqStatus(CntReqStatusType.CNT_REQ_STATUS_1);
        filter.setRecipientUserIdId(userId);
        return findMatching(filter);
    }

    /**
     * Fetches all requests with a rejected status where the user with the given id is the recipient.
     *
     * @param userId
     *            id of the user whose rejected records shall be read
     *
     * @return List with the rejected requests.
     * 
     * @throws DaoException
     *             DaoException if an error occurred while retrieving the requests.
     */
    @NotNull
    default List<ContactRequest> getAllRejectedRequestsForRecipient(@NotNull Long userId) throws DaoException {
        Objects.requireNonNull(userId, "getAllRejectedRequestsForRecipient: userIdId must not be null");
        final ContactRequest filter = new ContactRequest();
        filter.setContactReqStatus(CntReqStatusType.CNT_REQ_STATUS_3);
        filter.setRecipientUserIdId(userId);
        return findMatching(filter);
    }
}
