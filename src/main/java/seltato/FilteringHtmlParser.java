package seltato;

import java.io.IOException;
import java.io.Reader;

import javax.swing.text.html.HTMLEditorKit;

/**
 * A <code>FilteringHtmlParser</code> removes attributes which might contain or refer
 * to malware from the HTML code. This class is used as a decorator or "chain of responsibility"
 * pattern with a strict "delegation handover".
 */
class FilteringHtmlParser extends HTMLEditorKit.Parser
{
	private HTMLEditorKit.Parser delegate;
	/**
	 * Set anew by every parse. The query methods read their flags from the last one.
	 */
	private FilteringParserCallback filterCallback;
	private boolean strictColors;
	private boolean stripPresentation;
	
	public FilteringHtmlParser(HTMLEditorKit.Parser parser, boolean stripPresentation, boolean strictColors)
	{
		this.delegate = parser;
		this.stripPresentation = stripPresentation;
		this.strictColors = strictColors;
	}
	
	@Override
	public void parse(Reader r, HTMLEditorKit.ParserCallback cb, boolean ignoreCharSet) throws IOException
	{
		filterCallback = new FilteringParserCallback(cb, stripPresentation, strictColors);
		// The caller's callback is wrapped so that every event passes the filter before it reaches
		// the caller.
		delegate.parse(r, filterCallback, ignoreCharSet);
	}
	
	/**
	 * Precondition: parse has run. Before that, filterCallback is null.
	 */
	public boolean hasColorRewrites()
	{
		return filterCallback.hasColorRewrites();
	}
	
	/**
	 * Returns <code>true</code> if the last parser read some content
	 * between &lt;script&gt; and &lt;/script&gt; tags or if a comment such as &lt;!-- blah --&gt; was found.
	 */
	public boolean hasComments()
	{
		return filterCallback.hasComments();
	}
	
	public boolean keptAllTags()
	{
		return filterCallback.keptAllTags();
	}
}
