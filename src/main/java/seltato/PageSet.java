package seltato;

import java.util.Hashtable;

/** A single HTML page in different languages. */

abstract class PageSet {
    /** A language code mapped to a page. */
    private Hashtable<String,String[]> pages = new Hashtable<String,String[]>();
    
    /** The default page for a case when an unknown language is requested. */
    private String[] defaultPage;
    
    /** Returns the default page */
    protected String[] getDefaultPage() { 
        return this.defaultPage; 
    }
    
    /**
     * Returns some page for some language.
     * @param language    the code of a language
     * @return  an HTML page, or the default page, if no page for "language" exists.
     */
    public String[] getPage( String language ) {
        // A null language skips the lookup and the log entry and yields the default page.
        if (null != language) {
            String[] res = pages.get( language );
            if (null != res) { return res; }
            Logger.logInfo( "A page for language \"" + language + "\" was requested. Default page sent." );
        }
        // The stored array itself is returned, so callers must not modify its parts.
        return defaultPage;
    }
}
