package seltato;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Cache key of the signers of one portfolio step: the portfolio id and the step id together.
 */
public final class StepSignerCacheKey implements Serializable {

	private static final long serialVersionUID = 20250801001L;

	private final Long portfolioId;
	private final Long workflPfStepId;

	private StepSignerCacheKey(Long portfolioId, Long workflPfStepId) {
		this.portfolioId = portfolioId;
		this.workflPfStepId = workflPfStepId;
	}

	@NotNull
	public static StepSignerCacheKey of(@NotNull Long portfolioId, @NotNull Long workflPfStepId) {
		return new StepSignerCacheKey(portfolioId, workflPfStepId);
	}

	public Long getPortfolioId() {
		return portfolioId;
	}

	public Long getWorkflPfStepId() {
		return workflPfStepId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof StepSignerCacheKey)) {
			return false;
		}
		StepSignerCacheKey other = (StepSignerCacheKey) o;
		return Objects.equals(portfolioId, other.portfolioId) && Objects.equals(workflPfStepId, other.workflPfStepId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(portfolioId, workflPfStepId);
	}

	@Override
	public String toString() {
		return portfolioId + Cache.KEY_SEPARATOR + workflPfStepId;
	}
}
