package seltato;

import java.sql.Connection;

public class ErrorPage extends ErrorPage2
{

	/**
	 * @param webServer The web server object from which this error page is called.
	 * @param tr The exception or throwable that causes the error.
	 * @param conn The JDBC connection to the database from which the error page is called.
	 */
	public ErrorPage(SecSignIdWebServer webServer, Throwable tr, Connection conn)
	{
		super(webServer, tr, conn);

		// The pattern is set after the base constructor, so it replaces whatever that chose.
		setErrorPattern("signatureportal/signatureportal_error.html");
	}


	@Override
	protected void fillPlaceholders(StringBuilder pagePattern)
	{
		if (getSession() != null)
		{
			super.fillPlaceholders(pagePattern);
		}
		else
		{
			// Without a session the dashboard template is inserted first, so the base fill also
			// covers placeholders inside it.
			StringBuilder authTmpl = loadTemplateBuilder();

			// inserts the dashboard template at its marker
			insertAtMarker(authTmpl, pagePattern, "%dashboard_template%");

			super.fillPlaceholders(pagePattern);
		}
	}
}
