/*
 * Lists, shows, refreshes and deletes Stripe transaction records over REST and renders them as
 * HTML. GET branches on the access right and the path parameters into one of four builders (own
 * list, org list, details, filtered page), and each fills resultMap. getTemplateBuilder later
 * reads that resultMap, and the flag or path parameter that chose the branch, to pick the
 * template. POST re-reads one transaction's checkout session from Stripe and either queues it for
 * fulfillment or updates the record, while PUT deletes a comma-separated set of ids. Record access
 * is scoped to the caller's org and the orgs below it, or, for the own list, to the calling user.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.StripeSub;
import welroren.mobile.bo.StripeTA;
import welroren.mobile.bo.StripeTACntngnt;

public class StripeTransactionRestHandler extends RestRequestHandler
{
	// --------------------------------------------------------------------------------------------
	// Section : Overridden methods from RestRequestHandler
	// --------------------------------------------------------------------------------------------

	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return getPostPutMethods;
	}

	@Override
	protected void executeGet(final AppContext session, final Connection sqlCon) throws ErrorCodeException
	{
		// Callers without the getTransactions right never reach the path-parameter branches below;
		// they get their own list whatever the path says, and the "owntransactions" key marks this
		// case for getTemplateBuilder.
		if (!accessChecker.checkAccess("welroren.secsignid.rest.v2.StripeTransaction.getTransactions", session, sqlCon))
		{
			try {
				// without the access right, only the calling user's own transactions are listed
				resultMap.put("owntransactions", Boolean.TRUE);
				resultMap.put("list", listTransactions(session, sqlCon));
				return;
			} catch (ErrorCodeException | SQLException | BoException | DaoException e) {
				throw new ErrorCodeException("Can't get transaction list", 500, e);
			}
		}

		// A single path parameter "orgs" returns the org and tenant info of the effective org. Any
		// other single parameter is taken as a transaction id, and none or several parameters give
		// the filtered, paged list.
		if (getParamCount() == 1 && "orgs".equals(getParam(0))) {
			// Collections.singletonMap makes resultMap immutable for the rest of this request.
			resultMap = Collections.singletonMap("orglist", OrgTenantUtils.getOrgAndTenantInfos(getEffectiveOrgId(), sqlCon));
			return;
		} else if (getParamCount() == 1) {
			// return details of a SPECIFIC Stripe TA
			try {
				resultMap = getTransactionDetails(session, sqlCon);
				return;
			} catch (SQLException | StatusException | DaoException e) {
				throw new ErrorCodeException("Can't get transaction details", 500, e);
			}
		} else {
			try {
				resultMap = listFilteredTransactions(session, sqlCon);
				return;
			} catch (ErrorCodeException | SQLException | BoException | DaoException e) {
				throw new ErrorCodeException("Can't get transaction list", 500, e);
			}
		}
	}

	@Override
	protected void executePost(final AppContext session, final Connection sqlCon)
			throws SQLException, StatusException, ErrorCodeException
	{
		// updating a TA record requires the access right
		if (!accessChecker.checkAccess("welroren.secsignid.rest.v2.StripeTransaction.getTransactions", session, sqlCon)) {
			throw new ErrorCodeException(
					"User " + accessChecker.getUserName() + " is not allowed to update the Stripe transactions", 403);
		}
		// Only a request with exactly one path parameter, the transaction id, does anything; with
		// none or more, the POST ends without a change.
		if (getParamCount() == 1)
		{
			try {
				refreshTransaction(sqlCon);
			} catch (SQLException | StatusException | DaoException e) {
				throw new ErrorCodeException("Can't update transaction details", 500, e);
			}
		}
	}

	@Override
	protected void executePut(final AppContext session, final Connection sqlCon)
			throws SQLException, StatusException, ErrorCodeException
	{
		if (!accessChecker.checkAccess("welroren.secsignid.rest.v2.StripeTransaction.deleteTransactions", session, sqlCon))
		{
			throw new ErrorCodeException(
					"User " + accessChecker.getUserName() + " is not allowed to delete the Stripe transactions",
					403
			);
		}
		// prepare list of orgs this user can delete transactions in
		List<Long> orgIdsToDeleteIn = OrgDao.getChildOrgIds(getEffectiveOrgId());
		// The list from getChildOrgIds is extended with the effective org itself, the same way
		// listFilteredTransactions adds the session org, so deletions also reach records of the
		// caller's own org.
		orgIdsToDeleteIn.add(getEffectiveOrgId());
		// The first path parameter holds the ids. For example, "12,15" calls deleteByIdAndOrgIds
		// for 12 and then for 15, each together with the allowed org list.
		String[] transactionIds = getParam(0).split(",");
		StripeTADao stripeTaDao = SecPkiSessionRegistry.getInstance().resolve(StripeTADao.class);
		for (String transactionId : transactionIds)
		{
			stripeTaDao.deleteByIdAndOrgIds(orgIdsToDeleteIn, Long.valueOf(transactionId));
		}
	}

	@Override
	public StringBuilder getTemplateBuilder()
	{
		// The "owntransactions" flag from the no-access branch of executeGet is checked first.
		// Next, a single parameter other than "orgs" means the details page. The org list and the
		// filtered list both fall through to the generic "stripetransaction" rendering of the
		// whole resultMap.
		if (resultMap.containsKey("owntransactions"))
		{
			// For the own list only the inner "list" map is rendered, not the flag beside it.
			return renderMap((Map<String, ?>) resultMap.get("list"), "stripetransactionuser", true);
		}
		else if (getParamCount() == 1 && !"orgs".equals(getParam(0)))
		{
			return renderDetailsPage();
		}
		return renderMap(this.resultMap, "stripetransaction", true);
	}

	// --------------------------------------------------------------------------------------------
	// Section : Specific methods for this class
	// --------------------------------------------------------------------------------------------

	private final Map<String, Object> listTransactions(final AppContext session, final Connection sqlCon)
			throws ErrorCodeException, SQLException, BoException, DaoException
	{
		final Long userIdId = accessChecker.getUserIdObject().getId();
		// Transactions are looked up by the logged-in user's id, so a missing id stops here with a
		// NullPointerException before any query.
		Objects.requireNonNull(userIdId, "UserIdId is null");
		Logger.logInfo("Get the list of Stripe Transactions for userIdId " + userIdId);

		//get user's list of completed transactions
		final List<StripeTA> userTaList = SecPkiSessionRegistry.getInstance().resolve(StripeTADao.class)
				.findCompletedSessions(userIdId, getSessionOrgId()
		);
		// A LinkedHashMap keeps the order in which findCompletedSessions returns the records; the
		// keys are the ids as strings.
		final Map<String, Object> mapTa = new LinkedHashMap<>();

		for (final StripeTA userTa : userTaList)
		{
			// The status is set on the bean only for the returned data; nothing in this method
			// writes it back.
			if (null == userTa.getPaymentIntentStatus() && userTa.getPaymentStatus().equals("paid")) {
				// fill in the missing status of paid sessions
				userTa.setPaymentIntentStatus("succeeded");
			}
			final Map<String, Object> taMap = toDataMap(userTa);

			mapTa.put(userTa.getId().toString(), taMap);

			// attach info about the contingent or the subscription if the transaction pertains to one of them
			final StripeTACntngnt cntngnt =
					SecPkiSessionRegistry.getInstance().resolve(StripeTACntngntDao.class).findByStripeTaId(userTa.getId());
			// display price information if available
			if (cntngnt != null)
			{
				// The amount is narrowed to int before formatPrice.
				taMap.put("pricestring",
						StripeClient.formatPrice(cntngnt.getPriceAmount().intValue(), cntngnt.getPriceCurrency())
				);
				// The German title is used when getLanguage is "de" in any letter case, and the
				// English title otherwise.
				taMap.put("title", "de".equalsIgnoreCase(this.getLanguage()) ? cntngnt.getTitleGerman() : cntngnt.getTitleEnglish());
			}
			// A record tied to both a contingent and a subscription shows the subscription's price
			// and the title "Subscription", because these puts overwrite the ones above.
			final StripeSub sub =
					SecPkiSessionRegistry.getInstance().getStripeSubDao().findByStripeTaId(userTa.getId());
			if (sub != null)
			{
				taMap.put("pricestring",
						StripeClient.formatPrice(sub.getPriceAmount().intValue(), sub.getPriceCurrency())
				);
				taMap.put("title", "Subscription");
			}
		}
		return mapTa;
	}

	private final Map<String, Object> listFilteredTransactions(final AppContext session, final Connection sqlCon)
			throws ErrorCodeException, SQLException, BoException, DaoException
	{
		// This repeats the check in executeGet, so the method stays guarded on its own.
		if (!accessChecker.checkAccess("welroren.secsignid.rest.v2.StripeTransaction.getTransactions", session, sqlCon))
		{
			throw new ErrorCodeException(
					"User '" + accessChecker.getUserName() + "' is not allowed to get list of stripe transactions.",
					403
			);
		}
		// Pages hold at most 50 records; the size is fixed and is not taken from the request.
		final long resultsPerPage = 50L;
		Logger.logInfo("Get the list of Stripe Transactions.");
		// filterBean is the query passed to both findMatching and countMatching, filled from the
		// request parameters and the date and org rules below.
		final StripeTA filterBean = new StripeTA();
		// extract filter criteria
		filterBean.setFulfilled(getBoolValue("fulfilled"));
		filterBean.setPaymentType(getParameter("paymentType"));
		filterBean.setPaymentStatus(getParameter("paymentStatus"));
		filterBean.setUserName(getParameter("userName"));
		filterBean.setCheckoutSessionId(getParameter("checkoutSessionId"));
		filterBean.setCheckoutSessionStatus(getParameter("checkoutSessionStatus"));

		Date dateCreatedBegin = null;
		// Both dates are optional, but a given date that parseDate can't read rejects the request
		// with 400 instead of being ignored.
		final String dateCreatedBeginStr = getParameter("dateCreatedBegin");
		if (null != dateCreatedBeginStr) {
			try {
				dateCreatedBegin = parseDate(dateCreatedBeginStr);
			} catch (final ParseException e) {
				throw new ErrorCodeException("Could not parse the specified dateCreatedBegin date to filter Stripe Transactions",
						400, e);
			}
		}

		Date dateCreatedEnd = null;
		final String dateCreatedEndStr = getParameter("dateCreatedEnd");
		if (null != dateCreatedEndStr) {
			try {
				dateCreatedEnd = parseDate(dateCreatedEndStr);
			} catch (final ParseException e) {
				throw new ErrorCodeException("Could not parse the specified dateCreatedEnd date to filter Stripe Transactions",
						400, e);
			}
		}

		// dateCreated as filter criterion depends on what was specified
		if (null != dateCreatedEnd) {
			// Both dates give one dateCreated filter with begin and end, and only an end or only a
			// begin gives a filter with that single date. With neither, no date filter is added.
			if (null != dateCreatedBegin) {
				filterBean.addFilter("dateCreated", 10, dateCreatedBegin, dateCreatedEnd);
			} else {
				filterBean.addFilter("dateCreated", 9, dateCreatedEnd);
			}
		} else if (null != dateCreatedBegin) {
			filterBean.addFilter("dateCreated", 7, dateCreatedBegin);
		}

		// always order descending by dateCreated
		filterBean.setOrderBy("dateCreated DESC");

		// The org parameter is optional. Example: session org 5 with child orgs 7 and 8. No org
		// gives records of 5, 7 and 8; org=7 gives only 7; org=9 is refused with 403.
		final Long org = getLongValue("org");
		final List<Long> orgIds = OrgDao.getChildOrgIds(getSessionOrgId());
		if (org == null) {
			if (orgIds.isEmpty()) {
				// if client has only 1 org, then we do a simple filter on this orgId
				filterBean.setOrgId(getSessionOrgId());
			} else {
				// if multi orgs, then filter on a WHERE clause
				orgIds.add(getSessionOrgId());
				filterBean.addFilter("orgId", 12, orgIds);
			}
		} else {
			// the requested org must be the session org or one of its related orgs
			if (org.equals(getSessionOrgId()) || orgIds.contains(org)) {
				filterBean.setOrgId(org);
			} else {
				throw new ErrorCodeException("The orgid "+org+" is not allowed for this user.", 403);
			}
		}

		// Without a start index the first page is read. For example, start index 100 asks
		// findMatching for at most 50 records from offset 100.
		Long startIndex = getResultListStartIndex();
		final Long maxListSize = resultsPerPage;
		filterBean.setLimit(maxListSize);
		if (null != startIndex) {
			filterBean.setOffset(startIndex);
		} else {
			filterBean.setOffset(0L);
		}
		// look in database
		final List<StripeTA> transactions = SecPkiSessionRegistry.getInstance().resolve(StripeTADao.class)
				.findMatching(filterBean);
		// Entries are keyed by transaction id as a string; the paging keys below share the same
		// map and are told apart only by their names.
		final Map<String, Object> transactionResultMap = new LinkedHashMap<>();
		for (final StripeTA transaction: transactions) {
			final Map<String, Object> orgMap = toDataMap(transaction);
			transactionResultMap.put(transaction.getId().toString(), orgMap);
		}
		// clear limit, order and offset for counting
		filterBean.setLimit(0L);
		filterBean.setOrderBy(null);
		filterBean.setOffset(0L);
		// The total is always queried, but it is returned only when paging is requested.
		final long overallResultCount = SecPkiSessionRegistry.getInstance().resolve(StripeTADao.class)
				.countMatching(filterBean);
		if (isPagingRequested()) {
			transactionResultMap.put("overallResultCount", overallResultCount);
			transactionResultMap.put("resultListMaxLen", maxListSize);
			// This is null when no start index was sent, although the offset used was then 0.
			transactionResultMap.put("resultListStartIndex", startIndex);
		}
		return transactionResultMap;
	}

	private final Map<String, Object> getTransactionDetails(final AppContext session, final Connection sqlCon)
			throws SQLException, StatusException, ErrorCodeException, DaoException
	{
		// The first path parameter is the transaction id.
		final Long id = getParamLong(0);
		Objects.requireNonNull(id, "Stripe Transaction ID is null");
		final StripeTA fullTaBean = SecPkiSessionRegistry.getInstance().resolve(StripeTADao.class).findById(id);
		// A missing record and one outside the effective org's subtree both end in the same 400
		// "Unknown ID"; only the log line shows which org ids were compared.
		if (fullTaBean == null || !OrgTenantUtils.isSameOrgOrDescendant(getEffectiveOrgId(), fullTaBean.getOrgId()))
		{
			Logger.logError("The host org id " + getEffectiveOrgId() + " does not match the BO orgid " + (fullTaBean != null ? fullTaBean.getOrgId() : null));
			throw new ErrorCodeException("Unknown ID", 400);
		}
		// This local map shadows the resultMap field; executeGet assigns the returned map to the
		// field.
		final Map<String, Object> resultMap = new HashMap<>();

		final Map<String, Object> stripetaMap = toDataMap(fullTaBean);
		// the type of the transaction as the number that its details page names
		stripetaMap.put("paymenttype", fullTaBean.paymentMode());
		resultMap.put("stripeta", stripetaMap);

		// try to find contingent and add if found
		final StripeTACntngnt utsc =
				SecPkiSessionRegistry.getInstance().resolve(StripeTACntngntDao.class).findByStripeTaId(id);
		// The contingent is optional and is stored as its own map under "usercontingent".
		if (utsc != null)
		{
			final Map<String, Object> stripeContingentMap = contingentToMap(utsc);
			resultMap.put("usercontingent", stripeContingentMap);
		}

		// try to find subscription and add if found
		final StripeSub stripeSub =
				SecPkiSessionRegistry.getInstance().getStripeSubDao().findByStripeTaId(id);
		// For the subscription only its id is stored, which buildContingentContent later puts into
		// the subscription template.
		if (stripeSub != null)
		{
			resultMap.put("stripesub", stripeSub.getId());
		}

		return resultMap;
	}

	private final Map<String, Object> contingentToMap(
			final StripeTACntngnt userStripeContingent
	) {
		// The contingent is converted with the same toDataMap as the transaction itself.
		return toDataMap(userStripeContingent);
	}

	private final void refreshTransaction(final Connection sqlCon)
			throws SQLException, StatusException, ErrorCodeException, DaoException
	{
		// Uses the same id parameter as the details view.
		final Long id = getParamLong(0);
		Objects.requireNonNull(id, "Stripe Transaction ID is null");
		final StripeTADao taDao = SecPkiSessionRegistry.getInstance().resolve(StripeTADao.class);
		final StripeTA dto = taDao.findById(id);
		// A record of the effective org passes at once. Any other must belong to one of the orgs
		// getChildOrgIds returns for the effective org, otherwise the request fails with 400
		// "Unknown ID".
		if (dto == null || !getEffectiveOrgId().equals(dto.getOrgId()))
		{
			if (dto == null || !OrgDao.getChildOrgIds(getEffectiveOrgId()).contains(dto.getOrgId()))
			{
				Logger.logError("The host org id " + getEffectiveOrgId() + " does not match the BO orgid " + (dto != null ? dto.getOrgId() : null));
				throw new ErrorCodeException("Unknown ID", 400);
			}
		}
		// The checkout session is fetched from Stripe for the effective org, and its "status"
		// field decides the next step.
		var session = StripeClient.retrieveCheckoutSession(dto.getCheckoutSessionId(), getEffectiveOrgId());
		// Only a complete session that is not yet fulfilled goes to the queue. Any other state,
		// including complete and already fulfilled, just updates the stored record from the
		// fetched session.
		if ("complete".equalsIgnoreCase(session.getString("status")) && !dto.isFulfilled())
		{
			// if it's complete and not fulfilled, enqueue it for fulfillment
			if (!StripeFulfillmentQueue.enqueue(session.getString("id")))
			{
				Logger.logError("Can't add Stripe Checkout Session "
						+ session.getString("id") + " to fulfillment queue because the limit is reached."
				);
				throw new ErrorCodeException("Can't fulfill the checkout session because the queue is full", 500);
			}
		}
		else
		{
			// update transaction with data from this refresh
			taDao.updateFromCheckoutSession(session, null, null);
		}
	}

	private final StringBuilder renderDetailsPage()
	{
		// Relies on getTransactionDetails having filled resultMap with "stripeta";
		// getTemplateBuilder routes here on the same single-parameter condition as executeGet.
		StringBuilder builder = loadPattern("pattern/pattern_stripetransaction_details.html");
		final Map<String, Object> stripeta = (Map<String, Object>) resultMap.get("stripeta");
		final Map<String, String> map = toStringMap(stripeta);
		// paymenttype was stored as a Long and is narrowed to int for stripeTaTypeName.
		map.put("%paymenttype%", StripeTaTypeBl.stripeTaTypeName(((Long) stripeta.get("paymenttype")).intValue()));
		map.put("%paymentcontent%", buildContingentContent());
		// liveenv selects the live or the test dashboard base link for the payment.
		if ((Boolean)stripeta.get("liveenv")) {
			map.put("%paymentsintenturl%", "https://dashboard.stripe.com/payments/");
		} else {
			map.put("%paymentsintenturl%", "https://dashboard.stripe.com/test/payments/");
		}
		StringUtils.fillPlaceholders(builder, map, false);
		return builder;
	}

	private @NotNull String buildContingentContent()
	{
		// The contingent takes precedence, so if both keys are present only the contingent
		// template is used; with neither, the placeholder becomes an empty string.
		final Map<String, Object> contingent = (Map<String, Object>) resultMap.get("usercontingent");
		if (contingent != null)
		{
			// contingent
			StringBuilder contingentBuilder = loadPattern("pattern/pattern_stripetransaction_details_user_contingent.html");
			StringUtils.replacePlaceholders(contingentBuilder, toStringMap(contingent));
			return String.valueOf(contingentBuilder);
		}
		else
		{
			Long stripeSubId = (Long) resultMap.get("stripesub");
			if (stripeSubId != null)
			{
				// subscription
				StringBuilder subBuilder = loadPattern("pattern/pattern_stripetransaction_details_subscription.html");
				// The subscription template receives only the %id% placeholder.
				Map<String, String> payloadMap = new HashMap<>();
				payloadMap.put("%id%", stripeSubId.toString());
				StringUtils.replacePlaceholders(subBuilder, payloadMap);
				return String.valueOf(subBuilder);
			}
		}
		return "";
	}
}
