/*
 * Holds one set of signature annotation settings: the annotation id, three show flags for date,
 * name and reason, and an optional reason text. validate caps the reason at 255 characters and
 * requires the id and all three flags. The isShow methods return the same nullable Booleans as the
 * getters.
 */
package welroren.workflow.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

/*
 * Annotation Options for Portfolios
 */
@SuppressWarnings("serial")
public class WfPfAnnotOptions extends Entity {

	private static final long serialVersionUID = 20240619001L;

	private static final String[]  attributeNames = { "sigAnnotationID", "showDate", "showName", "showReason", "reason" };

	private Long sigAnnotationId;
	private Boolean showDate;
	private Boolean showName;
	private Boolean showReason;
	private String reason;
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}


	/**
	 * The length check runs first, so a 300-character reason gives TOO_LONG with limit 255 even
	 * when other fields are null. The null checks then run in the order id, showName, showDate,
	 * showReason.
	 */
	@Override
	public void validate() throws LookupException {
		String reason = getReason();
		// A null reason is allowed; only a non-null reason longer than 255 characters fails.
		if ( reason != null && reason.length() > 255 )
			throw new LookupException(this, "Reason", BoErrorType.TOO_LONG, 255);
		if ( getSigAnnotationId() == null )
			throw new LookupException(this, "sigAnnotationID", BoErrorType.MISSING);
		if ( getShowName() == null )
			throw new LookupException(this, "showName", BoErrorType.MISSING);
		if ( getShowDate() == null )
			throw new LookupException(this, "showDate", BoErrorType.MISSING);
		if ( getShowReason() == null )
			throw new LookupException(this, "showReason", BoErrorType.MISSING);
	}
	
	public Long getSigAnnotationId() {
		return sigAnnotationId;
	}
	public void setSigAnnotationId( Long sigAnnotationId ) {
		this.sigAnnotationId = sigAnnotationId;
	}

	public Boolean getShowName() {
		return showName;
	}
	public void setShowName( Boolean showName ) {
		this.showName = showName;
	}
	
	public Boolean getShowDate() {
		return showDate;
	}
	public void setShowDate( Boolean showDate ) {
		this.showDate = showDate;
	}

	public Boolean getShowReason() {
		return showReason;
	}
	public void setShowReason( Boolean showReason ) {
		this.showReason = showReason;
	}
	
	public String getReason() {
		return reason;
	}
	public void setReason( String reason ) {
		this.reason = reason;
	}

	

	/** The portfolio the options were read for; not stored, attachOption links them. */
	private Long portfolioId;

	public void setPortfolioId( Long portfolioId ) {
		this.portfolioId = portfolioId;
	}

	/** Same as {@link #getShowName()}. */
	public Boolean isShowName() {
		return showName;
	}

	/** Same as {@link #getShowDate()}. */
	public Boolean isShowDate() {
		return showDate;
	}

	/** Same as {@link #getShowReason()}. */
	public Boolean isShowReason() {
		return showReason;
	}
}
