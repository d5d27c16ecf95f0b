/*
 * Carries one contact request between two users as a serializable transfer object. The empty
 * constructor and the setters build it field by field, while the other constructor copies the id,
 * requester, requester organisation, recipient, status and hide flag from a ContactRequest
 * business object. toString puts the id, the two user ids and the status on one line.
 */
package seltato;

import welroren.mobile.bo.ContactRequest;

/**
 * A contact request between two users: who asked whom, in which organisation, and its status
 * (see CntReqStatusType).
 */
public class ContactRequestTO extends TransferObject {

    private static final long serialVersionUID = 20250724002L;

    private Long requestId;
    private Long requesterId;
    private Long requesterOrgId;
    private Long recipientId;
    private Long status;
    private Boolean hideFromRequester;

    public ContactRequestTO() {
    }

    /**
     * Calls each getter of the request once; a null request throws a NullPointerException at the
     * first call.
     */
    public ContactRequestTO(ContactRequest request) {
        this.requestId = request.getId();
        this.requesterId = request.getRequesterUserIdId();
        this.requesterOrgId = request.getRequesterOrgId();
        this.recipientId = request.getRecipientUserIdId();
        // Keeps the status as the raw Long the business object holds, with no mapping here.
        this.status = request.getContactReqStatus();
        this.hideFromRequester = request.getHideFromRequester();
    }

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public Long getRequesterId() {
        return requesterId;
    }

    public void setRequesterId(Long requesterId) {
        this.requesterId = requesterId;
    }

    public Long getRequesterOrgId() {
        return requesterOrgId;
    }

    public void setRequesterOrgId(Long requesterOrgId) {
        this.requesterOrgId = requesterOrgId;
    }

    public Long getRecipientId() {
        return recipientId;
    }

    public void setRecipientId(Long recipientId) {
        this.recipientId = recipientId;
    }

    public Long getStatus() {
        return status;
    }

    public void setStatus(Long status) {
        this.status = status;
    }

    public Boolean getHideFromRequester() {
        return hideFromRequester;
    }

    public void setHideFromRequester(Boolean hideFromRequester) {
        this.hideFromRequester = hideFromRequester;
    }

    @Override
    public String toString() {
        // For request 7 from user 3 to user 9 with status 1 this gives "ContactRequest[7: 3 -> 9,
        // status 1]"; any unset field prints as "null".
        return "ContactRequest[" + requestId + ": " + requesterId + " -> " + recipientId + ", status " + status + "]";
    }
}
