/*
 * Per-user state of one message: read, marked and a label type. It is stored without an id column
 * and keyed by messageId plus the user column userIdId. validate requires all five values, so read
 * and marked must be explicitly true or false rather than null.
 */
package welroren.mobile.portal.bo;

import seltato.Entity;
import seltato.LookupException;

public class MessageFlags extends Entity {

    private static final long serialVersionUID = 20250807001L;

    private Long messageId; // Part of composite PK
    private Long userId;    // Part of composite PK
    private Boolean isRead;
    private Boolean isMarked;
    private Integer labelTypeId;

    /**
     * userIdId is the column name for the userId field, and validate reports errors under that
     * same name.
     */
    private static final String[] attributeNames = {
        "messageId",
        "userIdId",
        "IsRead",
        "IsMarked",
        "labelTypeId"
    };

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        checkNotNull("messageId", getMessageId());
        checkNotNull("userIdId", getUserId());
        checkNotNull("isRead", getIsRead());
        checkNotNull("isMarked", getIsMarked());
        checkNotNull("labelTypeId", getLabelTypeId());
    }

    /**
     * Returning false leaves the composite key from getKeyColumns as the only identifier.
     */
    @Override
    public boolean hasIdColumn() {
        return false;
    }

    @Override
    public String getKeyColumns() {
        return "messageId,userIdId"; // Composite PK
    }

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public Long getUserId() {
        return userId;
    }


    public Boolean getIsRead() {
        return isRead;
    }
    
    public Boolean getIsMarked() {
        return isMarked;
    }

    public Integer getLabelTypeId() {
        return labelTypeId;
    }
}
