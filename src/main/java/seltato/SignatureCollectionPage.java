/*
 * Serves the signature collection page. loadPageData adds feature flags and, when the collection
 * ID has a settings entry, its first recipient ID as wrklfactiontype. getTemplateHtml joins the
 * collection, OTP and eID templates, and buildEditorUrl makes the organisation-scoped link to the
 * collection editor.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.workflow.bo.WorkflPortfolio;

public class SignatureCollectionPage extends SignaturePortalBasePage {
	
	public static String buildEditorUrl(
			final String signatureCollectionId,
			final WorkflPortfolio portfolio,
			final Long signerId,
			final String signaturePurpose) {
		
		final UrlBuilder urlBuilder = UrlBuilder
				.forOrg(portfolio.getOrgId())
				.path("/rest/signatureportal/v1/ui/SignatureCollectionEditor")
				.addParam("cid", signatureCollectionId)
				.addLongParam("pid", portfolio.getId());
		// sid and s are added only when given, while cid and pid are always added.
		if (signerId != null) {
			urlBuilder.addLongParam("sid", signerId);
		}
		if (signaturePurpose != null) {
			urlBuilder.addParam("s", signaturePurpose);
		}
		
		return urlBuilder.build();
	}
	
	@Override
	protected void loadPageData(final AppContext appContext, final Connection connection)
			throws SQLException, StatusException, ErrorCodeException {
		
		super.loadPageData(appContext, connection);
		putFeatureFlags(resultMap, appContext, session, connection);
		
		// The collection ID comes from the first path segment, or else from the cid parameter; an
		// ID with no settings entry adds nothing.
		String cid = getPathSegment(0);
		if (cid == null) {
			cid = getStringParam("cid");
		}
		if (cid != null && SecPkiSessionRegistry.getInstance().getSettingsProvider().getSettings().findById(cid) != null) {
			final Long actionType = SecPkiSessionRegistry.getInstance().getSettingsProvider().getSettings().findById(cid).getFirstRecipientId();
			resultMap.put("wrklfactiontype", actionType);
		}
		
	}

	@Override
	public StringBuilder getTemplateHtml() {
		final List<String> templates = new ArrayList<>(3);
		templates.add("signatureportal/signatureportal_signature_collection.html");
		templates.add("signatureportal/signatureportal_signature_otp_pattern.html");
		templates.add("signatureportal/signatureportal_signature_eid_pattern.html");
		
		return buildHtml(templates.toArray(new String[0]));
	}

}
