/*
 * Handles the terms-of-service confirmation page. GET collects the organization's TOS version and
 * URL, plus whether the organization is a test environment; for a tenant, that flag comes from its
 * parent organization. POST with path parameter "confirmtos" records the current TOS version for
 * the signed-in user. The template uses only the URL and the test flag, and the dashboard menu is
 * hidden. The static needsTosConfirmation compares the organization's TOS version with the version
 * held on the user's ID record, reloading that record before deciding that a confirmation is
 * needed.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.bo.OrgConfig;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserConfig;

public class TosConfirmationPage extends RestRequestHandler {
	@Override
	protected Set<Integer> getAllowedMethods() {
		return getPostMethods;
	}

	@Override
	protected void executeGet(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
		// POST loads the config again, so the version it records is the one current at POST time,
		// not necessarily the one shown here.
		UserConfig userConfig = loadUserConfig(getOrgId(), appContext);

		resultMap.put("tos_version", userConfig.getTosVersion());
		resultMap.put("tos_url", userConfig.getTosUrl());

		Long orgIdToCheck = getOrgId();
		// A tenant takes the test-environment flag from its parent organization's config.
		if (OrgDao.isTenant(getOrgId(), conn)) {
			orgIdToCheck = OrgDao.getParentOrgId(getOrgId(), conn);
		}
		OrgConfig orgConfig = BusinessLogicRegistry.getInstance(OrgConfigDao.class).getOrgConfig(orgIdToCheck, conn);
		// getTemplateBuilder casts this value to Boolean and calls toString on it, so it must be
		// set before rendering.
		resultMap.put("is_test_env", BooleanUtils.isExactlyTrue(orgConfig.isTestEnv()));
	}

	@Override
	protected void executePost(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
		// Any other POST returns quietly without writing anything, for example one without path
		// parameters or with "other". The match ignores case, so "ConfirmTOS" is also accepted.
		if (!isRedirectEnabled() || !"confirmtos".equalsIgnoreCase(getParam(0))) {
			return;
		}

		// These checks throw NullPointerException with the given messages before any data is
		// written.
		Objects.requireNonNull(session, "Can't confirm TOS, session is null");
		Objects.requireNonNull(session.getSignedInSession(), "Can't confirm TOS, logged in SecSign ID is null");

		UserConfig userConfig = loadUserConfig(getOrgId(), appContext);
		// The signed-in user's id and the freshly loaded version are passed to the business logic,
		// which stores the confirmation.
		BusinessLogicRegistry.getInstance(SecSignIdBL.class).confirmTosVersion(session.getSignedInSession().getId(), userConfig.getTosVersion(), conn);

		Logger.logInfo("The user " + session.getSignedInSession().getUserName() + " confirmed TOS version " + userConfig.getTosVersion());
	}

	@Override
	protected void executePut(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException {
		throw methodNotAllowedError();
	}

	@Override
	public StringBuilder getTemplateBuilder() {
		StringBuilder strb = getTemplateBuilderFor("pattern/pattern_user_confirmation.html");
		Map<String, String> stringMap = new HashMap<>();
		// Only the URL and the test flag are filled; the version stored by executeGet is not used
		// by the template.
		stringMap.put("%tos_url%", (String)resultMap.get("tos_url"));
		stringMap.put("%is_test_env%", ((Boolean)resultMap.get("is_test_env")).toString());
		StringUtils.fillPlaceholders(strb, stringMap);
		return strb;
	}

	@Override
	public HtmlTemplatePage createPageResponse(Connection conn) {
		// The cast requires the base class to return an AdminDashboardPage here, and that page is
		// shown without its menu.
		AdminDashboardPage page = (AdminDashboardPage)super.createPageResponse(conn);
		page.setMenuHidden(true);
		return page;
	}

	/**
	 * Returns true, if the TOS version of the organization differs from the version the logged in user has confirmed last.
	 * 
	 * @param secSignId SecSign ID of the logged in user. Must have an org id.
	 */
	public static boolean needsTosConfirmation(SecSignID secSignId, Connection conn) throws ErrorCodeException {
		Objects.requireNonNull(secSignId, "Can't confirm if the logged in user needs to confirm data because the secsign id is null");
		Objects.requireNonNull(secSignId.getOrgId(), "Can't confirm if the logged in user needs to confirm data because the org id is null");

		String tosVersion;
		try{
			// A failure to read the version is reported as an ErrorCodeException with code 500.
			tosVersion = SecPkiSessionRegistry.getInstance().getUserConfigService().getTosVersion(secSignId.getOrgId());
		}catch (StatusException | SQLException exc) {
			throw new ErrorCodeException("Can't get the TOS version for org " + secSignId.getOrgId(), 500, exc);
		}
		// A null TOS version means nothing has to be confirmed. The comparison ignores case, so
		// "V2" against a stored "v2" needs no confirmation.
		boolean mustConfirm = tosVersion != null && !tosVersion.toLowerCase().equalsIgnoreCase(secSignId.getUserOriginDetail());
		if (mustConfirm) {
			// reload the user's data and check the confirmed version again
			SecSignID updatedSecSignId = SecPkiSessionRegistry.getInstance().getSecSignIdDao().findSecSignIdForOrg(secSignId.getUserName(), secSignId.getOrgId(), true);
			// Only the reloaded record decides, so a confirmation stored after the passed-in
			// object was loaded is taken into account.
			mustConfirm = !tosVersion.toLowerCase().equalsIgnoreCase(updatedSecSignId.getUserOriginDetail());
			if (mustConfirm) {
				Logger.logInfo(updatedSecSignId.getUserName() + " needs to confirm the TOS of the server in version " + tosVersion + ". The user has currently confirmed version " + updatedSecSignId.getUserOriginDetail() + " on " + updatedSecSignId.getTosDate() + ".");
			}
		}
		// When the first check already matches, no reload happens and false is returned.
		return mustConfirm;
	}
}
