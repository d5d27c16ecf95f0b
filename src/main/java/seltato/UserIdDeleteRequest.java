package seltato;

import java.io.Serializable;

/**
 * The request to delete a user (UserID) by its database id.
 */
public class UserIdDeleteRequest implements Serializable {

    private static final long serialVersionUID = 4470212867014451593L;

    /**
     * Both accessor pairs read and write this one field, so the last setter called wins.
     */
    private Integer userIdId;

    public Integer getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Integer userIdId) {
        this.userIdId = userIdId;
    }

    /**
     * The id of the user to delete; the same as {@link #getUserIdId()}.
     */
    public Integer getUserId() {
        // An alias backed by the same field as getUserIdId.
        return userIdId;
    }

    public void setUserId(Integer userId) {
        this.userIdId = userId;
    }
}
