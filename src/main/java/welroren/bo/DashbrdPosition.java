/*
 * Entity for the position of a dashboard element with a single positionId attribute and no
 * validation rules.
 */
package welroren.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * The position of an element on the dashboard.
 */
public class DashbrdPosition extends Entity {

	private static final long serialVersionUID = 20250801001L;

	/**
	 * Boxed Long, so null stands for no position set.
	 */
	private Long positionId;

	private static final String[] attributeNames = {
		"positionId"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
	}

	public Long getPositionId() {
		return positionId;
	}

	public void setPositionId(Long positionId) {
		this.positionId = positionId;
	}
}
