package seltato;

import java.util.LinkedHashMap;
import java.util.Map;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * A portfolio and the step that is being completed, with the data of the request (or the result
 * gathered so far) that the completion hands on to the events it raises.
 */
public class PortfolioStepPair2 {

    private final WorkflPortfolio portfolio;
    private final WorkflPfStep step;
    private final Map<String, Object> data;

    public PortfolioStepPair2(WorkflPortfolio portfolio, WorkflPfStep step, Map<String, Object> data) {
        this.portfolio = portfolio;
        this.step = step;
        // A null map becomes an empty LinkedHashMap, so getData and put never meet null. A given
        // map is kept as is, so put writes into the caller's map and fails on a map that cannot be
        // changed.
        this.data = data == null ? new LinkedHashMap<>() : data;
    }

    public static PortfolioStepPair2 create(WorkflPortfolio portfolio, WorkflPfStep step, Map<String, Object> data) {
        return new PortfolioStepPair2(portfolio, step, data);
    }

    /** Same as {@link #create(WorkflPortfolio, WorkflPfStep, Map)}. */
    public static PortfolioStepPair2 createPair(WorkflPortfolio portfolio, WorkflPfStep step, Map<String, Object> data) {
        // Same as create.
        return new PortfolioStepPair2(portfolio, step, data);
    }

    public WorkflPortfolio getPortfolio() {
        return portfolio;
    }

    public WorkflPfStep getStep() {
        return step;
    }

    /** The request data or result map; never null. */
    public Map<String, Object> getData() {
        return data;
    }

    /** Puts a value into the data of the pair, for the events that the completion raises. */
    public PortfolioStepPair2 put(String key, Object value) {
        // Returns this so that several puts can be chained.
        data.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        // The data map is left out.
        return "PortfolioStepPair2[portfolio=" + (portfolio == null ? null : portfolio.getId())
            + ", step=" + (step == null ? null : step.getId()) + "]";
    }
}
