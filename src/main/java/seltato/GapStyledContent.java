package seltato;

import javax.swing.text.GapContent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoableEdit;

/**
 * A gap content that can take the characters collected by a
 * {@link BatchingStyledDocument.CharAccumulator} in one replace operation.
 */
public class GapStyledContent extends GapContent {

	/**
	 * Edit returned by {@link #replaceWithAccumulated(int, BatchingStyledDocument.CharAccumulator)}.
	 */
	private class ReplaceEdit extends AbstractUndoableEdit {
	}
	
	public GapStyledContent(int allocationSize) {
		super(allocationSize);
	}
	
	public UndoableEdit replaceWithAccumulated(int offset,BatchingStyledDocument.CharAccumulator content) {
		// Inserts only the first size() characters without removing any; the array usually has
		// unused capacity past that point.
		replace(offset, 0, content.chars,content.size());
		return new ReplaceEdit();
	} // UndoableEdit replaceWithAccumulated(int offset,CharAccumulator content) 
}
