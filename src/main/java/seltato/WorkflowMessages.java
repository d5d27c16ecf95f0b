package seltato;

/**
 * This class contains static methods that translate constant value fields
 * of workflow objects into large texts for portal display instead of simpler
 * values easy to store in the database.
 */
public class WorkflowMessages {

	/**
	 * The text of the workflow approval type for the approval mails. The approval types have no
	 * translated texts in the resources, so their description serves every language and org.
	 *
	 * @param approvalType the approval type as defined in the database, -1 for none.
	 * @param lang the language code of the recipient.
	 * @param orgId the org id for the org specific i18n resources.
	 */
	public static String getApprovalText(int approvalType, String lang, Long orgId) {
		return WorkflowApprTypeDao.describe(approvalType);
	}

	/**
	 * Get the local translation of the workflow signature type, if exists.
	 *
	 * @param key the i18n text key from the personal configuration if defined.
	 * @param defaultText the text from the server side resource bundle
	 * @param orgId the org id for the org specific i18n resources.
	 * @return the local translation if defined or defaultKey if not.
	 */
	public static String getMessage(String key, String defaultText, Long orgId) {
		// The org theme for orgId chooses between its own text for key and defaultText. The other
		// lookups in this class use the same call with fixed keys.
		return AppContext.current().getOrgTheme(orgId).getTranslatedText(key, defaultText);
	}

	/**
	 * Get the local translation of the workflow signature type, if exists.
	 *
	 * @param signatureType the signature type as defined in the database.
	 * @param defaultText the text from the server side resource bundle
	 * @param orgId the org id for the org specific i18n resources.
	 * @return the local translation if defined or defaultKey if not.
	 */
	public static String getSignatureMessage(int signatureType, String defaultText, Long orgId) {
		// Each lookup below resolves the org theme once and passes the caller's defaultText
		// unchanged for every key, so one defaultText serves whichever code matches.
		final OrgTheme t = AppContext.current().getOrgTheme(orgId);

		switch (signatureType) {
			case 1:
				return t.getTranslatedText("70003044", defaultText);
			case 2:
				return t.getTranslatedText("70003045", defaultText);
			case 3:
				return t.getTranslatedText("70003046", defaultText);
			case 4:
				return t.getTranslatedText("70003047", defaultText);
			case 5:
				return t.getTranslatedText("70003048", defaultText);
			case 6:
				return t.getTranslatedText("70003049", defaultText);
			case 7:
				return t.getTranslatedText("70003050", defaultText);
			default:
				// An unlisted signature type is shown as its bare number, so 12 gives "12".
				// defaultText is not used on this path.
				return Integer.valueOf(signatureType).toString();
		}
	}

	/**
	 * Get the local translation of the workflow action type, if exists.
	 *
	 * @param action the workflow action type as defined in the database.
	 * @param defaultText the text from the server side resource bundle
	 * @param orgId the org id for the org specific i18n resources.
	 * @return the local translation if defined or defaultKey if not.
	 */
	public static String getActionMessage(int action, String defaultText, Long orgId) {
		final OrgTheme t = AppContext.current().getOrgTheme(orgId);

		// These codes and keys match SignerType.getTypeKey: 1, 2, 3, 4, 5, 9, 1000 and 1001 give
		// the same keys there. Change both together.
		switch (action) {
			case 1:
				return t.getTranslatedText("88000000", defaultText);
			case 2:
				return t.getTranslatedText("88000002", defaultText);
			case 3:
				return t.getTranslatedText("88000001", defaultText);
			case 4:
				return t.getTranslatedText("88000003", defaultText);
			case 5:
				return t.getTranslatedText("88000009", defaultText);
			case 9:
				return t.getTranslatedText("88000030", defaultText);
			// 1000 and 1001 are the values of SignerType.REMOTE_GROUP and SignerType.REMOTE_USER.
			case 1000:
				return t.getTranslatedText("88000007", defaultText);
			case 1001:
				return t.getTranslatedText("88000008", defaultText);
			default:
				// The gaps 6 to 8 and 10 to 999 have no key and land here as the plain number.
				return Integer.valueOf(action).toString();
		}
	}

