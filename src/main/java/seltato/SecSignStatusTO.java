package seltato;

/**
 * A contact directory as its users see it: its id and its name.
 */
public class SecSignStatusTO extends TransferObject {

    /**
     * Changing it makes instances serialized before the change unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * setId and setName write these two members too, so the last call of either pair wins.
     */
    private Long requestId;
    private String status;

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }


    /** Same as {@link #setRequestId(Long)}, so the id of a copied directory lands here. */
    public void setId(Long id) {
        this.requestId = id;
    }

    /** Same as {@link #setStatus(String)}, so the name of a copied directory lands here. */
    public void setName(String name) {
        this.status = name;
    }
}
