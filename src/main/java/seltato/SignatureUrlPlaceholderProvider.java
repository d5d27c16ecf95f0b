/*
 * Placeholder provider that maps SIGNATURE_PORTAL_EXT_SIGNATURE_URL to the signature editor URL
 * for one signer. The signer's secret comes from PortalExternalSession2.migrateSignerSecret and is
 * placed in that URL together with the portfolio's org ID. Signer IDs and the required flag keep
 * the base behaviour.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;

import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;

public class SignatureUrlPlaceholderProvider extends PlaceholderProvider {
	
	@Override
	public Map<String, String> collectSignerMap(final WorkflPortfolio _portfolio, final Long _orgId, final int _placeholderSignerNumber, final IdProfile _profile, final WflPfStepSigner _signer, final AppContext _sess, final Connection _conn) throws StatusException, ErrorCodeException, SQLException {
		final String secretStr = PortalExternalSession2.migrateSignerSecret(_signer, _sess, _conn);
		// The URL uses the portfolio's own org ID, not the _orgId argument.
		return Collections.singletonMap("SIGNATURE_PORTAL_EXT_SIGNATURE_URL", SignatureEditorPage.editorUrl(_portfolio.getOrgId(), secretStr, null));
	}
	
}
