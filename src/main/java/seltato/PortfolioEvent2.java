package seltato;

import java.io.Serializable;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * Something that happened to a workflow portfolio: the event (or status) code, the portfolio, and
 * an optional note such as the reason a signer gave. History entries, status changes and mails are
 * written from it.
 */
public class PortfolioEvent2 implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int eventType;

    private final WorkflPortfolio portfolio;

    private final String note;

    private final boolean userAction;

    /**
     * The only field that can change after construction.
     */
    private String reasonSignerName;

    /**
     * All public factories and the public constructor pass userAction true, except forStatus.
     */
    protected PortfolioEvent2(WorkflPortfolio portfolio, int eventType, String note, boolean userAction) {
        this.portfolio = portfolio;
        this.eventType = eventType;
        this.note = note;
        this.userAction = userAction;
    }

    /**
     * Same as {@link #create(WorkflPortfolio, int, String)}.
     */
    public PortfolioEvent2(WorkflPortfolio portfolio, int eventType, String note) {
        this(portfolio, eventType, note, true);
    }

    /**
     * An event that a user's action caused on the portfolio.
     */
    public static PortfolioEvent2 create(WorkflPortfolio portfolio, int eventType) {
        return new PortfolioEvent2(portfolio, eventType, null, true);
    }

    /**
     * An event that a user's action caused on the portfolio, with a note (for example the reason
     * of a refusal).
     */
    public static PortfolioEvent2 create(WorkflPortfolio portfolio, int eventType, String note) {
        return new PortfolioEvent2(portfolio, eventType, note, true);
    }

    /**
     * The portfolio reached a status by the workflow itself, not by a user's action.
     */
    public static PortfolioEvent2 forStatus(WorkflPortfolio portfolio, int status) {
        // The status is kept as the event code, so getEventType, getStatusCode and getStatus all
        // give the same number.
        return new PortfolioEvent2(portfolio, status, null, false);
    }

    /**
     * An event of the given code, not bound to a portfolio object.
     */
    public static PortfolioEvent2 ofType(int eventType) {
        // getPortfolio returns null for such events, and toString leaves out the portfolio part.
        return new PortfolioEvent2(null, eventType, null, true);
    }

    public static PortfolioEvent2 ofCode(int eventType) {
        return ofType(eventType);
    }

    public static PortfolioEvent2 forCode(int eventType) {
        return ofType(eventType);
    }

    public static PortfolioEvent2 fromCode(int eventType) {
        return ofType(eventType);
    }

    public int getEventType() {
        return eventType;
    }

    /** The event code, which is also the status the portfolio takes. */
    public int getStatusCode() {
        return eventType;
    }

    public int getStatus() {
        return eventType;
    }

    public WorkflPortfolio getPortfolio() {
        return portfolio;
    }

    public String getEventNote() {
        return note;
    }

    public String getMessage() {
        return note;
    }

    public String getReason() {
        return note;
    }

    public boolean hasReason() {
        // A note of only whitespace counts as no reason, though getReason still returns it.
        return note != null && !note.trim().isEmpty();
    }

    /** The name of the signer who gave the reason, if known. */
    public String getReasonSignerName() {
        return reasonSignerName;
    }

    public void setReasonSignerName(String reasonSignerName) {
        this.reasonSignerName = reasonSignerName;
    }

    /** True when a user's action caused the event, false when the workflow did. */
    public boolean isUserAction() {
        return userAction;
    }

    @Override
    public String toString() {
        return "PortfolioEvent " + eventType + (portfolio == null ? "" : " of portfolio " + portfolio.getId())
                + (note == null ? "" : ": " + note);
    }
}
