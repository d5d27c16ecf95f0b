package seltato;

import java.net.MalformedURLException;
import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgConfig;
import welroren.http.TCPHostPort;

/**
 * Base class for HTML page rendering.
 */
public abstract class HtmlTemplatePage {

	/**
	 * Base request from which the context needed by the rendering is
	 * retrieved.
	 *
	 */
	protected SecSignIdWebServer request;

	/**
	 *
	 * The file path to the page to be rendered.
	 *
	 */
	protected String htmlPattern;

	/**
	 * The user session active and relating to client. (Can be null)
	 *
	 */
	protected AbstractServerSession session;

	/**
	 * The service provider or locator to recover services
	 */
	protected AppContext serviceLocator;

	/**
	 * The access to organization settings of the current organization defined
	 * by the http request given
	 */
	protected OrgTheme serverInfo;

	/**
	 * The database connection, may be null.
	 */
	protected Connection connection;

	/**
	 * Creates the page for the given request.
	 *
	 * @param request the request that contains the needed infos
	 * @param htmlPattern the file name of the html pattern
	 * @param connection a db connection or null
	 */
	protected HtmlTemplatePage(final SecSignIdWebServer request, final String htmlPattern,
			final Connection connection) {

		// The request is checked first because every later step reads it.
		Objects.requireNonNull(request, "request object is null");
		serviceLocator = AppContext.getAppContext();

		this.connection = connection;
		this.request = request;
		session = request.getServerSession();
		// The session must be assigned before this line, because getOrganizationId() prefers the
		// session.
		serverInfo = serviceLocator.getOrgTheme(getOrganizationId());

		// Only non-null values are registered as request-scoped.
		if (connection != null) {
			final SecPkiSessionRegistry registry = SecPkiSessionRegistry.getInstance();
			registry.registerRequestScoped(Connection.class, connection);
		}

		if (session != null) {
			final SecPkiSessionRegistry registry = SecPkiSessionRegistry.getInstance();
			registry.registerRequestScoped(AbstractServerSession.class, session);
		}

		// This runs last, so a null pattern throws after registration. Subclasses may replace the
		// pattern after construction.
		setHtmlPattern(htmlPattern);
	}

	protected void setHtmlPattern(final String htmlPattern) {
		this.htmlPattern = Objects.requireNonNull(htmlPattern, "HTML pattern filename is null.");
	}

	protected String getHtmlPattern() {
		return htmlPattern;
	}

	public boolean isCacheable() {
		return false;
	}

	/**
	 * Method to know if the htmlPattern requested is an admin dashboard process
	 * by nature or not.
	 *
	 * @return true if the request is a {@code RestRequestHandler}
	 */
	protected boolean isAdminRequest() {
		return this.request instanceof RestRequestHandler;
	}

	/**
	 * Returns the request cast for the admin dashboard. It is the good practice
	 * to check {@code isAdminRequest()} before calling this method.
	 *
	 * @return the receiver request field properly casted for admin dashboard.
	 */
	protected RestRequestHandler getAdminRequest() {
		return (RestRequestHandler) request;
	}

	protected AbstractServerSession getSession() {
		return session;
	}

	/**
	 * Returns the query string created of the given {@code AuthSession2}. The
	 * result will be as follows ->
	 * secsignid={0}&requestid={1}&authsessionid={2}&authsessionstate={3}&idserverurl={4}&
	 *
	 * @param authSessionQuery the {@code AuthSession2}
	 */
	protected String buildAuthSessionQuery(AuthSession2 authSessionQuery) {
		// Requires a session, which is dereferenced below. Values are concatenated without URL
		// encoding.
		final ServerOptions serverOptions = AppContext.getAppContext().getServerOptions();
		final Long orgId = getOrganizationId();
		TCPHostPort mobileHostPort;
		try {
			mobileHostPort = serverOptions.getMobileHostPort(orgId);
		} catch (MalformedURLException e) {
			// A missing mobile host port is rethrown as IllegalArgumentException that keeps the
			// cause.
			throw new IllegalArgumentException("Could not create the auth session string because the mobile host port is not set: " + e.getMessage(), e);
		}

		return "secsignid=" + session.getSecSignId() + "&"
				+ "requestid=" + session.getSessionId() + "&"
				+ "authsessionid=" + authSessionQuery.getAuthSessionId() + "&"
				+ "authsessionstate=" + authSessionQuery.getState() + "&"
				+ "idserverurl=" + mobileHostPort + "&";
	}

