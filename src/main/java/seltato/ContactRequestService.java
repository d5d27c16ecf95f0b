package seltato;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Creates, reads, answers and deletes contact requests between two users.
 */
public interface ContactRequestService {

    /**
     * Accepts the contact requests identified by the given ids.
     *
     * @param contactRequestIds List of IDs of the contact requests that are to be accepted.
     * @throws ErrorCodeException if the contact requests could not be accepted.
     */
    void acceptContactRequests(@NotNull List<Long> contactRequestIds) throws ErrorCodeException;

    /**
     * Rejects the contact requests identified by the given ids.
     *
     * @throws ErrorCodeException if the contact requests could not be rejected.
     */
    void rejectContactRequests(@NotNull List<Long> contactRequestIds) throws ErrorCodeException;

    /**
     * Creates a new contact request from the requester to the given recipient.
     * If a contact request already exists between the users, then this method does nothing.
     */
    void sendContactRequest(@NotNull Long orgId, @NotNull Long requesterUserId, @NotNull Long recipientUserId) throws ErrorCodeException;

    /**
     * Returns every contact request in which the given user is requester or recipient.
     */
    @NotNull
    List<ContactRequestTO> getAllRequests(@NotNull Long userIdId) throws ErrorCodeException;

    /**
     * Returns a list of all accepted requests where the given user is either the Requester or the Recipient of the contact request
     *
     * @param userIdId User identifier to query
     */
    @NotNull
    List<ContactRequestTO> getAcceptedRequests(@NotNull Long userIdId) throws ErrorCodeException;

    /**
     * Returns a list of all pending requests where the given user is the recipient
     *
     * @param userIdId User identifier to query
     */
    @NotNull
    List<ContactRequestTO> getPendingRequestsForRecipient(@NotNull Long userIdId) throws ErrorCodeException;

    /**
     * Returns a list of all rejected requests where the given user is the recipient
     *
     * @param userIdId User identifier to query
     */
    @NotNull
    List<ContactRequestTO> getRejectedRequestsForRecipient(@NotNull Long userIdId) throws ErrorCodeException;

    /**
     * Permanently deletes a contact request between two users.
     *
     * @param userIdIdA The user identifier of one user partly involved in the contact request between them
     * @param userIdIdB The user identifier of the other user partly involved in the contact request between them
     * @throws ErrorCodeException If no contact request exists between these users, or if more than one contact request exists, or in cases of another database error.
     */
    void deleteContactRequest(@NotNull Long userIdIdA, @NotNull Long userIdIdB) throws ErrorCodeException;

    /**
     * Permanently deletes all contact requests of the user identified by userIdId, where he is the requester or the recipient.
     *
     * @param userIdId The user identifier of one user involved in the contact request between them
     * @return The number of deleted contact requests.
     */
    long deleteAllContactRequestsOfUser(@NotNull Long userIdId) throws ErrorCodeException;

    /** Same as {@link #acceptContactRequests(List)}. */
    default void approveRequests(@NotNull List<Long> contactRequestIds) throws ErrorCodeException {
        acceptContactRequests(contactRequestIds);
    }

    /** Same as {@link #rejectContactRequests(List)}. */
    default void rejectRequests(@NotNull List<Long> contactRequestIds) throws ErrorCodeException {
        rejectContactRequests(contactRequestIds);
    }

    /** Same as {@link #sendContactRequest(Long, Long, Long)}. */
    default void linkRequest(@NotNull Long orgId, @NotNull Long requesterUserId, @NotNull Long recipientUserId) throws ErrorCodeException {
        sendContactRequest(orgId, requesterUserId, recipientUserId);
    }

    /**
     * Accepts the contact requests between the two users.
     */
    default void approveRequest(@NotNull Long userIdId, @NotNull Long contactUserIdId) throws ErrorCodeException {
        List<Long> requestIds = new ArrayList<>();
        for (ContactRequestTO request : getAllRequests(userIdId)) {
            if (contactUserIdId.equals(request.getRequesterId()) || contactUserIdId.equals(request.getRecipientId())) {
                requestIds.add(request.getRequestId());
            }
        }
        acceptContactRequests(requestIds);
    }
}
