/*
 * Base holder for one WorkflPortfolio, set and read through plain accessors; StepHolder and its
 * subclasses inherit it.
 */
package seltato;

import welroren.workflow.bo.WorkflPortfolio;

public class PortfolioHolder {

    private WorkflPortfolio portfolio;

    public WorkflPortfolio getPortfolio() { return portfolio;
    }

    public void setPortfolio(WorkflPortfolio portfolio) {
        this.portfolio = portfolio;
    }

}
