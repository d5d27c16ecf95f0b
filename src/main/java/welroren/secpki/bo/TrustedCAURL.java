/*
 * Entity for one URL attached to a trusted certification authority by trustedCaId, with a numeric
 * status; all three fields are declared attributes.
 */
package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A URL the revocation data of a trusted certification authority is fetched from.
 */
public class TrustedCAURL extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Long status;
	private Long trustedCaId;
	private String url;

	private static final String[] attributeNames = {
		"status",
		"trustedCaId",
		"url"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		// URLs may reach 4000 characters, well above the 255 limit used for name strings in the
		// sibling entities.
		checkMaxLength("url", url, 4000);
	}

	public Long getStatus() {
		return status;
	}

	public void setStatus(Long status) {
		this.status = status;
	}

	public Long getTrustedCaId() {
		return trustedCaId;
	}

	public void setTrustedCaId(Long trustedCaId) {
		this.trustedCaId = trustedCaId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
