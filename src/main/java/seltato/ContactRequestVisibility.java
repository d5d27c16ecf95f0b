package seltato;

/**
 *  Visibility for the contact requests
 *
 */
public enum ContactRequestVisibility {
    VISIBILE_TO_REQUESTER,
    /**
     * Chosen for recipients whose profile visibility is PRIVATE.
     */
    HIDDEN_FROM_REQUESTER
}
