/*
 * Links one evidence record to one over hash by their two ids. validate checks nothing, so either
 * id may be null when it runs.
 */
package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * An evidence record for an over hash of signed documents.
 */
public class OverHashEvidRec extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Long evidRecId;
	private Long overHashId;

	/**
	 * Only the two link ids are attributes, and no date is listed.
	 */
	private static final String[] attributeNames = {
		"evidRecId",
		"overHashId"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
	}

	public Long getEvidRecId() {
		return evidRecId;
	}

	public void setEvidRecId(Long evidRecId) {
		this.evidRecId = evidRecId;
	}

	public Long getOverHashId() {
		return overHashId;
	}

	public void setOverHashId(Long overHashId) {
		this.overHashId = overHashId;
	}
}
