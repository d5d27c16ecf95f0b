package seltato;

import java.nio.charset.StandardCharsets;

/** Surrounds a text with a header and a footer page. */

class WrappedPage extends PageSet {
    private String prefix;
    private String suffix;
   
    /**
     * Returns a page that shows the content.
     * @param content      the content without HTML header and footer
     * @param withHeader   true, if the HTTP response header is put in front of the page
     * @return the content surrounded by header and footer.
     */
    public String buildPage( String content, boolean withHeader ) {
        // Only the content is escaped; prefix and suffix are inserted as HTML.
        byte bytes[] = (prefix + StringUtils.escapeText( content ) + suffix).getBytes( StandardCharsets.UTF_8 );
        // Without the header only the body is returned; the header is built from the UTF-8 bytes.
        String header = withHeader ? ResponseBuilder.from( bytes )
                                        .contentType( "text/html" )
                                        .server( "SecRouter" )
                                        .build()
                                   : "";
        return header + new String( bytes, StandardCharsets.UTF_8 );
    }
}
