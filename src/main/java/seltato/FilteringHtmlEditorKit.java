package seltato;

import javax.swing.text.Document;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * An HTMLEditorKit whose parser filters out tags and attributes which could
 * reference or contain malware.
 */
public class FilteringHtmlEditorKit extends HTMLEditorKit
{
	private static final long serialVersionUID = 5725784301477692671L;
	/**
	 * Created on first use and then reused for every document load.
	 */
	private FilteringHtmlParser parser;
	private boolean stripPresentation;
	private boolean strictColors;

	/**
	 * Filters off some suspicious attributes such as applets, objects and other resources
	 * which could reference or even contain malware.
	 */
	public FilteringHtmlEditorKit(boolean stripPresentation)
	{
		this(stripPresentation, false); // By default color values are not restricted to a sum of 512.
	}

	/**
	 * Filters off some suspicious attributes such as applets, objects and other resources
	 * which could reference or even contain malware.
	 */
	public FilteringHtmlEditorKit(boolean stripPresentation, boolean strictColors)
	{
		this.stripPresentation = stripPresentation;
		this.strictColors = strictColors;
	}

	/**
	 * Creates the same document that HTMLEditorKit would, but then wraps the parser
	 * into a FilteringHtmlParser.
	 */
	@Override
	public Document createDefaultDocument()
	{
		// The document gets a fresh StyleSheet that links the kit's sheet, so rules added while
		// loading stay in this document.
		StyleSheet styles = getStyleSheet();
		StyleSheet ss = new StyleSheet();
		ss.addStyleSheet(styles);
		HTMLDocument doc = new FilteringHtmlDocument(ss);
		doc.setParser(getParser());
		doc.setAsynchronousLoadPriority(4);
		doc.setTokenThreshold(100);
		return doc;
	}

	@Override
	protected Parser getParser()
	{
		if (null == parser)
			parser = new FilteringHtmlParser(new Html32ParserDelegator(), stripPresentation, strictColors);
		return parser;
	}

	/**
	 * Valid only after a document has been parsed. Before that, the parser or its callback is
	 * still null.
	 */
	public boolean hasColorRewrites()
	{
		return parser.hasColorRewrites();
	}

	/**
	 * Returns <code>true</code> if the last parser read some content
	 * between &lt;script&gt; and &lt;/script&gt; tags or if a comment such as &lt;!-- blah --&gt; was found.
	 */
	public boolean hasComments()
	{
		return parser.hasComments();
	}

	public boolean keptAllTags()
	{
		return parser.keptAllTags();
	}

	/**
	 * This document's reader renders ADDRESS elements with a line break before and after their
	 * content.
	 */
	class FilteringHtmlDocument extends HTMLDocument
	{
		private static final long serialVersionUID = -6534577318365403355L;

		public FilteringHtmlDocument(StyleSheet styles)
		{
			super(styles);
		}

		@Override
		public ParserCallback getReader(int pos)
		{
			return new AddressAwareReader(pos);
		}

		class AddressAwareReader extends HTMLDocument.HTMLReader
		{
			
			public AddressAwareReader(int offset)
			{
				super(offset);
			}
			
			@Override
			public void handleStartTag(HTML.Tag tag, MutableAttributeSet a, int pos)
			{
				// Address blocks get a line break before and after their content.
				if (tag.toString().equals("address"))
					registerTag(tag, new AddressBlockAction());
				super.handleStartTag(tag, a, pos);
			}

			/**
			 * CharacterAction keeps the address text inline. The two BR elements supply the
			 * surrounding breaks.
			 */
			class AddressBlockAction extends CharacterAction
			{
				private MutableAttributeSet savedAttributes;
				
				AddressBlockAction()
				{
				}
				
				@Override
				public void start(HTML.Tag tag, MutableAttributeSet attr)
				{
					super.start(tag, attr);
					addSpecialElement(HTML.Tag.BR, attr);
					// Saved because end() receives no attributes, and the closing BR reuses the
					// opening set.
					savedAttributes=attr;
				}
				
				@Override
				public void end(HTML.Tag tag)
				{
					addSpecialElement(HTML.Tag.BR, savedAttributes);
					super.end(tag);
				}
			}
		}
	}
}
