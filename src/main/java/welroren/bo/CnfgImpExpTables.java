/*
 * Entity tying a table to a configuration export or import through its single configId attribute,
 * with no validation rules.
 */
package welroren.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A table that a configuration export or import covers.
 */
public class CnfgImpExpTables extends Entity {

	private static final long serialVersionUID = 20250801001L;

	/**
	 * Boxed Long, so null means no configuration is linked yet.
	 */
	private Long configId;

	private static final String[] attributeNames = {
		"configId"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
	}

	public Long getConfigId() {
		return configId;
	}

	public void setConfigId(Long configId) {
		this.configId = configId;
	}
}
