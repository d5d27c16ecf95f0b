package seltato;

import java.nio.charset.StandardCharsets;

/** A page that redirects the browser to a target URL. */

class RedirectPage extends PageSet {
    private int refreshDelay;
    private int redirectDelay;

    // - Public ----------------------------------------------------------------------------------------------------
    /**
    * Builds a page that redirects the user to a client specific page.
    * @param language        the language of this page
    * @param targetU         the URL of the meta refresh, also shown on the page
    * @param target          the URL of the delayed second redirect by script
    * @param setCookies      HTTP Cookies to set for the user
    * @param extraHtml       some HTML status information
    * @return a HTML page as a String object
    */
    public String buildRedirectPage( String language, String targetU, String target, Cookie[] setCookies,
                                     String extraHtml ) {
        String[] pageSet = super.getPage( language );
        String pre = pageSet[0];
        String mid1 = pageSet[1];
        String mid2 = pageSet[2];
        String mid3 = pageSet[3];
        // The language page needs five parts: before the meta refresh, before the status, before
        // the shown URL, before the script, and after it.
        String post = pageSet[4];
        
        // The status is shown only with a positive refresh delay and non-empty text; otherwise the
        // refresh fires at once with delay 0.
        boolean hasStatusMessage = refreshDelay > 0 && null != extraHtml && !extraHtml.isEmpty();
    
        StringBuilder html = new StringBuilder();
        html.append( "<HTML>" +  pre );
        int delay = refreshDelay;
        if (!hasStatusMessage) { delay = 0; }
        html.append( "<meta http-equiv=\"refresh\" content=\"" + delay + "; URL=" + StringUtils.escapeHtml( targetU ) + "\">" );
        html.append( mid1 );
        if (hasStatusMessage) {
           html.append( extraHtml );
        }
        html.append( mid2 );
        html.append( StringUtils.escapeHtml( targetU ) );
        html.append( mid3 );
        html.append( "<script type=\"text/javascript\" language=\"JavaScript\">" + 
                     "function secondRedirect() {" +
                     "window.location = \"" + escapeJsString( target ) + "\";" + 
                     "} " + 
                     "window.onload = function() { " +
                     "setTimeout(\"secondRedirect()\"," + redirectDelay * 1000 + "); " +
                     "}" +
                     "</script>" );
        html.append( post );

        byte[] content = html.toString().getBytes( StandardCharsets.UTF_8 );
        String header = ResponseBuilder.from(content)
            .contentType("text/html")
            .cookies(setCookies)
            .server("SecRouter")
            .build();
        return header + new String(content, StandardCharsets.UTF_8);
    }

    /** Encodes a text for use inside a double-quoted JavaScript string literal within an HTML script element. */
    private static String escapeJsString( String s ) {
        if (null == s) { return "null"; }
        StringBuilder sb = new StringBuilder( s.length() );
        for (char c : s.toCharArray()) {
            if (c < 0x20 || c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>' || c == '&'
                || c == '\u2028' || c == '\u2029') {
                sb.append( String.format( "\\u%04x", (int) c ) );
            } else {
                sb.append( c );
            }
        }
        return sb.toString();
    }
}
