/*
 * Entity for a certification authority an organization trusts. It holds the subject, issuer,
 * validity, type and trust flag as declared attributes, plus links to the authority's
 * certificates, its revocation URLs, a check configuration and a parent authority. Only the scalar
 * fields and the inherited name appear in attributeNames; the lists and linked objects are held on
 * the object but not named there. diffWith compares two instances attribute by attribute through
 * diffLine and builds a change summary separated by HTML breaks.
 */
package welroren.secpki.bo;

import java.util.List;
import java.util.Objects;

import seltato.Entity;
import seltato.LookupException;

/**
 * A trusted certification authority of an organization, with its certificates and the URLs its
 * revocation data is fetched from.
 */
public class TrustedCA extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private List<TrustedCACerts> caCerts;
	private OrgCACheckConf checkConf;
	private Boolean enabled;
	private String issuer;
	private Long orgId;
	/**
	 * Links to another TrustedCA, so authorities can form a chain.
	 */
	private TrustedCA parentCa;
	private String subject;
	private Boolean trustLevelFlag;
	private Long trustedCaId;
	private Long typeId;
	private List<TrustedCAURL> urls;
	private Long validFrom;
	private Long validUntil;

	/**
	 * Includes name, which this class has no field for; diffWith reads it through the inherited
	 * getName.
	 */
	private static final String[] attributeNames = {
		"enabled",
		"issuer",
		"orgId",
		"subject",
		"trustLevelFlag",
		"trustedCaId",
		"typeId",
		"validFrom",
		"validUntil",
		"name"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		// Both strings are passed to checkMaxLength with a limit of 255; no other field is
		// checked.
		checkMaxLength("issuer", issuer, 255);
		checkMaxLength("subject", subject, 255);
	}

	public List<TrustedCACerts> getCaCerts() {
		return caCerts;
	}

	public void setCaCerts(List<TrustedCACerts> caCerts) {
		this.caCerts = caCerts;
	}

	public OrgCACheckConf getCheckConf() {
		return checkConf;
	}

	public void setCheckConf(OrgCACheckConf checkConf) {
		this.checkConf = checkConf;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public TrustedCA getParentCa() {
		return parentCa;
	}

	public void setParentCa(TrustedCA parentCa) {
		this.parentCa = parentCa;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public Boolean getTrustLevelFlag() {
		return trustLevelFlag;
	}

	public void setTrustLevelFlag(Boolean trustLevelFlag) {
		this.trustLevelFlag = trustLevelFlag;
	}

	public Long getTrustedCaId() {
		return trustedCaId;
	}

	public void setTrustedCaId(Long trustedCaId) {
		this.trustedCaId = trustedCaId;
	}

	public Long getTypeId() {
		return typeId;
	}

	public void setTypeId(Long typeId) {
		this.typeId = typeId;
	}

	public List<TrustedCAURL> getUrls() {
		return urls;
	}

	public void setUrls(List<TrustedCAURL> urls) {
		this.urls = urls;
	}

	public Long getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(Long validFrom) {
		this.validFrom = validFrom;
	}

	public Long getValidUntil() {
		return validUntil;
	}

	public void setValidUntil(Long validUntil) {
		this.validUntil = validUntil;
	}

	/**
	 * @return the differences of the other certification authority to this one, one line
	 *         ("attribute: 'this value' -&gt; 'other value'") per attribute that differs; empty when
	 *         none differs
	 */
	public StringBuilder diffWith(TrustedCA other) {
		StringBuilder diff = new StringBuilder();
		// A null other yields an empty builder, the same result as two equal authorities.
		if (other == null) {
			return diff;
		}
		// Seven attributes are compared, in this fixed order; orgId, enabled, trustedCaId and the
		// linked lists and objects are never compared.
		diffLine(diff, "name", getName(), other.getName());
		diffLine(diff, "subject", getSubject(), other.getSubject());
		diffLine(diff, "issuer", getIssuer(), other.getIssuer());
		diffLine(diff, "validFrom", getValidFrom(), other.getValidFrom());
		diffLine(diff, "validUntil", getValidUntil(), other.getValidUntil());
		diffLine(diff, "typeId", getTypeId(), other.getTypeId());
		diffLine(diff, "trustLevelFlag", getTrustLevelFlag(), other.getTrustLevelFlag());
		return diff;
	}

	private static void diffLine(StringBuilder diff, String attribute, Object mine, Object theirs) {
		// Objects.equals treats two nulls as equal and compares Long and Boolean by value, so a
		// line is produced only when the values differ.
		if (!Objects.equals(mine, theirs)) {
			// Each line ends with an HTML break, not a newline. For example, subject CN=A here and
			// CN=B in other appends subject: 'CN=A' -> 'CN=B'<br>, and a null side prints as null.
			diff.append(attribute).append(": '").append(mine).append("' -> '").append(theirs).append("'<br>");
		}
	}
}
