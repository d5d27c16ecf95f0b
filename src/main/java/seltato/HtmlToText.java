/*
 * Converts HTML to plain text by running it through the Swing ParserDelegator with an anonymous
 * callback that appends every text run to one StringBuilder. The callback adds newlines at BR tags
 * and at the end of block tags, and it drops tags, attributes and comments.
 */
package seltato;

import java.io.IOException;
import java.io.StringReader;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * A class for converting from HTML into a plain-text format. Linefeeds are
 * added after block elements and for BR tags.
 */
public final class HtmlToText
{
	public static String htmlToText(String html) throws IOException
	{
		StringReader reader=new StringReader(html);
		final StringBuilder text=new StringBuilder();
		HTMLEditorKit.ParserCallback callback= new HTMLEditorKit.ParserCallback()
		{
			final boolean isBlockTag(HTML.Tag tag)
			{
				// Only paragraphs, implied paragraphs, DT and headings count here, so a closing
				// DIV or LI adds no newline.
				return (tag==HTML.Tag.P
										|| tag==HTML.Tag.IMPLIED
										|| tag==HTML.Tag.DT
										|| tag==HTML.Tag.H1
										|| tag==HTML.Tag.H2
										|| tag==HTML.Tag.H3
										|| tag==HTML.Tag.H4
										|| tag==HTML.Tag.H5
										|| tag==HTML.Tag.H6
											);
			}
			@Override
			public void handleText(char[] data, int pos)
			{
				text.append(data);
			}
			
			@Override
			public void handleEndTag(HTML.Tag tag, int pos)
			{
				if (isBlockTag(tag))
				{
					text.append('\n');
					// For example, a closing H1 adds two newlines and a closing H3 adds one.
					if (tag==HTML.Tag.H1||tag==HTML.Tag.H2) //bigger line-feed
					text.append('\n');
				}
			}
			
			@Override
			public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attributeSet, int post)
			{
				if (tag==HTML.Tag.BR)
					text.append('\n');
			}
		};
		(new ParserDelegator()).parse(reader, callback, true);
		return text.toString();
	}
}
