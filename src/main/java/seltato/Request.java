/*
 * A request about a certificate holder, with a reason, a free note and a done flag. Which
 * constructor is used decides the enabled flag, which cannot be changed afterwards.
 */
package seltato;

public class Request extends TransferObject {

    private static final long serialVersionUID = 202404022001L;

    private Long id;

    private Certificate holder;

    private String reason;

    private String note;

    private boolean done;

    /**
     * The default true applies only to the holder constructor, because the id constructor
     * overwrites it.
     */
    private boolean enabled = true;

    /**
     * Holder and reason stay null here, and the request is disabled.
     */
    public Request(final Long id) {
        this.id = id;
        this.enabled = false;
    }

    /**
     * The id stays null here, and enabled keeps its default of true.
     */
    public Request(final Certificate holder, final String reason) {
        this.holder = holder;
        this.reason = reason;
    }

    public Long getId() {
        return this.id;
    }

    /**
     * @return whether the request is enabled; {@code false} for requests created from an id only
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    public String getReason() {
        return this.reason;
    }

    public String getNote() {
        return this.note;
    }

    public void setNote(final String note) {
        this.note = note;
    }

    public boolean isDone() {
        return this.done;
    }

    public void setDone(final boolean done) {
        this.done = done;
    }

    public Certificate getHolder() {
        return this.holder;
    }

}
