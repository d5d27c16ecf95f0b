/*
 * Links a portfolio to an annotation options row by their two ids. Rows are neither audited nor
 * versioned, and validate requires both ids to be present and at least 1000.
 */
package welroren.workflow.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

/*
 * Assign Portfolios an annotation configuration
 */
@SuppressWarnings("serial")
public class WfPfAnOptPortf extends Entity {

	private static final long serialVersionUID = 20240620001L;

	private static final String[]  attributeNames = { "wfpfannotoptionsID", "portfolioID" };

	private Long wfPfAnnotOptionsId;
	private Long portfolioId;
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}


	/**
	 * A null id and an id below 1000 give the same MISSING error, so an id of 999 reads as
	 * missing. The portfolio id is checked before the options id.
	 */
	@Override
	public void validate() throws LookupException {
		if ( getPortfolioId() == null )
			throw new LookupException(this, "portfolioID", BoErrorType.MISSING);
		if ( getPortfolioId() < 1000 )
			throw new LookupException(this, "portfolioID", BoErrorType.MISSING);
		if ( getWfPfAnnotOptionsId() == null )
			throw new LookupException(this, "wfpfannotoptionsID", BoErrorType.MISSING);
		if ( getWfPfAnnotOptionsId() < 1000 )
			throw new LookupException(this, "wfpfannotoptionsID", BoErrorType.MISSING);
	}
	
	@Override
	public boolean isAuditable () {
		return false;
	}
	
	/**
	 * The key is the pair of ids together, not either id alone.
	 */
	@Override
	public String getKeyAttributes() {
		return "wfpfannotoptionsid,portfolioid";
	}

	@Override
	public boolean isVersioned() {
		return false;
	}
	
	public Long getPortfolioId() {
		return portfolioId;
	}
	public void setPortfolioId( Long portfolioId ) {
		this.portfolioId = portfolioId;
	}
	
	public Long getWfPfAnnotOptionsId() {
		return wfPfAnnotOptionsId;
	}
	public void setWfPfAnnotOptionsId( Long wfPfAnnotOptionsId ) {
		this.wfPfAnnotOptionsId = wfPfAnnotOptionsId;
	}


	
}
