package seltato;

/**
 * This class provides the factory method to create and initialize a handler for HTTP requests.
 * 
 */
public class HandlerFactory {

	/**
	 * Handles the incoming HTTP request with the corresponding HTTP response handler.
	 * @param reqHandler the generic (incoming) HTTP request handler
	 * @return the HTTP request handler for the requested path
	 * (or the given handler itself if none is found)
	 */
	public static HttpRequestHandler createHandler(HttpRequestHandler reqHandler) {
		final ServerConnection connection = reqHandler.getConnection();
		final RequestPath httpRes = reqHandler.getPath();
		final HttpRequest3 httpCtx = reqHandler.getRequest();
		final Long originId = reqHandler.getOriginId();
		AbstractServerSession tracerConnection = null;
		// Only an SecSignIdWebServer has a server session to hand on. For any other handler
		// the new handler gets null.
		if (reqHandler instanceof SecSignIdWebServer) tracerConnection = ((SecSignIdWebServer) reqHandler).resolveServerSession();
		// Starts as true, so the finally block also closes reqHandler when a handler constructor
		// throws. Only the two fall-through branches reset it.
		boolean replaced = true;
		try {
			// The checks are tried in order and the first match wins. Reordering them changes
			// which handler serves a path that matches more than one check.
			HttpRequestHandler h = null;
			// Without path information the incoming handler serves the request itself and stays
			// open.
			if (httpRes == null || httpRes.isEmpty()) {
				replaced = false;
				h = reqHandler;
			}
			else if (httpRes.isRestPath())
				h = RestRequestFactory.create(connection, httpCtx, httpRes, originId, tracerConnection);
			else if (httpRes.isSamlEndpoint())
				h = new SamlIdpRequestHandler(connection, httpCtx, httpRes, originId, tracerConnection);
			else if (httpRes.isOpenIdEndpoint())
				h = new OidcRequestHandler(connection, httpCtx, httpRes, originId, tracerConnection);
			else if (httpRes.isSamlBrokerEndpoint() || httpRes.isSamlServiceProviderMeta())
				h = new SamlIdentityBrokerHandler(connection, httpCtx, httpRes, originId, tracerConnection);
			else if (httpRes.isBrokerEndpoint())
				h = new OidcIdentityBrokerHandler(connection, httpCtx, httpRes, originId, tracerConnection);
			else if (httpRes.isSecSignAppApi())
				h = new MobileAuthRequestHandler(connection, httpCtx, httpRes, originId, tracerConnection);
			else if (httpRes.isMetrics())
				h = new MetricsRequestHandler(connection, httpCtx, httpRes, originId, tracerConnection);
			else if (httpRes.isSoap())
				h = new SamlEnabledTask(connection, httpCtx, httpRes, originId, tracerConnection);
			else if (httpRes.isSecPkiApi())
				h = new SamlDisabledTask(connection, httpCtx, httpRes, originId, tracerConnection);
			else if (httpRes.isEidEndpoint())
				h = new EidRequestHandler(connection, httpCtx, httpRes, originId, tracerConnection);
			else if (httpRes.isWebSmsCallback())
				h = new WebSmsCallbackHandler(connection, httpCtx, httpRes, originId, tracerConnection);
			else {
				// For an unknown endpoint, the caller's handler is kept and not closed.
				replaced = false;
				h = reqHandler;
			}
			return h;
		}
		finally {
			// the original handler is closed unless it handles the request itself
			if (replaced)
				reqHandler.close();
		}
	}

}
