/*
 * Carries the user ID, new status and comment of a user status change to the server. The request
 * name selects the server method, and the error response the base class asks for is built from an
 * error number and a message.
 */
package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Sets the status of a user (1 active, 2 locked), with the administrator's comment.
 */
public class ChangeUserStatusRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100001L;

    private int userId;
    private int status;
    private String comment;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.changeUserStatus";
    }

    @Override
    public SecPKIResponse getErrorResponse(int status, String message) {
        // Failures come back as a UserStatusResponse; the parameter status here is the error
        // number, not the user status field.
        return new UserStatusResponse(status, message);
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
