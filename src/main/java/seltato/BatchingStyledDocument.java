package seltato;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.event.DocumentEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyleContext;

/**
 * A styled document that collects content as pending element specs
 * and inserts them into the document in one batch.
 */
public class BatchingStyledDocument extends DefaultStyledDocument {
	
	private static final char[] NEWLINE_CHARS = new char[] { '\n' };
	
	private ArrayList<ElementSpec> pendingSpecs = new ArrayList<ElementSpec>();
	private AttributeSet paragraphAttrs;
	private ElementSpec startSpec;
	private ElementSpec endSpec;
	
	{
		// Instance initializers run after the superclass constructor, so the first paragraph
		// already exists; its attributes are reused for every paragraph that appendParagraph
		// starts.
		paragraphAttrs = getParagraphElement(0).getAttributes();
		startSpec = new ElementSpec(paragraphAttrs, ElementSpec.StartTagType);
		endSpec = new ElementSpec(null, ElementSpec.EndTagType);
	}
	
	/**
	 * Growable character buffer collecting the text of the element specs to insert.
	 */
	class CharAccumulator {
		/** the accumulated character array */
		public char chars[];
		/** the length of the accumulated data */
		public int length;
		
		public CharAccumulator() {
			chars = new char[16];
			length = 0;
		}
		
		public void append(char[] chars,int offset,int len) {
			int requiredLen = length + len;
			if (requiredLen > this.chars.length) {
				// Example: capacity 16 holding 10 chars, appending 10 needs 20, the ratio 0.5
				// gives 16*4 = 64. An empty buffer appending 40 gives 32, raised to 40 by the max
				// below.
				int newLen = this.chars.length*2;
				double lenRatio = ((double)length) / requiredLen;
				if (lenRatio < 1) {
					// grow by factor 4 if the buffer already holds data, else by factor 2
					newLen = this.chars.length*(int)Math.pow(2, Math.ceil(lenRatio)+1);
				}
				newLen = Math.max(requiredLen, newLen);
				this.chars = Arrays.copyOf(this.chars,newLen);
			}
			System.arraycopy(chars, offset, this.chars, length, len);
			length = requiredLen;
		}

		public int size() {
			return length;
		}
	} // class CharAccumulator

	public BatchingStyledDocument() {
		this(new GapStyledContent(4096), new StyleContext());
	}
	
	public BatchingStyledDocument(AbstractDocument.Content c, StyleContext styles) {
		super(c, styles);
	}
	
	public void appendText(String content,AttributeSet attrs) {
		char[] chars = content.toCharArray();
		appendChars(chars, attrs, 0, chars.length);
	}
	
	public void appendChars(char[] chars,AttributeSet attrs,int offset,int len) {
		ElementSpec elSpec = new ElementSpec(attrs, ElementSpec.ContentType, chars, offset, len);
		pendingSpecs.add(elSpec);
	}
	
	public void appendParagraph(AttributeSet attrs) {
		// Ends the current paragraph with a newline, closes it and opens the next one; the shared
		// tag specs carry no characters.
		ElementSpec elSpec = new ElementSpec(attrs, ElementSpec.ContentType, NEWLINE_CHARS, 0, 1);
		pendingSpecs.add(elSpec);
		pendingSpecs.add(endSpec);
		pendingSpecs.add(startSpec);
	}
	
	public void flushPending(int offset) {
		ElementSpec[] specs = new ElementSpec[pendingSpecs.size()];
		pendingSpecs.toArray(specs);
		// The pending list is not cleared here; clearPending must be called before collecting the
		// next batch.
		insert(offset, specs);
	}

	/**
	 * Inserts the given element specs in one step: the characters of all specs are collected
	 * in a {@link CharAccumulator} and put into the content with
	 * {@link GapStyledContent#replaceWithAccumulated(int, CharAccumulator)},
	 * then the element buffer is updated with a single insert event.
	 */
	@Override
	protected void insert(int offset, ElementSpec[] specs) {
		try {
			writeLock();
			
			// gather characters
			CharAccumulator accumulator = new CharAccumulator();
			for (ElementSpec spec : specs) {
				// Start and end tags have no characters and are skipped.
				if (spec.getLength() <= 0) {
					continue;
				}
				accumulator.append(spec.getArray(), spec.getOffset(), spec.getLength());
			}
			
			int size = accumulator.size();
			// In that case none of the specs is applied, not even tag-only ones.
			if (size < 1) {
				// no character data found
				return;
			}
			((GapStyledContent)getContent()).replaceWithAccumulated(offset,accumulator);
			DefaultDocumentEvent evt = new DefaultDocumentEvent(offset, size, DocumentEvent.EventType.INSERT);
			buffer.insert(offset, size, specs, evt);
		} finally {
			writeUnlock();
		}
		
	} // protected void insert(int offset, ElementSpec[] specs)
	
	public void clearPending() {
		pendingSpecs.clear();
	}
	
}
