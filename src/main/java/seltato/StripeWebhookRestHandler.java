/*
 * Handles POST calls from Stripe without a login. The raw body is checked with an HMAC-SHA256
 * signature against the effective org's webhook secret before it is parsed, and the event "type"
 * then decides the action. Expired checkout sessions update the stored transaction directly.
 * Completed or asynchronously settled sessions, and the subscription and invoice events, put a
 * Stripe id on StripeFulfillmentQueue. A failed asynchronous payment first stores a user
 * notification. A missing secret, a bad signature, an unparsable event, a missing object id or a
 * full queue each end the request with an ErrorCodeException.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.StripeTA;

/**
 * Receives Stripe WebHook events, verifies their signature and enqueues the referenced
 * checkout sessions and subscriptions for fulfillment.
 */
public class StripeWebhookRestHandler extends RestRequestHandler
{
	// --------------------------------------------------------------------------------------------
	// Section : Overridden methods from RestRequestHandler
	// --------------------------------------------------------------------------------------------

	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return postOnlyMethods;
	}

	/**
	 * The payment provider calls without a login; the signature of its event is checked instead.
	 */
	@Override
	protected boolean isLoginRequired(final Connection sqlCon)
	{
		return false;
	}

	@Override
	protected void executeGet(final AppContext session, final Connection sqlCon)
			throws SQLException, StatusException, ErrorCodeException
	{
		throw methodNotAllowedError();
	}

	@Override
	protected void executePost(final AppContext session, final Connection sqlCon)
			throws SQLException, StatusException, ErrorCodeException
	{
		// The body is kept as the exact UTF-8 text received, because the signature is checked on
		// these characters and not on the parsed JSON.
		final String body = new String(getRequest().getBody(), StandardCharsets.UTF_8);
		// Only the first Stripe-Signature header value is used.
		final String sigHeader = getRequest().getHeaderValues("Stripe-Signature")[0];
		String endpointSecret = SecPkiSessionRegistry.getInstance().getStripeConfigService().getWebhookSecret(getEffectiveOrgId());
		if (endpointSecret == null)
		{
			Logger.logError("Can't get the WebHook Secret so we can't process the event: " + body);
			throw new ErrorCodeException("Webhook Secret not configured", 500);
		}
		// Verification runs before parsing, so a body whose signature doesn't match never reaches
		// the event handling below.
		verifySignature(sigHeader, body, endpointSecret);
		final JsonObject event;
		try {
			event = JsonParser.parse(body);
		} catch (JsonParseException e) {
			Logger.logError("Can't parse the WebHook event: " + body);
			throw new ErrorCodeException("Webhook event can't be parsed", 500, e);
		}
		final String type = event.getString("type");
		Logger.logVerbose("Received WebHook Event " + type);
		switch (type)
		{
			// if the payment is expired, nothing to do but get the status into database.
			case "checkout.session.expired":
				// Expired sessions are not queued; the record is updated straight from the event's
				// data.object.
				updateCheckoutSession(extractObject(event));
				break;
			case "checkout.session.async_payment_failed":
				// inform the user about the failed payment, then enqueue the session like a completed one
				applyContingentSignature(extractObjectId(event), session, sqlCon);
				// NO BREAK
			case "checkout.session.completed" :
			case "checkout.session.async_payment_succeeded" :
				// enqueue the checkout session for fulfillment
				Logger.logVerbose(body);
				// Three event types share this path, and each queues the data.object id, which is
				// the checkout session id.
				final String checkoutSessionId = extractObjectId(event);
				Logger.logInfo("Adding Checkout Session " + checkoutSessionId + " to fulfillment queue for WebHook Event " + type);
				enqueueStripeId(checkoutSessionId);
				break;
			case "customer.subscription.created":
				// nothing to do
				break;
			case "customer.subscription.updated":
			case "customer.subscription.deleted":
			case "customer.subscription.paused":
			case "customer.subscription.resumed":
			case "customer.subscription.pending_update_applied":
			case "customer.subscription.pending_update_expired":
			case "customer.subscription.trial_will_end":
				// enqueue the subscription for fulfillment
				Logger.logVerbose(body);
				// For these events data.object is the subscription, so its own id is queued.
				final String newSubId = extractObjectId(event);
				Logger.logInfo("Adding Subscription " + newSubId + " to fulfillment queue for WebHook Event " + type);
				enqueueStripeId(newSubId);
				break;
			case "invoice.paid":
			case "invoice.payment_failed":
			case "invoice.payment_action_required":
			case "invoice.marked_uncollectible":
			case "invoice.payment_succeeded":
				Logger.logVerbose(body);
				final String invoiceId = extractObjectId(event);

				// For invoice events the invoice's "subscription" field is queued instead of the
				// invoice id; an invoice without one is only logged.
				var invoice = extractObject(event);
				//subscription can be null if the invoice is NOT associated with a subscription
				var invoiceSubId = invoice.getString("subscription");
				if (null != invoiceSubId) {
					Logger.logInfo("Adding Subscription " + invoiceSubId + " to fulfillment queue for WebHook Event " + type);
					enqueueStripeId(invoiceSubId);
				}
				break;
			default :
				// Unknown types are only logged as a warning, and the request still ends normally.
				Logger.logWarning("Unhandled event type: " + type);
		}
	}

	/**
	 * Reads data.object.id, the id of whichever object the event carries: a checkout session, a
	 * subscription or an invoice. An AuthException2 from the lookup or a null id both give a 500.
	 */
	private static @NotNull String extractObjectId
			(
					final @NotNull JsonObject event
			)
			throws ErrorCodeException
	{
		final String checkoutSessionId;
		try {
			checkoutSessionId = event.getObject("data").getObject("object").getString("id");
		} catch (AuthException2 e) {
			Logger.logError("Can't get the id from the WebHook event: " + event);
			throw new ErrorCodeException("Can't get the id from the WebHook event", 500 , e);
		}
		if (null == checkoutSessionId)
		{
			Logger.logError("Can't get the id from the WebHook event: " + event);
			throw new ErrorCodeException("Can't get the id from the WebHook event", 500);
		}
		return checkoutSessionId;
	}

	/**
	 * Performs the same lookup but stops one step earlier and returns data.object itself; it is
	 * used for expired checkout sessions and for invoices.
	 */
	private static @NotNull JsonObject extractObject
			(
					final @NotNull JsonObject event
			)
			throws ErrorCodeException
	{
		final JsonObject object;
		try {
			object = event.getObject("data").getObject("object");
		} catch (AuthException2 e) {
			Logger.logError("Can't get the object from the WebHook event: " + event);
			throw new ErrorCodeException("Can't get the checkout session object from the WebHook event", 500 , e);
		}
		if (null == object)
		{
			Logger.logError("Can't get the object from the WebHook event: " + event);
			throw new ErrorCodeException("Can't get the object from the WebHook event", 500);
		}
		return object;
	}

	/**
	 * The header is a comma-separated list of key=value parts. t holds the time in seconds and
	 * each v1 holds a candidate signature, while other keys are ignored. Example:
	 * "t=1000,v1=ab,v0=cd" gives the timestamp "1000" and the signatures [ab].
	 */
	private static void verifySignature
	(
			final @NotNull String sigHeader,
			final @NotNull String body,
			final @NotNull String endpointSecret
	)
		throws ErrorCodeException
	{
		Objects.requireNonNull(sigHeader, "Can't verify webhook signature because the header is null");
		Objects.requireNonNull(body, "Can't verify webhook signature because the payload is null");
		Objects.requireNonNull(endpointSecret, "Can't verify webhook signature because the endpoint secret is null");
		String timestamp = null;
		final List<String> signatures = new LinkedList<>();
		// Parse out the timestamp and expected signatures:
		for (final String part : sigHeader.split(",")) {
			final String[] lilparts = part.split("=");
			switch (lilparts[0])
			{
				case "t" :
					timestamp = lilparts[1];
					break;
				case "v1" :
					signatures.add(lilparts[1]);
					break;
				default :
			}
		}
		// A header without t or without any v1 is rejected with 400 before any HMAC is computed.
		if (null == timestamp || signatures.isEmpty())
		{
			throw new ErrorCodeException("Can't verify webhook signature because the header is wrong: " + sigHeader, 400);
		}
		// Then, prepare the signedPayload string:
		final String signedPayload = timestamp + '.' + body;
		// Hmac(signedPayload, secret)
		final var hmac = new Hmac(new Sha256Digest()).computeMac(signedPayload.getBytes(StandardCharsets.UTF_8), endpointSecret.getBytes(StandardCharsets.UTF_8));
		// The HMAC of "t.body" keyed with the secret is compared as lowercase hex, because
		// contains compares the strings exactly.
		String hexHmac = HexUtil.toHex(hmac).toLowerCase();
		// And Compare the signatures:
		if (!signatures.contains(hexHmac))
		{
			throw new ErrorCodeException("Can't verify webhook signature. HMAC is not equal to v1 "+String.join(", ", signatures), 400);
		}
		// Check the timestamp:
		final Date timestampDt = new Date(Long.valueOf(timestamp)*1000);
		// t is in seconds and is multiplied by 1000 for Date, so t=1000 becomes 1,000,000 ms after
		// the epoch. It must lie between five minutes before and five minutes after now.
		final Date minusD = DateUtils.minutesFromNow(-5);
		final Date plusD = DateUtils.minutesFromNow(5);
		if (timestampDt.before(minusD) || timestampDt.after(plusD))
		{
			throw new ErrorCodeException("Can't verify webhook signature because time difference is not tolerated: " + timestampDt, 400);
		}
	}

	/**
	 * Fails with 500 when enqueue returns false, so the event is answered with an error instead of
	 * being dropped.
	 */
	private static void enqueueStripeId
	(
			final @NotNull String checkoutSessionId
	)
		throws ErrorCodeException
	{
		if(!StripeFulfillmentQueue.enqueue(checkoutSessionId))
		{
			Logger.logError("Can't add Stripe ID "
					+ checkoutSessionId + " to fulfillment queue because the limit is reached."
			);
			throw new ErrorCodeException("Can't fulfill the stripe event because the queue is full", 500);
		}
	}

	// runs before the transaction has been fulfilled, because this is where we learn that the payment failed;
	// the user is informed immediately.
	private static void applyContingentSignature
	(
			final @NotNull String checkoutSessionId,
			final @NotNull AppContext session,
			final @NotNull Connection sqlCon
	)
		throws ErrorCodeException
	{
		// The transaction must exist for this checkout session, else requireNonNull throws a
		// NullPointerException rather than an ErrorCodeException.
		StripeTA ta = SecPkiSessionRegistry.getInstance().resolve(StripeTADao.class).findByCheckoutSessionId(checkoutSessionId);
		Objects.requireNonNull(ta, () -> "StripeTA not found for Checkout Session ID "+checkoutSessionId);
		final Long userId = ta.getUserId();
		final Long orgId = ta.getOrgId();
		// A notification is stored only when the record has both a user and an org; otherwise
		// nothing is stored here, and executePost still queues the session.
		if (null != userId && null != orgId)
		{
			NotificationService notificationService = new NotificationService(session);
			notificationService.persistNotification(
					new StripeTransactionPage(userId, orgId, StripeTransactionPage.StripeTransactionType.SIGNATURE_CONTINGENT),
					sqlCon
			);
		}
	}

	private static void updateCheckoutSession
	(
			final @NotNull JsonObject checkoutSession
	)
		throws ErrorCodeException
	{
		Logger.logInfo("Updating Stripe Checkout Session ID " + checkoutSession.getString("id"));
		// The whole checkout session object from the event goes to the DAO, and the two other
		// arguments are passed as null.
		SecPkiSessionRegistry.getInstance().resolve(StripeTADao.class).updateFromCheckoutSession(checkoutSession, null, null);
	}

	@Override
	protected void executePut(final AppContext session, final Connection sqlCon)
			throws SQLException, StatusException, ErrorCodeException
	{
		throw methodNotAllowedError();
	}
}
