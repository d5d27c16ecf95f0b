/*
 * Placeholder provider for an external signer's email address. The signer map binds the key
 * SIGNATURE_PORTAL_EXT_EMAIL_ADDRESS to the value of getEmailAddress(). The signer IDs are that
 * same key wrapped in percent signs, and the provider reports itself as required. None of the
 * method arguments affect the result.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;

public class EmailAddressPlaceholderProvider extends PlaceholderProvider {
	
	@Override
	public Map<String, String> collectSignerMap(final WorkflPortfolio _portfolio, final Long _orgId, final int _placeholderSignerNumber, final IdProfile _profile, final WflPfStepSigner _signer, final AppContext _sess, final Connection _conn) throws StatusException, ErrorCodeException, SQLException {
		return Collections.singletonMap("SIGNATURE_PORTAL_EXT_EMAIL_ADDRESS", getEmailAddress());
	}
	
	@Override
	public Set<String> collectSignerIds(final WorkflPortfolio _portfolio, final Long _orgId, final int _placeholderSignerNumber, final IdProfile _profile, final Map<String, String> _results) throws StatusException, ErrorCodeException, SQLException {
		// The ID is the placeholder form of the map key, so the two must change together.
		return Collections.singleton("%SIGNATURE_PORTAL_EXT_EMAIL_ADDRESS%");
	}
	
	@Override
	public boolean isRequired() {
		return true;
	}
	
}
