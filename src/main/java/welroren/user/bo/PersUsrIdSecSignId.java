/*
 * Holds one joined row as three Long ids, personId, userIdId and secSignIdId, each read and set
 * through plain accessors with no checks of its own.
 */
package welroren.user.bo;

import seltato.Entity;

/**
 * A row of the view joining a person, its user id and its SecSign ID.
 */
public class PersUsrIdSecSignId extends Entity {

    private static final long serialVersionUID = 20250101001L;

    private Long personId;
    private Long userIdId;
    private Long secSignIdId;

    /**
     * The same static array is handed to every caller of defAttributes, and the class has no
     * validate override, so none of the three ids is checked as required here.
     */
    private static final String[] attributeNames = {"personId", "userIdId", "secSignIdId"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    public Long getSecSignIdId() {
        return secSignIdId;
    }

    public void setSecSignIdId(Long secSignIdId) {
        this.secSignIdId = secSignIdId;
    }
}
