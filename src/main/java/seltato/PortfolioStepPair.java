package seltato;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * A portfolio together with the step an event happened in, and the event itself when there is one.
 * Lists of these are handed to the notifications and callbacks that follow a step change.
 */
public class PortfolioStepPair {

    /**
     * No field is checked for null; the event in particular is null for pairs made by listFor.
     */
    private final WorkflPortfolio portfolio;
    private final WorkflPfStep step;
    private final PortfolioEvent2 event;

    public PortfolioStepPair(WorkflPortfolio portfolio, WorkflPfStep step, PortfolioEvent2 event) {
        this.portfolio = portfolio;
        this.step = step;
        this.event = event;
    }

    public static PortfolioStepPair create(WorkflPortfolio portfolio, WorkflPfStep step, PortfolioEvent2 event) {
        return new PortfolioStepPair(portfolio, step, event);
    }

    /** A list holding only the pair of the portfolio and step, without an event. */
    public static List<PortfolioStepPair> listFor(WorkflPortfolio portfolio, WorkflPfStep step) {
        // A modifiable list, so callers can add more pairs; singletonList alone would reject add.
        return new ArrayList<>(Collections.singletonList(new PortfolioStepPair(portfolio, step, null)));
    }

    /** A list holding only the pair of the portfolio and step, with the event. */
    public static List<PortfolioStepPair> listWithEvent(WorkflPortfolio portfolio, WorkflPfStep step, PortfolioEvent2 event) {
        return new ArrayList<>(Collections.singletonList(new PortfolioStepPair(portfolio, step, event)));
    }

    public WorkflPortfolio getPortfolio() {
        return portfolio;
    }

    public WorkflPfStep getStep() {
        return step;
    }

    public PortfolioEvent2 getEvent() {
        return event;
    }

    public boolean hasEvent() {
        return event != null;
    }

    @Override
    public String toString() {
        // Prints ids only and copes with a null portfolio or step.
        return "PortfolioStepPair[portfolio=" + (portfolio == null ? null : portfolio.getId())
            + ", step=" + (step == null ? null : step.getId()) + ", event=" + event + "]";
    }
}
