package seltato;

import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** A page that redirects the browser to an https URL, optionally by posting form parameters. */

class RedirectFormPage extends PageSet {
   private int refreshDelay;
   boolean showTarget;
   
   
   // - Public ----------------------------------------------------------------------------------------------------
   /**
    * Builds a page that redirects the user to a client specific page.
    * @param language      the language of this page
    * @param target        the https URL to redirect to
    * @param cookies       optional cookies we can set
    * @param extraHtml     a HTML text with status information
    * @param formInputMap  HTML form input tags represented by a Map, or null for a plain redirect
    * @return a HTML page as a String object
    */
   public String buildRedirectFormPage( String language, String target, Cookie[] cookies, String extraHtml,
                                        Map<String,String> formInputMap ) throws MalformedURLException {
      
      CrlUrl url = new CrlUrl( target );
      // The scheme check is case-insensitive and runs before any page is built; non-https targets
      // throw.
      if (!"https".equalsIgnoreCase( url.getScheme() )) {
         throw new MalformedURLException(
            "SecRouter will only redirect to httpS URLs. Therefore the target \"" + target + " is not allowed."
         );
      }
      
      String[] pageSet = super.getPage( language );
      String pre = pageSet[0],
             mid = pageSet[1],
             mid2 = pageSet[2],      
             post = pageSet[3];
      
      boolean hasStatusMessage = (refreshDelay > 0) && (null != extraHtml) && !extraHtml.isEmpty();
   
      StringBuilder html = new StringBuilder();
      html.append( "<HTML>" + pre );
      // With form inputs there is no meta refresh; the script-submitted POST performs the
      // redirect.
      if (formInputMap == null ) {
         int delay = refreshDelay;
         if (!hasStatusMessage) { delay = 0; }
         html.append( "<meta http-equiv=\"refresh\" content=\"" + delay + "; URL=" + StringUtils.escapeHtml( target ) + "\">" );
      }
      html.append( mid );
      if (formInputMap != null) {
         // The form is hidden; keys and values are HTML-escaped, and each input gets the id
         // key+"ID".
         html.append( "<form id=\"servProvParamsForm\" action=\"" + StringUtils.escapeHtml( target ) + "\" method=\"POST\" style=\"display:none\">" );
         for (Map.Entry <String,String> i : formInputMap.entrySet()) {
            String k = StringUtils.escapeHtml( i.getKey() );
            String v = StringUtils.escapeHtml( i.getValue() );
            html.append("<input id=\"" + k + "ID\" type=\"hidden\" name=\"" + k + "\" value=\"" + v + "\"/>");
         }
         html.append("<input type=\"submit\" value=\"SubmitServProvParams\"/></form>");
         // The submit script follows the form so getElementById can find it when it runs.
         html.append("<script type=\"text/javascript\">document.getElementById('servProvParamsForm').submit();</script>");
      }
      // As without a form, the status appears only with a positive refresh delay and non-empty
      // text.
      if (hasStatusMessage) {
         html.append( extraHtml );
      }
      html.append( mid2 );
      // showTarget decides whether the target URL is shown on the page.
      if ( showTarget ) {
         html.append( StringUtils.escapeHtml( target ) );
      }
      html.append( post );
      
      byte[] content = html.toString().getBytes( StandardCharsets.UTF_8 );
      String header = ResponseBuilder.from(content)
         .contentType("text/html")
         .cookies(cookies)
         .server("SecRouter")
         .build();
      return header + new String(content, StandardCharsets.UTF_8);
   }
}