	/**
	 * Get the local translation of the workflow access type, if exists.
	 *
	 * @param accessType the workflow access type as defined in the database.
	 * @param defaultText the text from the server side resource bundle
	 * @param orgId the org id for the org specific i18n resources.
	 * @return the local translation if defined or defaultKey if not.
	 */
	public static String getPortalMessage(
		int accessType, String defaultText, Long orgId
	) {
		final OrgTheme t = AppContext.current().getOrgTheme(orgId);

		switch (accessType) {
			case 1:
				return t.getTranslatedText("81000095", defaultText);
			case 2:
				return t.getTranslatedText("81000096", defaultText);
			case 3:
				return t.getTranslatedText("81000097", defaultText);
			case 4:
				return t.getTranslatedText("81000098", defaultText);
			case 6:
				return t.getTranslatedText("81001202", defaultText);
			case 7:
				return t.getTranslatedText("81001300", defaultText);
			// Unlisted access types, including 5, take their name from WorkflowAccessTypeDao instead
			// of a number, and defaultText is not used.
			default:
				return WorkflowAccessTypeDao.getAccessTypeName(accessType);
		}
	}

	/**
	 * Get the language dependent text for a signer type.
	 *
	 * @param signerType the workflow step signer type defined in the database.
	 * @param denyDelegateSigners selects which suffix text is appended.
	 * @param defaultText the text from the server side resource bundle.
	 * @param orgId the org id for org specific translation.
	 * @return the language dependent text for a signer type.
	 */
	public static String getSignerTypeDescription(
		int signerType, boolean denyDelegateSigners, String defaultText, Long orgId
	) {
		// The signer text is built first and the suffix is appended with no separator, so any
		// spacing must come from the suffix translation itself.
		final String signerTypeText = getSignerTypeMessage(signerType, defaultText, orgId);
		final OrgTheme t = AppContext.current().getOrgTheme(orgId);

		if (denyDelegateSigners) {
			return signerTypeText + t.getTranslatedText("89000301", defaultText);
		} else {
			return signerTypeText + t.getTranslatedText("89000300", defaultText);
		}
	}

	/**
	 * Get the language dependent text for a signer type.
	 *
	 * @param signerType the workflow step signer type defined in the database.
	 * @param defaultText the text from the server side resource bundle.
	 * @param orgId the org id for org specific translation.
	 * @return the language dependent text for a signer type.
	 */
	public static String getSignerTypeMessage(int signerType, String defaultText, Long orgId) {
		final OrgTheme t = AppContext.current().getOrgTheme(orgId);

		// Codes without a case, such as 6, 7, 10 to 16 and 25, leave the switch and are returned
		// as their number below.
		switch (signerType) {
			case 1:
				return t.getTranslatedText("89000000", defaultText);
			case 2:
				return t.getTranslatedText("89000001", defaultText);
			case 3:
				return t.getTranslatedText("89000002", defaultText);
			case 4:
				return t.getTranslatedText("89000003", defaultText);
			case 5:
				return t.getTranslatedText("89000004", defaultText);
			case 8:
				return t.getTranslatedText("89000005", defaultText);
			case 9:
				return t.getTranslatedText("89000006", defaultText);
			case 17:
				return t.getTranslatedText("89000014", defaultText);
			case 18:
				return t.getTranslatedText("89000015", defaultText);
			case 19:
				return t.getTranslatedText("89000016", defaultText);
			case 20:
				return t.getTranslatedText("89000017", defaultText);
			case 21:
				return t.getTranslatedText("89000018", defaultText);
			case 22:
				return t.getTranslatedText("89000019", defaultText);
			case 23:
				return t.getTranslatedText("89000020", defaultText);
			case 24:
				return t.getTranslatedText("89000021", defaultText);
			case 26:
				return t.getTranslatedText("89000020", defaultText);
		}

		// Reached only when no case matched. defaultText is not used here.
		return Integer.toString(signerType);
	}

	/**
	 * Get the language dependent text for a workflow action.
	 *
	 * @param actionType the workflow step signer type defined in the database.
	 * @param defaultText the text from the server side resource bundle.
	 * @param orgId the org id for org specific translation.
	 * @return the language dependent text for a signer type.
	 */
	public static String getWorkflowActionMessage(
		int actionType, String defaultText, Long orgId
	) {
		final OrgTheme t = AppContext.current().getOrgTheme(orgId);

		// Several code pairs share one text: 2 and 18, 3 and 8, 4 and 9, 5 and 17.
		switch (actionType) {
			case 1:
				return t.getTranslatedText("81000090", defaultText);
			case 2:
			case 18:
				return t.getTranslatedText("81000086", defaultText);
			case 3:
			case 8:
				return t.getTranslatedText("81000087", defaultText);
			case 4:
			case 9:
				return t.getTranslatedText("81000088", defaultText);
			case 5:
			case 17:
				return t.getTranslatedText("81000089", defaultText);
			case 21:
				return t.getTranslatedText("89000018", defaultText);
			case 23:
				return t.getTranslatedText("89000020", defaultText);
			case 24:
				return t.getTranslatedText("89000021", defaultText);
			case 26:
				return t.getTranslatedText("89000020", defaultText);
			default:
				// Unlike the other lookups in this class, an unlisted code throws. Callers may
				// pass only the listed codes.
				throw new IllegalArgumentException(
					"Unexpected workflow action type " + actionType
				);
		}
	}

