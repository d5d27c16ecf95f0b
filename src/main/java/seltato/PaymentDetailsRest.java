/*
 * Serves a payment details page over GET. executeGet only checks that payments are licensed, and
 * getTemplateBuilder fills the placeholders of an HTML template from resultMap.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

public class PaymentDetailsRest extends RestRequestHandler {


	/* (non-Javadoc)
	 * @see seltato.RestRequestHandler#getAllowedMethods()
	 */
	@Override
	protected Set<Integer> getAllowedMethods() {
		return getOnlyMethods;
	}

	/* (non-Javadoc)
	 * @see seltato.RestRequestHandler#executeGet(seltato.AppContext, java.sql.Connection)
	 */
	@Override
	protected void executeGet(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {


		// Without the payment licence, an error is logged and the request fails with 503.
		// Otherwise this method adds nothing to resultMap.
		if (!appContext.getLicence().isPaymentEnabled()) {
			Logger.logError("Payment is not enabled in your licence file. Please call ExampleVendor for a licence upgrade.");
			throw new ErrorCodeException("Payment not enabled on the server.", HttpServletResponse.SC_SERVICE_UNAVAILABLE);
		}
	}

	/* (non-Javadoc)
	 * @see seltato.RestRequestHandler#executePost(seltato.AppContext, java.sql.Connection)
	 */
	@Override
	protected void executePost(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {
		throw methodNotAllowedError();
	}

	/* (non-Javadoc)
	 * @see seltato.RestRequestHandler#executePut(seltato.AppContext, java.sql.Connection)
	 */
	@Override
	protected void executePut(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {
		throw methodNotAllowedError();
	}

	@Override
	public StringBuilder getTemplateBuilder() {
		// resultMap is converted to a map of strings, and its entries replace the matching
		// placeholders in the loaded template.
		StringBuilder data = loadTemplate("pattern/pattern_payments_details.html");
		StringUtils.replacePlaceholders(data, toStringMap(resultMap));
		return data;
	}

}
