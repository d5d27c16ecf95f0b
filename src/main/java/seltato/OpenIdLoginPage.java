/*
 * Starts a single-sign-on request on GET by parsing the SAMLRequest and RelayState parameters into
 * a new type-23 SamlSession. When a server session already exists, that SamlSession is set up for
 * the current account, marked SSO-pending and its steps run at once. Otherwise an empty
 * SamlSession only stores the parsed request for later steps. POST and PUT are always rejected.
 */
package seltato;

import java.sql.Connection;
import java.util.Set;

public class OpenIdLoginPage extends RestRequestHandler implements Marker4
{
	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return getOnlyMethods;
	}

	@Override
	protected void executeGet(AppContext p_base, Connection connection) throws ErrorCodeException
	{
		HttpRequest3 request = this.getHttpRequest();
		// A login request with redirect enabled needs no session here
		if (!this.isRedirectEnabled() || !this.getParam(0).equalsIgnoreCase("login")) {
			if (this.getCurrentServerSession() != null) {
				// We store the relay and the request
				SamlSession session = (SamlSession) this.openSession(null, getCurrentServerSession().getSessionUserName(), 23, true);
				try
				{
					SamlRequestHandler requestHandler = new SamlRequestHandler(p_base);
					requestHandler.parseRequest(request.getParameter("SAMLRequest"), !request.isRedirectBinding(), this.getEffectiveOrgId(), connection);
					requestHandler.setRelayState(request.getParameter("RelayState"));
					session.initialize(requestHandler);
					// setUp takes the account from the handler's previous session, so
					// this.authSession must be replaced only afterwards.
					session.setUp(this.authSession.getSecSignIdBo(), this, p_base, connection);
					session.setSsoPending(true);
					this.authSession = session;
				}
				catch (SamlException e1)
				{
					Logger.logException(e1, "SAMLException on retry to reuse the active dashboard session");
					throw new ErrorCodeException(e1.getMessage(), e1);
				}
				try
				{
					// The steps run with no state, method or profile; the return keeps the code
					// below from opening a second session.
					resultMap.putAll(session.runSteps(null, null, "", this, AppContext.getCurrent(), connection));
					return;
				}
				catch (Exception e)
				{
					throw new ErrorCodeException(e.getMessage(), e);
				}
			}

			this.authSession = this.openSession(null, null, 23, true);
			try
			{
				SamlSession session = (SamlSession) this.authSession;
				SamlRequestHandler requestHandler = new SamlRequestHandler(p_base);
				requestHandler.parseRequest(request.getParameter("SAMLRequest"), !request.isRedirectBinding(), this.getEffectiveOrgId(), connection);
				requestHandler.setRelayState(request.getParameter("RelayState"));
				session.initialize(requestHandler);
				this.authSession = session;
			}
			catch (Exception e)
			{
				// Any failure while parsing or initializing is reported with the code 6 and the
				// original cause.
				throw new ErrorCodeException("OpenID Connect Authorization Code Flow's Authentication Request failed to create a session due to '" + e.getMessage() + "'.",
						6, e);
			}
		}
	}

	@Override
	protected void executePost(AppContext p_base, Connection connection) throws ErrorCodeException
	{
		throw this.methodNotAllowedError();
	}

	@Override
	protected void executePut(AppContext p_base, Connection connection) throws ErrorCodeException
	{
		throw this.methodNotAllowedError();
	}
	
}