	/**
	 * Get the language dependent text for a provider status.
	 *
	 * @param documentStatus the workflow step status type defined in
	 * the document database.
	 * @param defaultText the text from the server side
	 * resource bundle in case no user defined text
	 * is found in the portal.
	 * @param orgId the org id for org specific translation.
	 *
	 * @return the language dependent text for document status.
	 */
	public static String getStatusMessage(int documentStatus, String defaultText, Long orgId) {
		final OrgTheme t = AppContext.current().getOrgTheme(orgId);

		switch (documentStatus) {
			case 1:
				return t.getTranslatedText("81000054", defaultText);
			case 2:
				return t.getTranslatedText("81000055", defaultText);
			case 3:
				return t.getTranslatedText("81001201", defaultText);
			case 4:
				return t.getTranslatedText("81100013", defaultText);
			default:
				// this is only a fallback text if no config is given
				return Integer.toString(documentStatus);
		}
	}

	/**
	 * Get the language dependent text for a role.
	 *
	 * @param role internal role definition
	 * @param defaultText the text from the server side resource bundle.
	 * @param orgId the orgId for org specific translation.
	 * @return the language dependent text for the specified role.
	 */
	public static String getRoleMessage(int role, String defaultText, Long orgId) {
		final OrgTheme t = AppContext.current().getOrgTheme(orgId);
		// Some roles share one text: 4 and 45; 8, 9 and 41; 10, 43 and 47.
		switch (role) {
			case 1:
				return t.getTranslatedText("81000067", defaultText);
			case 2:
				return t.getTranslatedText("81000068", defaultText);
			case 3:
				return t.getTranslatedText("81000073", defaultText);
			case 4:
			case 45:
				return t.getTranslatedText("81000070", defaultText);
			case 5:
				return t.getTranslatedText("81000071", defaultText);
			case 6:
				return t.getTranslatedText("81000069", defaultText);
			case 7:
				return t.getTranslatedText("81000075", defaultText);
			case 8:
			case 9:
			case 41:
				return t.getTranslatedText("81000072", defaultText);
			case 10:
			case 43:
			case 47:
				return t.getTranslatedText("81000076", defaultText);
			case 11:
				return t.getTranslatedText("81000074", defaultText);
			case 12:
				return t.getTranslatedText("81000103", defaultText);
			case 13:
				return t.getTranslatedText("81000104", defaultText);
			case 14:
				return t.getTranslatedText("81000105", defaultText);
			case 15:
				return t.getTranslatedText("81000106", defaultText);
			case 16:
				return t.getTranslatedText("81000107", defaultText);
			case 17:
				return t.getTranslatedText("81000108", defaultText);
			case 18:
				return t.getTranslatedText("81000109", defaultText);
			case 19:
				return t.getTranslatedText("81000100", defaultText);
			case 20:
				return t.getTranslatedText("81000101", defaultText);
			case 21:
				return t.getTranslatedText("81000102", defaultText);
			case 22:
				return t.getTranslatedText("81001133", defaultText);
			case 23:
				return t.getTranslatedText("81000115", defaultText);
			case 26:
				return t.getTranslatedText("81001135", defaultText);
			case 27:
				return t.getTranslatedText("81001136", defaultText);
			case 28:
				return t.getTranslatedText("81001132", defaultText);
			case 29:
				return t.getTranslatedText("81001134", defaultText);
			case 32:
				return t.getTranslatedText("81000125", defaultText);
			case 33:
				return t.getTranslatedText("81001160", defaultText);
			case 42:
				return t.getTranslatedText("81001199", defaultText);
			case 46:
				return t.getTranslatedText("81100030", defaultText);
			case 48:
				return t.getTranslatedText("81100031", defaultText);
			case 49:
				return t.getTranslatedText("81100032", defaultText);
			case 50:
				return t.getTranslatedText("82041420", defaultText);
		}

		// Reached only for roles without a case. The text then comes from WorkflPfStatusDao, not
		// from a number.
		return WorkflPfStatusDao.describeStatus(role);
	}
}
