package seltato;

import java.awt.Color;
import java.util.Enumeration;

import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

/**
 * <code>FilteringParserCallback</code> removes attributes which might contain or refer
 * to malware from the HTML stream. This class is used as a decorator or "chain of responsibility"
 * pattern with a strict "delegation handover".
 */
class FilteringParserCallback extends HTMLEditorKit.ParserCallback
{
	private HTMLEditorKit.ParserCallback delegate;
	private boolean hasComments;
	/**
	 * Starts true. Dropping any IMG, APPLET, OBJECT or PARAM tag clears it, and nothing sets it
	 * back.
	 */
	private boolean keptAllTags=true;
	private boolean colorsRewritten;
	private boolean strictColors;
	private boolean stripPresentation;

	public FilteringParserCallback(HTMLEditorKit.ParserCallback callback, boolean stripPresentation, boolean strictColors)
	{
		this.delegate = callback;
		this.stripPresentation = stripPresentation;
		this.strictColors = strictColors;
	}
	
	/**
	 * Passes the tag on unless it is filtered out.
	 */
	@Override
	public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attributeSet, int pos)
	{
		if (filterTag(tag, attributeSet)) // If tag was kept
			delegate.handleSimpleTag(tag, attributeSet, pos);
	}

	@Override
	public void handleStartTag(HTML.Tag tag, MutableAttributeSet attributeSet, int pos)
	{
		if (filterTag(tag, attributeSet))
			delegate.handleStartTag(tag, attributeSet, pos);
	}

	/**
	 * Passes the end tag on unless the tag is filtered out.
	 */
	@Override
	public void handleEndTag(HTML.Tag tag, int pos)
	{
		// End tags carry no attributes, so only the tag check applies. A dropped element therefore
		// loses both its start and its end tag.
		if (filterTag(tag, null))
			delegate.handleEndTag(tag, pos);
	}

	/**
	 * Removes any suspicious attributes.
	 * @return <code>true</code> if the tag must be handled, <code>false</code> if it was completely removed.
	 */
	private final boolean filterTag(HTML.Tag tag, MutableAttributeSet attributeSet)
	{
		// Attributes are changed in place on the same set that is later handed to the delegate.
		if (attributeSet != null)
		{
			final Enumeration<?> names=attributeSet.copyAttributes().getAttributeNames();
			while (names.hasMoreElements())
			{
				final Object attrName=names.nextElement();
				final Object attrValue=attributeSet.getAttribute(attrName);
				boolean attrRemove=false;
				
				if (stripPresentation)
				{
					// BGCOLOR and BACKGROUND are removed when presentation is stripped.
					if (HTML.Attribute.BGCOLOR.equals(attrName)
						|| HTML.Attribute.BACKGROUND.equals(attrName))
						attrRemove=true;
				}
				
				// Under stripPresentation, COLOR and LINK are removed. Otherwise a value that
				// parseColor rejects is replaced by black and colorsRewritten is set.
				if (HTML.Attribute.COLOR.equals(attrName) || HTML.Attribute.LINK.equals(attrName))
				{
					if (stripPresentation)
						attrRemove=true;
					else // Replace non-allowed color by black
					{
						Color color=parseColor(attrValue.toString());
						if (null==color)
						{
							attributeSet.addAttribute(attrName, "#000000");
							colorsRewritten=true;
						}
					}
				}
				
				if (attrRemove)
				{
					Logger.logInfo("HTML attribute "+attrName+" filtered out");
					attributeSet.removeAttribute(attrName);
				}
			}
		}
		
		// These tags are dropped whatever their attributes. The attribute pass above still runs on
		// them first.
		if (tag.equals(HTML.Tag.IMG) || tag.equals(HTML.Tag.APPLET)
			|| tag.equals(HTML.Tag.OBJECT) || tag.equals(HTML.Tag.PARAM))
		{
			Logger.logInfo("HTML tag "+tag+" filtered out");
			keptAllTags=false;
			return false;
		}
		else if (tag.equals(HTML.Tag.SCRIPT))
		{
			// Keep the content of this script as a comment
			Logger.logInfo("HTML tag "+tag+" filtered out and treated as comment");
			hasComments=true;
			return false;
		}
		return true; // Other tags are ok.
	}

	@Override
	public void handleText(char[] data, int pos)
	{
		delegate.handleText(data, pos);
	}

	@Override
	public void handleComment(char[] data, int pos)
	{
		delegate.handleComment(data, pos);
		// The flag is set even though the comment still reaches the delegate.
		hasComments=true;
	}

	@Override
	public void handleError(String errorMsg, int pos)
	{
		delegate.handleError(errorMsg, pos);
	}

	@Override
	public void handleEndOfLineString(String data)
	{
		delegate.handleEndOfLineString(data);
	}
	
	@Override
	public void flush() throws BadLocationException
	{
		delegate.flush();
	}

	public boolean hasColorRewrites()
	{
		return colorsRewritten;
	}

	/**
	 * Returns <code>true</code> if the last parser read some content
	 * between &lt;script&gt; and &lt;/script&gt; tags or if a comment such as &lt;!-- blah --&gt; was found.
	 */
	public boolean hasComments()
	{
		return hasComments;
	}

	public boolean keptAllTags()
	{
		return keptAllTags;
	}

	/**
	 * Accepts "#RRGGBB" or one of the sixteen names below, in any case. Only the first six hex
	 * digits are read. Example: "#FF8000" gives r=255, g=128, b=0, sum 383.
	 */
	private final Color parseColor(String hexColor)
	{
		if (hexColor==null)
			return null;
		
		String hexString;
		if (hexColor.charAt(0)!='#') // Named colors such as BLACK or WHITE.
		{
			String colorName=hexColor.toLowerCase();
			switch (colorName)
			{
				case "black":
					hexString="000000";
					break;
				case "gray":
					hexString="808080";
					break;
				case "maroon":
					hexString="800000";
					break;
				case "red":
					hexString="FF0000";
					break;
				case "green":
					hexString="008000";
					break;
				case "lime":
					hexString="00FF00";
					break;
				case "olive":
					hexString="808000";
					break;
				case "yellow":
					hexString="FFFF00";
					break;
				case "navy":
					hexString="000080";
					break;
				case "blue":
					hexString="0000FF";
					break;
				case "purple":
					hexString="800080";
					break;
				case "fuchsia":
					hexString="FF00FF";
					break;
				case "teal":
					hexString="008080";
					break;
				case "aqua":
					hexString="00FFFF";
					break;
				case "silver":
					hexString="C0C0C0";
					break;
				case "white":
					hexString="FFFFFF";
					break;
				// Other named colors such as "HoneyDew" are not supported.
				default:
					// An unlisted name is read as if it were hex digits.
					hexString=colorName;
					break;
			}
		}
		else
			hexString=hexColor.substring(1);
		int r, g, b;
		try
		{
			r=Integer.parseInt(hexString.substring(0,2),16);
			g=Integer.parseInt(hexString.substring(2,4),16);
			b=Integer.parseInt(hexString.substring(4,6),16);
		}
		catch (NumberFormatException | IndexOutOfBoundsException e)
		{
			Logger.logInfo("HTML color "+hexString+" was converted to black");
			return null;
		}
		// Without strictColors any sum up to 765 passes. With it, "#C0C0C0" (192*3=576) and
		// "#FFFFFF" (765) exceed 512 and become black. A negative channel comes only from a '-' in
		// the digits.
		int maxVal=3*255;
		if (strictColors)
			maxVal=512;
		if (r<0||g<0||b<0 || r+g+b>maxVal)
		{
			Logger.logInfo("HTML color "+hexString+" was converted to black");
			return null;
		}
		else return new Color(r,g,b);
	}
}
