package seltato;

/** The page shown when the user has no account on the server for the given authentication certificate. */

class NoAccountPage extends PageSet {
    
    /**
     * Inserts the account name after the "/~~~applyForAccount~~~" marker of a page part.
     * @param url          a page part that may contain the marker
     * @param accountName  the account name to insert, may be null
     * @return the page part with the account name inserted after the marker, or the unchanged page part.
     */
    private static String insertAccountName(String url, String accountName) {
        // A null account name leaves the page part unchanged.
        if (null == accountName) { return url; }
        
        final String ACCOUNT_NAME_MARKER = "/~~~applyForAccount~~~";
        int markerIdx = url.indexOf( ACCOUNT_NAME_MARKER );
        // Only the first marker counts, and a marker at index 0 is not matched.
        if (0 < markerIdx) {
            markerIdx += ACCOUNT_NAME_MARKER.length();
            // E.g. "/a/~~~applyForAccount~~~/b" with "bob" gives
            // "/a/~~~applyForAccount~~~bob~~~/b".
            return url.substring( 0, markerIdx ) + accountName + "~~~" + url.substring( markerIdx );
        }
        return url;
    }
    
    /**
     * Shows a page with information about the user identity contained in the authentication certificate.
     * @param language     the language of the page
     * @param certBytes    the cert used to log on.
     * @param accountName  the account name to insert into the page, may be null
     * @return the HTML page.
     */
    public String buildNoAccountPage( String language, byte[] certBytes, String accountName ) {
                
        String[] pageSet = super.getPage( language );
        // The language page needs two parts, before and after the certificate data.
        String pre = pageSet[0],
               post = pageSet[1];
                
        String html;
        try {
            X509CertImpl cert = new X509CertImpl( certBytes );
            html = "issuer="   + StringUtils.escapeHtml( cert.getIssuer().toString() ) + "<br>" + 
                   "SN="       + StringUtils.escapeHtml( cert.getSerialNumber().toString() ) + "<br>" +  
                   "subject="  + StringUtils.escapeHtml( cert.getSubject().toString() ) + "<br>";
        } catch (Exception e) {
            Logger.logWarning( "Cannot parse login cert to enrich the no-account HTML page: " + e );
            html = "<Keine Informationen verf&uuml;gbar>";
        }
        // The marker is looked for in both the part before and the part after the certificate
        // data.
        return insertAccountName(pre, accountName) + html + insertAccountName(post, accountName);
    }
   
}
