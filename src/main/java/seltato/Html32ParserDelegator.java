package seltato;

import java.io.IOException;
import java.io.Reader;

import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.DTD;
import javax.swing.text.html.parser.DocumentParser;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Overrides ParserDelegator so that parsing uses the "html32" DTD, which is
 * created once and shared by all instances.
 */
class Html32ParserDelegator extends ParserDelegator
{
	private static final long serialVersionUID = -4619279634988892573L;
	/**
	 * Built once from the "html32" DTD and then shared by every instance of this class.
	 */
	private static DTD defaultDtd;

	public Html32ParserDelegator()
	{
		// Only the first constructor call builds the DTD. An IOException from getDTD is dropped,
		// so createDTD then receives null.
		if (null == defaultDtd)
		{
			DTD dtd = null;
			String dtdName = "html32";
			try
			{
				dtd = DTD.getDTD(dtdName);
			}
			catch (IOException e)
			{
			}
			defaultDtd = createDTD(dtd, dtdName);
		}
	}

	/**
	 * Parses the specified Reader (HTML) according to the referenced DTD and calls the specified callbacks.
	 */
	@Override
	public void parse(Reader r, HTMLEditorKit.ParserCallback cb, boolean ignoreCharSet) throws IOException
	{
		// Each call gets its own DocumentParser, but all of them read the one shared DTD.
		new DocumentParser(defaultDtd).parse(r, cb, ignoreCharSet);
	}
}
