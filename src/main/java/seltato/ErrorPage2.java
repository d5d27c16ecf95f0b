package seltato;

import java.sql.Connection;

/**
 * This class is used to return to the user an error page related to HTTP well known error (403, 404, 503 ...) or not.
 */
public class ErrorPage2 extends AdminDashboardPage {

	private Throwable cause;
	private String errorPattern;
	private int statusCode;

	/**
	 * Creates an error page for an exception with HTTP status code 500.
	 *
	 * @param request the request that caused th error
	 * @param cause the cause of the error
	 * @param connection a db connection
	 */
	public ErrorPage2(final SecSignIdWebServer request, final Throwable cause, final Connection connection) {
		// Without an explicit status, an error page uses HTTP 500.
		this(request, 500, cause, connection);
	}

	/**
	 * Creates an error page for an exception.
	 *
	 * @param request the request that caused th error
	 * @param statusCode the HTTP Status code of the error
	 * @param cause the cause of the exception or null
	 * @param connection a db connection
	 */
	public ErrorPage2(final SecSignIdWebServer request, final int statusCode, final Throwable cause, final Connection connection) {

		super(request, connection);
		this.cause = cause;
		this.errorPattern = "pattern/pattern_error.html";
		this.statusCode = statusCode;
	}

	/**
	 * Returns the error pattern path. setErrorPattern can replace it before rendering.
	 */
	protected String getMenuOptions() {
		return this.errorPattern;
	}

	protected void setErrorPattern(final String errorPattern) {

		this.errorPattern = errorPattern;
	}

	@Override
	protected StringBuilder loadTemplateBuilder() {
		// For admin requests the default dashboard template is appended. A secondary template is
		// returned alone and drops the error pattern.
		final StringBuilder pageContent  = new StringBuilder(request.getPatternText(this.getMenuOptions()));
		if (isAdminRequest()) {

			final RestRequestHandler prh = getAdminRequest();
			// add default dashboard template
			final StringBuilder dashboardTemplate = prh.getTemplateBuilder();
			if (dashboardTemplate != null)
				if (prh.isSecondaryTemplateFlag())
					return dashboardTemplate;
				else
					pageContent.append(dashboardTemplate);
		}
		return pageContent;
	}

	@Override
	protected void fillPlaceholders(StringBuilder pageContent) {

		// Admin details need a cause and a sysadmin session, and the session is checked for null
		// first.
		final boolean isAdmin = cause != null && session != null && this.session.isSysAdmin(serviceLocator, connection);
		// Error values are filled before the common placeholders, so they are not overwritten by
		// them.
		ErrorPage.fillErrorPage(pageContent, this.request, this.serverInfo, getLanguage(), this.statusCode, this.cause, isAdmin);
		super.fillPlaceholders(pageContent);
	}

}