	protected String getLanguage() {
		return request.getLanguage();
	}

	@NotNull
	protected Long getOrganizationId() {

		// When a session exists, it takes precedence over the request's organization id.
		if (session != null)
			return session.getOrgId();

		return request.getOriginId();
	}

	protected Long getSessionUserId() {

		// Returns null when there is no session or no user.
		if (session == null || session.getUserIdObject() ==  null)
			return null;

		return session.getUserIdObject().getId();
	}

	/**
	 * Loads the template and fills its placeholders.
	 *
	 * @return the content of the loaded file filled with placeholders, or an
	 * empty StringBuilder if no template was loaded.
	 *
	 */
	public final StringBuilder render() {
		// A null template gives an empty result. Exceptions thrown while filling are logged, and
		// the partly filled content is still returned.
		final StringBuilder pageContent = this.loadTemplate();
		if (pageContent == null)
			return new StringBuilder();

		try {
			this.fillPlaceholders(pageContent);
		} catch (Exception e) {
			Logger.logException(e, "Cannot replace site values in html template");
		}
		return pageContent;
	}

	protected StringBuilder loadTemplate() {
		return loadPattern(htmlPattern);
	}

	protected static void insertAtMarker(final CharSequence fragment, final StringBuilder html, final String marker) {
		// Only the first occurrence is replaced, and a missing marker changes nothing. A null
		// fragment is inserted as the text "null".
		final int offset = html.indexOf(marker);
		if (offset > -1) {
			html.replace(offset, offset + marker.length(), "");
			html.insert(offset, fragment);
		}
	}

	protected StringBuilder loadPatterns(final String... htmlPatterns) {
		StringBuilder content = null;
		// The first pattern is the base and later ones are appended after a newline. A null later
		// pattern appends "null", and an empty argument list returns null.
		for (final String pattern : htmlPatterns)
			if (content == null)
				content = loadPattern(pattern);
			else
				content.append('\n').append(loadPattern(pattern));
		return content;
	}

	protected StringBuilder loadPattern(final String htmlPattern) {
		return this.loadPatternCached(htmlPattern, true);
	}

	/**
	 * Loads the given pattern through the request.
	 *
	 * @return the pattern text
	 */
	protected StringBuilder loadPatternCached(final String htmlPattern, final boolean cache) {
		return request.buildPatternText(htmlPattern, cache);
	}

	public HttpResponse getTemplate() {
		return null;
	}

