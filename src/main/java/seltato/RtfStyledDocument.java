/*
 * A styled document whose paragraphs start at font size 12 and which holds an RTF editor kit. The
 * kit's view factory maps element names to views, and content elements get a label view whose
 * minimum width is zero, so text never sets a minimum width for the layout.
 */
package seltato;

import java.io.Serializable;

import javax.swing.text.AbstractDocument;
import javax.swing.text.BoxView;
import javax.swing.text.ComponentView;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.IconView;
import javax.swing.text.LabelView;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.ParagraphView;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * A styled document with a default font size of 12 and an RTF editor kit
 * whose label views may shrink horizontally to zero.
 */
public class RtfStyledDocument extends DefaultStyledDocument implements Cloneable {

	/**
	 * Only the X-axis minimum changes. The Y-axis minimum comes from the label view as before.
	 */
	class MinSpanLabelView extends LabelView implements Serializable {
		public MinSpanLabelView(Element elem) {
			super(elem);
		}
		
		@Override
		public float getMinimumSpan(int axis) {
		    switch (axis) {
		        case View.X_AXIS:
		            return 0;
		        case View.Y_AXIS:
		            return super.getMinimumSpan(axis);
		        default:
		            // An axis that is neither X nor Y is rejected rather than given a span.
		            throw new IllegalArgumentException("Invalid axis: "
		                    + axis);
		    }
		}
	}

	/**
	 * Dispatches on the element name. A null or unknown name falls back to a plain label view,
	 * which keeps its normal minimum width.
	 */
	class ElementViewFactory implements ViewFactory, Serializable {

		@Override
		public View create(Element elem) {
			String kind = elem.getName();
	        if (kind != null) {
	            if (kind.equals(AbstractDocument.ContentElementName)) {
	                return new MinSpanLabelView(elem);
	            } else if (kind.equals(AbstractDocument.ParagraphElementName)) {
	                return new ParagraphView(elem);
	            } else if (kind.equals(AbstractDocument.SectionElementName)) {
	                return new BoxView(elem, View.Y_AXIS);
	            } else if (kind.equals(StyleConstants.ComponentElementName)) {
	                return new ComponentView(elem);
	            } else if (kind.equals(StyleConstants.IconElementName)) {
	                return new IconView(elem);
	            }
	        }

	        // default to text display
	        return new LabelView(elem);
		} // public View create(Element elem)
	
	} // class ElementViewFactory implements ViewFactory, Serializable

	class RtfViewKit extends RTFEditorKit {
	    
	    /**
	     * The kit creates one factory and returns it on every call.
	     */
	    ViewFactory viewFactory = new ElementViewFactory();
	    
        @Override
        public ViewFactory getViewFactory() {
            return viewFactory;
        }
	} // class RtfViewKit extends RTFEditorKit

	private RtfViewKit rtfKit = new RtfViewKit();
	private MutableAttributeSet defaultAttrs = new SimpleAttributeSet();

	public RtfStyledDocument() {
		// The font size is boxed as an Integer attribute value.
		defaultAttrs.addAttribute(StyleConstants.FontSize, 12);
		// The false argument merges the size into the existing paragraph attributes instead of
		// replacing them.
		setParagraphAttributes(0, getLength(), defaultAttrs, false);
	}

}
