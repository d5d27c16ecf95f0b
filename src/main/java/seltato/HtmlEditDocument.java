/*
 * A Swing HTML document that, by default, is backed by gap content with an initial size of 4096
 * and a fresh style sheet, and holds its own HTML editor kit.
 */
package seltato;

import javax.swing.text.AbstractDocument;
import javax.swing.text.GapContent;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * An HTML document holding its own HTML editor kit.
 */
public class HtmlEditDocument extends HTMLDocument {
	
	private HTMLEditorKit editorKit = new HTMLEditorKit();
	
	public HtmlEditDocument() {
		this(new GapContent(4096), new StyleSheet());
	}
	
	public HtmlEditDocument(AbstractDocument.Content c, StyleSheet styles) {
		super(c, styles);
	}

}
