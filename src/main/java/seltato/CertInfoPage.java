package seltato;

/** A page that shows the login certificate of a user who was denied access. */

class CertInfoPage extends PageSet {
   private String prefix;
   private String suffix;
   
   /**
    * @param prefix  the page part in front of the certificate information
    * @param suffix  the page part after it
    */
   CertInfoPage( String prefix, String suffix ) {
        this.prefix = prefix;
        this.suffix = suffix;
   }

   public String buildCertPage( byte[] logincertBytes, String status ) {
        
        String html = null;
        // Any parse failure falls back to the fixed text instead of failing the page.
        try {
          X509CertImpl logincert = new X509CertImpl( logincertBytes );
          html = "issuer="   + StringUtils.escapeHtml( logincert.getIssuer().toString() ) + "<br>" + 
                 "SN="       + StringUtils.escapeHtml( logincert.getSerialNumber().toString() ) + "<br>" +  
                 "subject="  + StringUtils.escapeHtml( logincert.getSubject().toString() ) + "<br>";
        } catch (Exception e) {
          Logger.logWarning( "Cannot parse login cert to enrich the access-denied HTML page: " + e );
        }
        if (null==html) { html = "Keine Informationen verf&uuml;gbar"; }
        if (null!=status) { html += status; }
        
        // No language lookup here: the fixed prefix and suffix wrap the text.
        return prefix + html + suffix;
   }
}
