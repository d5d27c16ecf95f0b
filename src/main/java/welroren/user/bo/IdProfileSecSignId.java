package welroren.user.bo;

import seltato.Entity;

/**
 * A row of the view joining an ID profile and the SecSign ID of its user id.
 */
public class IdProfileSecSignId extends Entity {

    private static final long serialVersionUID = 20250101001L;

    private Long userIdId;
    private Long secSignIdId;

    /**
     * The order of these names is the attribute order defAttributes reports. No validate is
     * overridden here, so neither id is checked.
     */
    private static final String[] attributeNames = {"userIdId", "secSignIdId"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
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
