/*
 * REST resource that searches several participant address books for one name term and merges the
 * hits into the result map. doGet reads the scope filters from the single path segment and loads
 * the org's workflow configuration and allowed scopes. For each filter it matches, it runs
 * checkSearchPermission and then adds that scope's results, in a fixed order. When user
 * contingents are active, only the SecSign ID and email-address scopes are searched. The merged
 * map is then sorted by the search term, or kept in insertion order when a sort column is given;
 * POST and PUT are rejected.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

/**
 * Search for workflow participants.
 */
public class ParticipantSearchRequest extends BaseWorkflowProtocolResource {

	@Override
	protected Set<Integer> getSupportedActions() {
		return getOnlyActions;
	}

	@Override
	protected void doGet(final AppContext appContext, final Connection conn) throws SQLException, StatusException, ErrorCodeException {
		// Exactly one path segment, holding the scope filters, is accepted; any other count raises
		// the path-length error.
		if (this.getPathSegmentCount() == 1) {
			final String search = this.getStringParam(new String[] { "name" });
			// A missing or empty name returns before any search or permission check, so nothing is
			// added to the result map.
			if (StringUtils.isEmpty(search)) {
				return;
			}
			final Long portfolioId = this.getLongParam(new String[] { "portfolioid" });
			final Long stepId = this.getLongParam(new String[] { "workflowstepid" });
			final Integer action = this.getIntParam(new String[] { "action" });
			final String nameFilter = this.getPathSegment(0);
			// Splits on the characters in RequestPath.plusSpaceChars, so "SecSignId+Extern"
			// yields two scope filters.
			final String[] nameFilters = StringUtils.split(nameFilter, RequestPath.plusSpaceChars);
			// A non-empty sort column is passed to each search and also switches off the
			// term-based sort at the end.
			final String sortByCol = this.getStringParam(new String[] { "sortByColumn" });
			final boolean isSortByColEmpty = StringUtils.isEmpty(sortByCol);

			// collect the results of all searched scopes
			// use a linked hash map to preserve order
			final Map map = new LinkedHashMap<>();


			// check which search scopes may be used
			final WorkflowConf params = this.getWorkflowConf(this.getOrgId(), appContext, conn);
			// The allowed scopes depend on org, session user and configuration; they restrict the
			// SecSign ID, user-group and email searches, but not the external address-book
			// searches.
			final List<AddressBookType> scopes = SecPkiSessionRegistry.getInstance().getSearchScopeService().getAllowedScopes(this.getOrgId(), getSessionUser(), params);

			// Contingents count as active only when the service enables them and the org is not
			// contingent-free; in that case the group and external address-book scopes below are
			// skipped.
			final boolean isUserContingentsEnabled = SecPkiSessionRegistry.getInstance().getContingentService().isUserContingentEnabled(getOrgId()) && !OrgDao.isContingentFree(getOrgId(), conn);
			if (isUserContingentsEnabled) {
				Logger.logVerbose("User contingents are enabled. Workflow participant search will use the following scopes: " + scopes);
			}

			// search SecSign ID profile
			if (containsIgnoreCase(nameFilters, "SecSignId")) {
				checkSearchPermission("welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUserProfile", portfolioId, stepId, appContext, conn);
				map.putAll(SecPkiSessionRegistry.getInstance().getParticipantSearchService().searchUserProfiles(search, action, sortByCol, scopes));
			}

			// search SecSign ID group profile
			if (isUserContingentsEnabled == false && containsIgnoreCase(nameFilters, "UserGroup")) {
				checkSearchPermission("welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUsergroups", portfolioId, stepId, appContext, conn);
				final WorkflowConf _params = this.getWorkflowConf(this.getOrgId(), appContext, conn);
				// Group search is also gated by the org's workflow configuration, after the
				// permission check has already passed.
				if (_params.isGroupSearchAllowed()) {
					map.putAll(SecPkiSessionRegistry.getInstance().getParticipantSearchService().searchUserGroups(search, action, sortByCol, scopes));
				}
			}

			// search external user group addressbook
			if (isUserContingentsEnabled == false && containsIgnoreCase(nameFilters, "ExternUserGroup")) {
				checkSearchPermission("welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUsergroups", portfolioId, stepId, appContext, conn);
				// Unlike the internal searches, the external group and external user searches
				// receive no scope list.
				if (params.isGroupSearchAllowed()) {
					map.putAll(SecPkiSessionRegistry.getInstance().getParticipantSearchService().searchExternalUserGroups(search, action, sortByCol));
				}
			}

			// search external user addressbook
			if (isUserContingentsEnabled == false && containsIgnoreCase(nameFilters, "Extern")) {
				checkSearchPermission("welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserProfile", portfolioId, stepId, appContext, conn);
				map.putAll(SecPkiSessionRegistry.getInstance().getParticipantSearchService().searchExternalUsers(search, action, sortByCol));
			}

			// search email address dynamically
			if (containsIgnoreCase(nameFilters, "ExternMailAddress")) {
				checkSearchPermission("welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserEmailAddress", portfolioId, stepId, appContext, conn);
				// Email-address search needs three things: the allow_search_external_user option,
				// a signing right, and a scope check.
				final boolean allowSearchExternalUser = params.isEnabled("allow_search_external_user");

				if (allowSearchExternalUser && params.hasSigningRight()) {
					// An unrestricted configuration allows the search outright; a restricted one
					// allows it only when ADDRESSBOOK is among the allowed scopes.
					if (false == params.isScopeRestricted() || scopes.contains(AddressBookType.ADDRESSBOOK)) {
						map.putAll(SecPkiSessionRegistry.getInstance().getParticipantSearchService().searchExternalEmailAddresses(search, sortByCol, scopes));
					}
				}
			}

			// without a sort column, the entries are sorted by the search term
			try {
				// Example: with no sortByColumn, the sort service orders the merged entries by the
				// term; with sortByColumn=name, each search's own order is kept, concatenated in
				// scope order.
				if (isSortByColEmpty) {
					this.resultMap = SecPkiSessionRegistry.getInstance().getParticipantSearchService().sortResults(search, map);
				} else {
					this.resultMap = new LinkedHashMap<>(map);
				}
			} catch (Exception ex) {
				throw serverError("Cannot sort the result map in request SPSearch: " + ex.getMessage(), ex);
			}
		} else {
			throw wrongPathLengthError();
		}
	}

