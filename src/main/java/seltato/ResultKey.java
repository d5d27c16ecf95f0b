package seltato;

import java.util.Objects;

/**
 * Key of a result kept in a session: the module that made it and the portfolio and step it
 * belongs to. Keys with equal parts are equal.
 */
public final class ResultKey {

    /**
     * Any part may be null. Equals and hashCode treat two null parts as equal, so keys built with
     * the same nulls still match.
     */
    private final String moduleId;

    private final Long portfolioId;

    private final Long stepId;

    public ResultKey(String moduleId, Long portfolioId, Long stepId) {
        this.moduleId = moduleId;
        this.portfolioId = portfolioId;
        this.stepId = stepId;
    }

    public String getModuleId() {
        return moduleId;
    }

    public Long getPortfolioId() {
        return portfolioId;
    }

    public Long getStepId() {
        return stepId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ResultKey)) {
            return false;
        }
        ResultKey other = (ResultKey) o;
        return Objects.equals(moduleId, other.moduleId) && Objects.equals(portfolioId, other.portfolioId)
                && Objects.equals(stepId, other.stepId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(moduleId, portfolioId, stepId);
    }

    @Override
    public String toString() {
        // A missing part prints as "null", for example "m/5/null".
        return moduleId + '/' + portfolioId + '/' + stepId;
    }
}
