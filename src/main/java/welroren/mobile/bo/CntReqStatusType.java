package welroren.mobile.bo;

import seltato.LookupException;
import seltato.Entity;

public class CntReqStatusType extends Entity {

    private static final long serialVersionUID = 20250715002L;

    public static final Long CNT_REQ_STATUS_1 = 1L;
    public static final Long CNT_REQ_STATUS_2 = 2L;
    public static final Long CNT_REQ_STATUS_3 = 3L;

    /** A request that waits for the answer of its recipient, as its requester sees it. */
    public static final Long REQUESTED = CNT_REQ_STATUS_1;
    /** The same waiting request, as its recipient sees it. */
    public static final Long REQUEST_RECEIVED = CNT_REQ_STATUS_1;
    /** A request its recipient accepted. */
    public static final Long ACCEPTED = CNT_REQ_STATUS_2;

    private static final String[] attributeNames = {"cntReqStatusTypeId", "description"};

    public CntReqStatusType() {
    }

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    /**
     * Returns false, so rows of this type are kept out of auditing.
     */
    @Override
    public boolean isAudited() {
        return false;
    }

    /**
     * Base validation runs first. checkLength then limits description to 255 characters.
     */
    @Override
    public void validate() throws LookupException {
        super.validate();

        final String description = getDescription();
        checkLength("description", description, 255);
    }
}
