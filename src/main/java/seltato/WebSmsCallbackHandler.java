/*
 * Receives an SMS delivery-report callback posted as JSON and only logs it. The fields
 * senderAddress, deliveryReportMessageStatus, sentOn and deliveredOn are checked in that order.
 * The first missing field ends processing with an error log that includes the JSON.
 * clientMessageId is optional.
 */
package seltato;

public class WebSmsCallbackHandler extends SecSignIdWebServer {

	/******************************************************************************************
	 * constructor for a specific client request
	 *****************************************************************************************/
	protected WebSmsCallbackHandler(ServerConnection req, HttpRequest3 path, RequestPath resp,
			Long originId, AbstractServerSession sess) {
		super(req, path, resp, originId, sess);
	}

	@Override
	protected boolean usesTransaction() {
		// No transaction is opened, because this handler reads only the request body and writes
		// only log lines.
		return false;
	}

	@Override
	protected void dispatchRequest() {
		handleCallback();
	}

	private final void handleCallback() {
		final JsonObject json = getRequest().getJsonBody();
		// A body without JSON is logged and then ignored.
		if (null == json) {
			Logger.logError("The websms.at notification callback request does not contain JSON data in its body.");
			return;
		}
		
		final String senderAddress = json.getString("senderAddress");
		if (null == senderAddress) {
			Logger.logError("The websms.at notification callback does not contain senderAddress: " + json);
			return;
		}

		final String deliveryStatus = json.getString("deliveryReportMessageStatus");
		if (null == deliveryStatus) {
			Logger.logError("The websms.at notification callback does not contain deliveryReportMessageStatus: " + json);
			return;
		}

		final String sentOn = json.getString("sentOn");
		if (null == sentOn) {
			Logger.logError("The websms.at notification callback does not contain sentOn: " + json);
			return;
		}

		final String deliveredOn = json.getString("deliveredOn");
		if (null == deliveredOn) {
			Logger.logError("The websms.at notification callback does not contain deliveredOn : " + json);
			return;
		}

		// This value is not checked, so a missing id appears as "null" in the log line, since
		// string concatenation prints null that way.
		final String clientMessageId = json.getString("clientMessageId");
		
		Logger.logInfo("Received notification from websms.at. The SMS to '" + senderAddress 
				+ "' sent on '" + sentOn + "' has been delivered on '" + deliveredOn 
				+ "' with status '" + deliveryStatus + "' and client message ID '" + clientMessageId + "'.");
	}

}
