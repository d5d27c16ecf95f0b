/*
 * Records one user's settings for one chat: whether it is pinned, its pinned position and a label
 * type. The row is keyed by chatId and userIdId instead of an id column. validate demands all five
 * values, so an unpinned chat still needs pinned set to false and an index.
 */
package welroren.mobile.portal.bo;

import seltato.Entity;
import seltato.LookupException;

public class ChatFlags extends Entity {

    private static final long serialVersionUID = 20250807001L;

    private Long chatId; // Part of composite PK
    private Long userId; // Part of composite PK
    private Boolean pinned;
    private Integer pinnedIndex;
    private Integer labelTypeId;

    /**
     * The user column is named userIdId while the field is userId; getKeyColumns and validate use
     * that same column name.
     */
    private static final String[] attributeNames = {
        "chatId",
        "userIdId",
        "pinned",
        "pinnedIndex",
        "labelTypeId"
    };

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        checkNotNull("chatId", getChatId());
        checkNotNull("userIdId", getUserId());
        checkNotNull("pinned", getPinned());
        checkNotNull("pinnedIndex", getPinnedIndex());
        checkNotNull("labelTypeId", getLabelTypeId());
    }

    /**
     * With no id column, the pair returned by getKeyColumns is what identifies the row.
     */
    @Override
    public boolean hasIdColumn() {
        return false;
    }

    @Override
    public String getKeyColumns() {
        return "chatId,userIdId"; // PK
    }

    public Long getChatId() {
        return chatId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /** Same as {@link #getUserId()}: the value of the attribute userIdId. */
    public Long getUserIdId() {
        return getUserId();
    }

    /** Same as {@link #setUserId(Long)}. */
    public void setUserIdId(Long userIdId) {
        setUserId(userIdId);
    }

    public Boolean getPinned() {
        return pinned;
    }

    public Integer getPinnedIndex() {
        return pinnedIndex;
    }

    public Integer getLabelTypeId() {
        return labelTypeId;
    }
}
