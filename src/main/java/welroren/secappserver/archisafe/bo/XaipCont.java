package welroren.secappserver.archisafe.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

/**
 * The class XaipCont stores a XAIP document or Container, identified by "Aoid" and
 * "versionId".
 * 
 */
public class XaipCont extends Entity {

	private String aoid;
	private String versionId;
	private byte[] xaipContainer;
	private Long orgId;

	/**
	 * Some persisted names, such as dateCreated and preserveUntil, have no field in this class.
	 * validate checks only the four fields declared above.
	 */
	private static final String[] attributeNames = { "Aoid", "versionId", "nextVersContId",
			"Xaipcontainer", "orgId", "dateCreated", "preserveUntil" };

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
		// Checks stop at the first failure, so an entity with several problems reports only the
		// earliest one. Both ids fail with BoErrorType.ah when null and with BoErrorType.ai above
		// 100 characters; 100 characters passes.
		String sAoiID = getAoid();
		if (sAoiID == null) {
			throw new LookupException(this, "Aoid", BoErrorType.ah);
		}
		else if (sAoiID.length() > 100) {
			throw new LookupException(this, "Aoid", BoErrorType.ai);
		}

		String sVersionId = getVersionId();
		if (sVersionId == null) {
			throw new LookupException(this, "VersionId", BoErrorType.ah);
		}
		else if (sVersionId.length() > 100) {
			throw new LookupException(this, "VersionId", BoErrorType.ai);
		}

		// Only presence is checked, so an empty byte array passes.
		byte[] oContainer = getXaipContainer();
		if (oContainer == null) {
			throw new LookupException(this, "Xaipcontainer", BoErrorType.ah);
		}

		Long nOrgId = getOrgId();
		if (nOrgId == null) {
			throw new LookupException(this, "orgId", BoErrorType.ah);
		}
	}

	/**
	 * @return the Aoid attribute associated with the entity
	 */
	public String getAoid() {
		return aoid;
	}

	/**
	 * @return the VersionId attribute associated with the entity
	 */
	public String getVersionId() {
		return versionId;
	}

	/**
	 * @return the XaipContainer attribute associated with the entity
	 */
	public byte[] getXaipContainer() {
		return xaipContainer;
	}

	/**
	 * @return the OrganisaionID attribute associated with the entity
	 */
	public Long getOrgId() {
		return orgId;
	}

}
