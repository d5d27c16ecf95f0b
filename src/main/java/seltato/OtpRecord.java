package seltato;

import java.io.Serializable;

/**
 * Remembers for a step of a portfolio whether its signers must confirm an one-time password.
 */
public class OtpRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Boxed, so it can be null; unboxing it without a null check throws a NullPointerException.
	 */
	private Boolean required;
	private Long portfolioId;
	private Long stepId;

	public Boolean getRequired() {
		return required;
	}

	public void setRequired(Boolean required) {
		this.required = required;
	}

	public Long getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

	public Long getStepId() {
		return stepId;
	}

	public void setStepId(Long stepId) {
		this.stepId = stepId;
	}
}
