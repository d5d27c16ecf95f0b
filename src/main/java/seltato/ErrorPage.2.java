package seltato;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents the content of a error page document.
 */
public class ErrorPage extends AdminPage {

    private Throwable cause;
    private int errorCode;

    /**
     * Constructor of the error page object.
     * @param request The http request structure.
     * @param errorCode The ID of the error code to be displayed.
     * @param cause The cause of the error page.
     * @param  connection the current open database connection.
     */
    public ErrorPage(AbstractRequestHandler request, int errorCode, Throwable cause, Connection connection) {
        super(request, "login/ErrorPage.html", connection);
        this.errorCode = errorCode;
        this.cause = cause;
    }

    /**
     * Fills the placeholders in the templates with the concrete values for serving a error HTML page.
     * @param  builder The StringBuilder instance that contains the HTML template.
     *          The content is changed by replacing the content of the placeholder.
     */
    @Override
    protected void fillPlaceholders(StringBuilder builder) {
        // Stack traces are never shown on this page. The error placeholders are filled before the
        // shared ones of the superclass.
        fillErrorPage(builder, this.request, this.serverInfo, this.getLanguage(), this.errorCode, this.cause, false);
        super.fillPlaceholders(builder);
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
    public static void fillErrorPage(StringBuilder builder, AbstractRequestHandler request, CustomLayout serverInfo, String language,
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
