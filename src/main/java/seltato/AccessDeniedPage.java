package seltato;

/** The page shown when the user is not allowed to enter a client website. */

class AccessDeniedPage extends PageSet {
    // - Public ------------------------------------------------------------------------------------------------------------------   
    /**
     * Builds a page that shows the user that access to the client site was denied.
     * @param language        the language of this page
     * @param logincertBytes  the certificate used to authenticate the user, may be null
     * @param SecSignID       the SecSign ID used to authenticate the user, used if no certificate is given
     * @param status          some status information
     * @return a HTML page as a String object
     */
    public String buildPage( String language, byte[] logincertBytes, String SecSignID, String status ) {

        String html = null;
        
        // A certificate takes precedence; the SecSign ID is shown only when no certificate bytes
        // are given.
        if (null != logincertBytes) {
            try {
                X509CertImpl logincert = new X509CertImpl( logincertBytes );
                html = "issuer="   + StringUtils.escapeHtml( logincert.getIssuer().toString() ) + "<br>" + 
                       "SN="       + StringUtils.escapeHtml( logincert.getSerialNumber().toString() ) + "<br>" +  
                       "subject="  + StringUtils.escapeHtml( logincert.getSubject().toString() ) + "<br>";
            } catch (Exception e) {
                // On a parse failure html stays null, so the fixed fallback text below is shown
                // rather than the SecSign ID.
                Logger.logWarning( "Cannot parse login cert to enrich the access-denied HTML page: " + e );
            }
        } else {
            // No login certificate. Display the SecSign ID:
            html = "SecSign ID: <b>" + StringUtils.escapeHtml( SecSignID ) + "</b><br>";
        }
        
        if (null == html) { html = "Keine Informationen verf&uuml;gbar"; }
        // The status is appended unescaped and must already be valid HTML.
        if (null != status) { html += status; }

        String[] pageSet = super.getPage( language );
        // The language page must have at least two parts, placed before and after the inserted
        // information.
        return pageSet[0] + html + pageSet[1];
    }
    
    /**
     * Builds a page that shows the user ID that was denied access to the client site.
     * @param language        the language of this page
     * @param userId          the userID of the non-allowed user.
     * @return a HTML page as a String object
     */
    public String buildUserIdPage( String language, Integer userId ) {
        String[] pageSet = super.getPage( language );
        // userId must not be null; longValue() would throw a NullPointerException.
        String html = "UserID = " + userId.longValue();
        return pageSet[0] + html + pageSet[1];
    }
}
