/*
 * Notification that a bulk signing process could not start. The constructor stores the exception's
 * message and the value of getHttpStatus as parameters, and renderBody shows them in red below a
 * localized heading. getDetails links to the workflow editor for the failed process, and no mail
 * content is produced.
 */
package seltato;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public class BulkSignStartupErrorNotification extends Notification2 {

    /** Rebuilds a stored notification of this type from its stored values. */
    public BulkSignStartupErrorNotification(NotificationBuilder builder) {
        super(builder);
    }


    private static String workflowEditorPath = "/rest/signatureportal/v1/ui/WorkflowEditor";
    /**
     * Starts as the bare editor path and only the four-argument constructor appends the process
     * id, so an instance rebuilt from a NotificationBuilder links to the editor without a pid.
     */
    private String workflowEditorLink = workflowEditorPath;
    public static String errorMsgKey= "ERROR_MSG";
    public static String errorCodeKey= "ERROR_CODE";

    public BulkSignStartupErrorNotification(Long loginId, Long orgId, ErrorCodeException e, Long processId) {
        super(loginId, orgId, buildErrorParams(e), false);
        // For process id 42 the link becomes /rest/signatureportal/v1/ui/WorkflowEditor?pid=42,
        // and a null id gives ?pid=null.
        workflowEditorLink = workflowEditorPath + "?pid=" + processId;
    }

    private static Map<String,Object> buildErrorParams(ErrorCodeException e) {
        Map<String,Object> errorParams = new HashMap<>();
        errorParams.put(errorMsgKey,e.getMessage());
        errorParams.put(errorCodeKey,e.getHttpStatus());
        return errorParams;
    }

    @Override
    public NotificationRestriction getMatcher() {
        return new NotificationOptionsBuilder().build();
    }

    @Override
    public StringBuilder renderBody(java.util.Locale locale, OrgTheme orgTheme) {
        String superMessage = orgTheme.getTextForLocale("95000128", locale);
        // With code 500 and message Timeout, errorMsg becomes Error Code (500) Timeout, and a
        // missing parameter shows as null. Only this part goes through escapeHtml; the localized
        // heading is inserted as it is.
        String errorCode = "Error Code ("+getParameters().get(errorCodeKey)+") ";
        String errorMsg = errorCode + getParameters().get(errorMsgKey);
        return new StringBuilder(superMessage+"<br><span style=\"color: red\">"+escapeHtml(errorMsg)+"</span>");
    }

    /**
     * Replaces the five HTML-special characters. For example, a<b & "c" becomes a&lt;b &amp;
     * &quot;c&quot;.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public Optional<HelpText> renderMailContent(Locale locale, OrgTheme orgTheme) {
        return Optional.empty();
    }

    @Override
    public Optional<EmailAction> getDetails() {
        return Optional.of(new OpenDeeplinkAction(workflowEditorLink, "95000129"));
    }
}