	@Override
	protected void doPost(final AppContext appContext, final Connection conn) throws ErrorCodeException {
		throw methodNotAllowedError();
	}

	@Override
	protected void doPut(final AppContext appContext, final Connection conn) throws ErrorCodeException {
		throw methodNotAllowedError();
	}

	/**
	 * With a portfolio ID, access is checked against the portfolio and step through
	 * hasPortfolioAccess. Without one, the user must hold the endpoint string itself as a
	 * permission, or a 403 is thrown.
	 */
	private final void checkSearchPermission(final String _endpoint, final Long _portfolioId, final Long _stepId, final AppContext appContext, final Connection conn) throws ErrorCodeException, SQLException {
		if (_portfolioId != null) {
			// with a portfolio, the access is checked on the portfolio
			final WorkflPortfolio pf = this.getPortfolio(_portfolioId, appContext, conn);
			this.hasPortfolioAccess(pf, _stepId, _endpoint, false, true, appContext, conn);
		} else {
			// without a portfolio ID, the general right must be granted
			if (this.userSession.hasPermission(_endpoint, (ProviderSupplier) appContext, conn)) {
				return;
			}

			throw new ErrorCodeException("User '" + this.userSession.getUserName() + "' is now allowed to search for users'", 403);
		}
	}

	/**
	 * A null array yields false and null elements are skipped. Whole-element comparison means
	 * "Extern" does not match "ExternMailAddress".
	 */
	private static boolean containsIgnoreCase(final String[] _list, final String _value) {
		if (_list == null) {
			return false;
		}
		for (final String elem : _list) {
			if (elem != null && elem.equalsIgnoreCase(_value)) {
				return true;
			}
		}
		return false;
	}
}
