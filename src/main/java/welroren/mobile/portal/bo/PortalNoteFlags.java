/*
 * Records, for one note and one user, whether the note is read and whether it is marked. The
 * entity has no id column and no versioning. It is identified by the pair of note id and user that
 * getKeyAttributes names, and validate sends all four values through checkRequired.
 */
package welroren.mobile.portal.bo;

import seltato.Entity;
import seltato.LookupException;

public class PortalNoteFlags extends Entity{

    private static final long serialVersionUID = 202501060001L;
    private static final String[] attributeNames = new String[]{
            "portalNoteId",
            "userIdId",
            "IsRead",
            "IsMarked"
    };

    private Long portalNoteId;
    private Long userId;
    private Boolean isRead;
    private Boolean isMarked;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
      checkRequired("portalNoteId",this.getPortalNoteId());
      checkRequired("userIdId",this.getUserId());
      checkRequired("isRead",this.getIsRead());
      checkRequired("isMarked",this.getIsMarked());
    }


    @Override
    public boolean hasIdColumn() {
        return false;
    }

    @Override
    public boolean isVersioned() {
        return false;
    }


    @Override
    public String getKeyAttributes() {
        // Comma-separated key attributes, giving one row per note and user, so a second flag for
        // the same pair carries the same key.
        return "portalNoteId,userIdId";
    }

    public Long getPortalNoteId() {
        return portalNoteId;
    }

    public void setPortalNoteId(Long portalNoteId) {
        this.portalNoteId = portalNoteId;
    }


    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /** The user (column userIdId); same as the userId property. */
    public Long getUserIdId() {
        return userId;
    }

    /**
     * Writes the same userId field as setUserId, so the userIdId and userId accessors never
     * disagree.
     */
    public void setUserIdId(Long userIdId) {
        this.userId = userIdId;
    }


    public Boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(Boolean isRead) {
        this.isRead = isRead;
    }


    public Boolean getIsMarked() {
        return isMarked;
    }

    public void setIsMarked(Boolean isMarked) {
        this.isMarked = isMarked;
    }

}
