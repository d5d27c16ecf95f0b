package seltato;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Selects elements of a parsed XML document with a location path of the abbreviated XPath syntax:
 * steps of element names (with or without namespace prefix, or "*"), separated by "/" for a
 * child and "//" for a descendant, each with an optional position predicate such as "[2]". A path
 * starting with "/" starts at the document element, any other path at the given element.
 */
public class XPathSelector
{
	private XPathSelector()
	{
	}

	/**
	 * @return the first element the path selects, or null if it selects none.
	 * @throws ParseException if the path is not of the supported syntax.
	 */
	public static XmlElement selectElement(XmlElement document, String xPath) throws ParseException
	{
		List<XmlElement> selected = selectElements(document, xPath);
		return selected.isEmpty() ? null : selected.get(0);
	}

	/**
	 * @return the elements the path selects, in document order.
	 * @throws ParseException if the path is not of the supported syntax.
	 */
	public static List<XmlElement> selectElements(XmlElement document, String xPath) throws ParseException
	{
		if (null == xPath || xPath.trim().isEmpty())
			throw new ParseException("Empty XPath", 0);
		String path = xPath.trim();
		List<XmlElement> current = new ArrayList<>();
		int pos = 0;
		// null stands for the document node, whose only child is the document element.
		boolean absolute = path.startsWith("/");
		current.add(absolute ? null : document);
		if (!absolute)
			path = "/" + path;
		while (pos < path.length())
		{
			if (path.charAt(pos) != '/')
				throw new ParseException("Unexpected character in XPath \"" + xPath + "\"", pos);
			boolean descendant = path.startsWith("//", pos);
			// Three slashes in a row leave an empty step, which is rejected below.
			pos += descendant ? 2 : 1;
			int end = pos;
			int depth = 0;
			// Brackets are counted so that a "/" inside a predicate does not end the step. With
			// unbalanced brackets the step runs to the end of the path.
			while (end < path.length() && (depth > 0 || path.charAt(end) != '/'))
			{
				char c = path.charAt(end);
				if (c == '[')
					depth++;
				else if (c == ']')
					depth--;
				end++;
			}
			String step = path.substring(pos, end).trim();
			pos = end;
			// A trailing "/", or the path "/" on its own, gives an empty step and is rejected.
			if (step.isEmpty())
				throw new ParseException("Empty step in XPath \"" + xPath + "\"", pos);
			current = applyStep(current, step, descendant, xPath, document);
		}
		return current;
	}

	private static List<XmlElement> applyStep(List<XmlElement> context, String step, boolean descendant, String xPath, XmlElement document) throws ParseException
	{
		String name = step;
		int index = 0;
		int bracket = step.indexOf('[');
		if (bracket >= 0)
		{
			if (!step.endsWith("]"))
				throw new ParseException("Unclosed predicate in XPath \"" + xPath + "\"", 0);
			name = step.substring(0, bracket).trim();
			try { index = Integer.parseInt(step.substring(bracket + 1, step.length() - 1).trim()); }
			catch (NumberFormatException ex) { throw new ParseException("Only position predicates are supported in XPath \"" + xPath + "\"", 0); }
			// Index 0 means "no predicate", so positions below 1 are rejected to keep 0 free for
			// that meaning.
			if (index < 1)
				throw new ParseException("Position predicates start at 1 in XPath \"" + xPath + "\"", 0);
		}
		if (name.equals("."))
		{
			List<XmlElement> self = new ArrayList<>();
			for (XmlElement element : context)
				self.add(null == element ? document : element);
			return self;
		}
		List<XmlElement> result = new ArrayList<>();
		for (XmlElement element : context)
		{
			List<XmlElement> candidates = new ArrayList<>();
			// From the document node, a child step can match only the document element. A
			// descendant step also searches below it.
			if (null == element)
			{
				if (matches(document, name))
					candidates.add(document);
				if (descendant)
					collect(document, name, true, candidates);
			}
			else
				collect(element, name, descendant, candidates);
			// The position counts among the candidates of one context element. With "//" those are
			// all its matching descendants in document order.
			if (index == 0)
				result.addAll(candidates);
			else if (index <= candidates.size())
				result.add(candidates.get(index - 1));
		}
		return result;
	}

	private static void collect(XmlElement element, String name, boolean descendant, List<XmlElement> out)
	{
		// Passing null selects every child element. Text nodes are never candidates.
		for (XmlElement child : element.getChildren(null))
		{
			if (matches(child, name))
				out.add(child);
			if (descendant)
				collect(child, name, true, out);
		}
	}

	private static boolean matches(XmlElement element, String name)
	{
		if (name.equals("*"))
			return true;
		int colon = name.indexOf(':');
		if (colon < 0)
			return name.equals(element.getLocalName());
		String prefix = name.substring(0, colon);
		String local = name.substring(colon + 1);
		// Prefixes are compared as written, not by namespace URI. "p:*" matches any local name
		// with the prefix p. A name without a prefix matches whatever prefix an element has.
		return (local.equals("*") || local.equals(element.getLocalName())) && prefix.equals(element.getPrefix());
	}
}
