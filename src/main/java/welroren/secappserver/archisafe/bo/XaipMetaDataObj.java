package welroren.secappserver.archisafe.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

/**
 * The class XaipMetaDataObj stores meta data of a category, that belongs either to a XAIP
 * container or to a XAIP data object.
 * 
 */
public class XaipMetaDataObj extends Entity {

	private static final long serialVersionUID = 100001L;

	private String content;
	private Long xaipMetaDataCatId;
	/**
	 * Exactly one of xaipDataObjId and xaipContId may be set, as validate enforces.
	 */
	private Long xaipDataObjId;
	private Long xaipContId;
	private Long orgId;

	private static final String[] attributeNames = { "Content", "XaipMetaDataCatId", "xaipDataObjId",
			"XaipContId", "orgId", "dateCreated" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	// --- Validation -------------------------------------------------------------------------

	/**
	 * Checks the persistent entity for data consistency. This methods checks if all necessary
	 * attributes are set and within the conditions validation rules.
	 *
	 * @throws LookupException
	 *             if validation fails (i.e. the entity object does not contain consistent data)
	 */
	@Override
	public void validate() throws LookupException {
		String sContent = getContent();
		// Content is optional, and null passes. Only text longer than 1024 characters is rejected;
		// 1024 characters is accepted.
		if ((sContent != null) && (sContent.length() > 1024)) {
			throw new LookupException(this, "Content", BoErrorType.ai);
		}

		if (getXaipMetaDataCatId() == null) {
			throw new LookupException(this, "XaipMetaDataCatId", BoErrorType.ah);
		}

		Long nXaipDataObjId = getXaipDataObjId();
		Long nXaipContId = getXaipContId();
		// The metadata must belong to exactly one parent, either a data object or a container.
		// Neither raises BoErrorType.ah and both raise BoErrorType.ai.
		if ((nXaipDataObjId == null) && (nXaipContId == null))
		{
			throw new LookupException(this, "XaipContId and XaipDataObjId are null",
					BoErrorType.ah);
		}

		if ((nXaipDataObjId != null) && (nXaipContId != null)) {
			throw new LookupException(this, "XaipContId and XaipDataObjId are both set",
					BoErrorType.ai);
		}

		// The organization id is checked last, so a record missing both it and a parent reports
		// only the parent problem.
		if (getOrgId() == null) {
			throw new LookupException(this, "orgId", BoErrorType.ah);
		}
	}

	/**
	 * @return the content attribute of the meta data
	 */
	public String getContent() {
		return content;
	}

	/**
	 * @return the XaipMetaDataCat table ID that identifies the related meta category
	 */
	public Long getXaipMetaDataCatId() {
		return xaipMetaDataCatId;
	}

	/**
	 * @return the XaipDataObj table ID that identifies the related document
	 */
	public Long getXaipDataObjId() {
		return xaipDataObjId;
	}

	/**
	 * @return the XaipCont ID that identifies the related container
	 */
	public Long getXaipContId() {
		return xaipContId;
	}

	/**
	 * @return the OrganisaionID attribute associated with the entity
	 */
	public Long getOrgId() {
		return orgId;
	}

}