	/**
	 * Fills the common placeholders.
	 *
	 * @param pageContent Set of all placeholders. Request error message,
	 * organization infos, text values, templates, scripts etc.
	 */
	protected void fillPlaceholders(final StringBuilder pageContent) {
		// A null builder is ignored.
		if (pageContent == null) {
			return;
		}
		final String csrftoken;
		final String secSignId;
		if (session != null) {
			csrftoken = session.getCsrfToken();
			secSignId = session.getSecSignId();
		} else {
			csrftoken = null;
			secSignId = null;
		}
		Long sessionuserid = null;
		String sessionsecsignid = null;
		if (session != null && session.isActive()) {
			if (session.getUserIdObject() != null) {
				sessionuserid = session.getUserIdObject().getId();
			}
			sessionsecsignid = session.getSecSignId();
		}
		final Map<String, String> placeHolders = new HashMap<>();

		final StringBuilder messagesSb = new StringBuilder();
		final Iterator<String> messageIterator = request.getMessageIterator();
		while (messageIterator.hasNext()) {
			final String msg = messageIterator.next();
			if (msg != null) {
				// Double quotes become single quotes, and several messages are joined with spaces.
				messagesSb.append(msg.replaceAll("\"", "'"));
				if (messageIterator.hasNext()) {
					messagesSb.append(" ");
				}
			}
		}
		placeHolders.put("%errormessage%", messagesSb.toString());

		final Long orgId = getOrganizationId();
		if (orgId == null) {
			placeHolders.put("%sessionorgid%", "");
		} else {
			placeHolders.put("%sessionorgid%", String.valueOf(orgId));
		}

		if (secSignId == null) {
			placeHolders.put("%secsignid%", "");
		} else {
			placeHolders.put("%secsignid%", secSignId);
		}
		if (sessionsecsignid == null) {
			placeHolders.put("%loggedinsecsignid%", "");
			placeHolders.put("%loggedinsecsignidurlencoded%", "");
		} else {
			placeHolders.put("%loggedinsecsignid%", sessionsecsignid);
			placeHolders.put("%loggedinsecsignidurlencoded%", StringUtils.urlEncode(sessionsecsignid));
		}

		if (sessionuserid == null) {
			placeHolders.put("%loggedinuserid%", "");
		} else {
			placeHolders.put("%loggedinuserid%", sessionuserid.toString());
		}

		placeHolders.put("%csrf-token%", csrftoken);

		OrgConfig config = serverInfo.getConfig(connection);
		final Map<String, Object> orgConfigToHtmlMap = BusinessLogic.boToMap(config);
		// Later puts overwrite earlier keys. Order matters: org config comes first, and the
		// request's extra parameters come last and win.
		placeHolders.putAll(DashboardLoginRouter.toTemplateMap(orgConfigToHtmlMap));

		final String language = this.getLanguage();
		placeHolders.put("%lang%", language);
		placeHolders.put("%serverlang%", serverInfo.getOrgName(connection));
		placeHolders.put("%serverurl%", serverInfo.getOrgIdText());

		placeHolders.put("%secsignidserverversion%", SessionServer.getVersion());

		/*
		 * the OrgTheme source depends on the request type and the cached texts
		 */
		final OrgTheme handlerServerInfo;
		// For a SamlIdpHandler request the session's cached texts are used when a session exists.
		if (request instanceof SamlIdpHandler && session != null && session.hasCachedMap("texts"))
			handlerServerInfo = ((SamlIdpHandler) request).createSession(session.getCachedMap("texts"), config);
		else
			handlerServerInfo = serverInfo;

		placeHolders.put("%secsignidservername%", handlerServerInfo.getLocalizedText(language, connection));
		// Both placeholders get the same localized text.
		placeHolders.put("%servicename%", handlerServerInfo.getLocalizedText(language, connection));
		
		placeHolders.put("%dashboardname%", handlerServerInfo.getDashboardName(language, connection));
		placeHolders.put("%signatureportalname%", handlerServerInfo.getSignaturePortalName(language, connection));
		placeHolders.put("%spdashboardname%", handlerServerInfo.getSignaturePortalDashboardName(language, connection));
		placeHolders.put("%portalname%", handlerServerInfo.getPortalName(language, connection));

		placeHolders.putAll(DashboardLoginRouter.toTemplateMap(handlerServerInfo.getImageDataUrls(connection)));

		// Template variables
		placeHolders.putAll(DashboardLoginRouter.toTemplateMap(handlerServerInfo.getTemplateVariables(language, connection)));

		placeHolders.putAll(DashboardLoginRouter.toTemplateMap(handlerServerInfo.getTextValues(language, connection, "metaKeywords", "metaDescription")));

		//add the redirect target
		placeHolders.put("%redirect%", this.getRedirectUrl());

		// append extra parameters for the html pattern
		placeHolders.putAll(this.request.getExtraParameters());

		// add custom scripts and css files to the page and append them
		if(htmlPattern.endsWith(".html")) {
			addCustomIncludes(placeHolders);
		}

		Set<String> notFoundTags = new HashSet<>();
		StringUtils.replacePlaceholders(pageContent, placeHolders, notFoundTags, false);

		// Messages are cleared only when the page has no %errormessage% slot.
		if (notFoundTags.contains("%errormessage%")) {
			request.clearMessages();
		}
		/* FavIcon special substitution */
		final Map<String, String> faviconValues = new HashMap<>();

		// Favicon priority: the org favicon when there is no custom theme, then the stored custom
		// logo, then the icon referenced by the metatags template. Any failure leaves both values
		// empty.
		if (!serverInfo.hasCustomTheme() && serverInfo.getConfig(connection).getFavIconId() != null) {
			faviconValues.put("@{favicon}", StringUtils.nullToEmpty(serverInfo.getFaviconUrl(connection)));
			faviconValues.put("@{faviconmimetype}", StringUtils.nullToEmpty(serverInfo.getFaviconMimeType(connection)));
		} else if (serverInfo.getCustomLogoUrl() != null) {

			faviconValues.put("@{favicon}", serverInfo.getCustomLogoUrl());
			faviconValues.put("@{faviconmimetype}", StringUtils.nullToEmpty(serverInfo.getCustomLogoDigest()));
		} else {
			faviconValues.put("@{favicon}", "");
			faviconValues.put("@{faviconmimetype}", "");
			try {
				final String metatagsPage = "template_metatags_admin.html";
				final HttpResponse mtp = WebServer.loadResource(metatagsPage, serverInfo.getOrgId(), true);
				if (mtp != null && mtp.getContent() != null) {
					final String fiPat = CustomLayout.parseIconHref(mtp.getContent());
					if (fiPat != null) {
						final HttpResponse htp = WebServer.loadResource(fiPat, serverInfo.getOrgId(), true);
						if (htp != null && htp.getContent() != null) {
							// The icon is embedded as Base64, its hash fills the mime type slot,
							// and the content is stored with setCustomLogo.
							faviconValues.put("@{favicon}", Base64Encoder.encode(htp.getContent()));
							faviconValues.put("@{faviconmimetype}", StringUtils.nullToEmpty(HashEncoder.hash(htp.getContent())));
							serverInfo.setCustomLogo(htp.getContent());
						}
					}
				}
			} catch (Exception e) {
				Logger.logException(e, "Cannot get favicon from metatags template");
			}
		}

		// This second pass handles the @{...} placeholders after the main replacement.
		StringUtils.replacePlaceholders(pageContent, faviconValues);
	}

	/**
	 * Adds the custom.css and custom.js includes when the organization has a
	 * custom theme.
	 *
	 */
	private final void addCustomIncludes(Map<String, String> placeHolders) {
		if (serverInfo.hasCustomTheme()) {
			// The server version in the query string makes the URL change with each version.
			placeHolders.put("%css_cust_include%", "<link rel='stylesheet' href='/custom.css?v=" + SessionServer.getVersion() + "' type='text/css' />");
			placeHolders.put("%js_cust_include%", "<script type='text/javascript' src='/custom.js?v=" + SessionServer.getVersion() + "'></script>");
		} else {
			placeHolders.put("%css_cust_include%", "");
			placeHolders.put("%js_cust_include%", "");
		}
	}

	protected String getRedirectUrl() {
		String redirect = request.getRedirectTarget();
		if (redirect != null) {
			// Decoding before encoding keeps an already encoded target from being encoded twice.
			redirect = StringUtils.urlEncode(StringUtils.urlDecode(redirect));
		}
		return redirect;
	}

}
