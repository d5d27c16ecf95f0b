package seltato;

/**
 * The person a signer asks to delegate a workflow step to, as the approval of the request stores
 * it: the phone number is given as country (getStreet) and number (getPhone).
 */
public interface DelegateRequest {

    String getEmailAddress();

    String getFirstName();

    String getLastName();

    String getOrganizationName();

    /** The country of the phone number, as calling code or region code. */
    String getStreet();

    /**
     * The phone number after the country that getStreet gives.
     */
    String getPhone();

    /** The scenario name of the delegation, see WorkflowApprovDataDao.DelegationScenario. */
    String getDelegationType();
}
