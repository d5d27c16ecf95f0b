package seltato;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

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


	/**
	 * Constructor of the error page object.
	 * @param request The http request structure.
	 * @param errorCode The ID of the error code to be displayed.
	 * @param cause The cause of the error page.
	 * @param  connection the current open database connection.
	 */
	public ErrorPage(SecSignIdWebServer request, int errorCode, Throwable cause, Connection connection) {
		super(request, errorCode, cause, connection);
		setErrorPattern("login/ErrorPage.html");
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

    /**
     * Fills the placeholders in the templates with the concrete values for serving a error HTML page.
     * @param  builder The StringBuilder instance that contains the HTML template.
     *          The content is changed by replacing the content of the placeholder.
     * @param request HTTP REST request
     * @param serverInfo HTML template styling info
     * @param language Language for the description
     * @param errorCode HTTP error code to translate into a text
     * @param cause Cause of the error
     * @param printStackTrace Indicates if the stack trace should be shown in the user surface
     */
    public static void fillErrorPage(StringBuilder builder, SecSignIdWebServer request, OrgTheme serverInfo, String language,
                                     int errorCode, Throwable cause, boolean printStackTrace) {
        StringBuilder messageBuilder = new StringBuilder();
        // Drains every queued request message; they are consumed here and joined without a
        // separator.
        while (request.hasMessages()) {
            messageBuilder.append(request.pollMessage());
        }

        // The text key is "72000" followed by the code, e.g. 404 gives "72000404".
        String errorCodeText = "72000" + errorCode;
        Map<String, String> replacements = new HashMap<>();
        replacements.put("%errormsg%", messageBuilder.toString());
        replacements.put("%errorcodemsg%", serverInfo.getTranslatedText(errorCodeText, language));
        replacements.put("%errorheading%", serverInfo.getTranslatedText(errorCodeText, language));
        replacements.put("%errorentity%", "");
        replacements.put("%errorcode%", String.valueOf(errorCode));
        replacements.put("%statuscode%", "");
        replacements.put("%stacktrace%", "");
        if (cause != null) {
            // With a cause, the heading no longer gets the translated code text.
            replacements.put("%errorheading%", null);
            if (cause instanceof ErrorCodeException) {
                // The exception's HTTP status replaces the errorCode argument, both for the number
                // and for its translated text.
                ErrorCodeException la = (ErrorCodeException) cause;
                String codeMapping = "72000" + la.getHttpStatus();
                replacements.put("%errormsg%", la.getLocalizedMessage(true, language));
                replacements.put("%errorcode%", String.valueOf(la.getHttpStatus()));
                replacements.put("%errorcodemsg%", serverInfo.getTranslatedText(codeMapping, language));
                replacements.put("%errorentity%", String.valueOf(la.getData()));
                replacements.put("%statuscode%", String.valueOf(la.getErrorCode()));
            } else if (cause instanceof ClassNotFoundException) {
                // A missing class is always reported as 404, whatever code was passed in.
                errorCode = 404;
                errorCodeText = "72000" + errorCode;
                replacements.put("%errorcode%", String.valueOf(errorCode));
                replacements.put("%errorcodemsg%", serverInfo.getTranslatedText(errorCodeText, language));
            } else {
                // Other causes show their raw message, which may be null.
                replacements.put("%errormsg%", cause.getMessage());
            }

            if (printStackTrace) {
                StringWriter writer = new StringWriter();
                cause.printStackTrace(new PrintWriter(writer));
                replacements.put("%stacktrace%", writer.toString());
            }
        }

        StringUtils.replacePlaceholders(builder, replacements, true);
    }
}
