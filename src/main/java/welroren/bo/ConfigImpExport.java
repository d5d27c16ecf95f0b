/*
 * Entity for one configuration export or import of an organization: the payload bytes, the export
 * date, an import flag and the organization id; validate checks nothing.
 */
package welroren.bo;

import java.util.Date;

import seltato.Entity;
import seltato.LookupException;

/**
 * An export or import of the configuration of an organization.
 */
public class ConfigImpExport extends Entity {

	private static final long serialVersionUID = 20250801001L;

	/**
	 * The array is stored and returned as is, not copied, so later changes by a caller show
	 * through.
	 */
	private byte[] data;
	private Date exportDate;
	/**
	 * Declared under the attribute name "import", a Java keyword that cannot be a field name;
	 * getImport and setImport bridge the two names.
	 */
	private Boolean importValue;
	private Long orgId;

	private static final String[] attributeNames = {
		"data",
		"exportDate",
		"import",
		"orgId"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public Date getExportDate() {
		return exportDate;
	}

	public void setExportDate(Date exportDate) {
		this.exportDate = exportDate;
	}

	public Boolean getImport() {
		return importValue;
	}

	public void setImport(Boolean importValue) {
		this.importValue = importValue;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
}
