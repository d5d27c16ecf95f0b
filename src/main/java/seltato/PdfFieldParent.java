package seltato;

import java.awt.Rectangle;

/**
 * Rectangle of a form field on its page, in PDF user space: x and y are the lower left corner.
 * Read from and written to a PDF Rect array [llx lly urx ury].
 */
public class PdfFieldParent {

	/**
	 * Largest page side a PDF viewer must support, in user units (ISO 32000-1, Annex C).
	 */
	public static final float MAX_PAGE_SIZE = 14400.0f;

	public final float x;
	public final float y;
	public final float width;
	public final float height;

	/** Corner a check box is drawn from: x and the top edge y, as toPdfRect gives them. */
	public final float originX;
	public final float originY;
	/** Side of the square a check box fills: the shorter side of the rectangle. */
	public final float size;

	public PdfFieldParent(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.originX = x;
		this.originY = y;
		// A 30 by 12 rectangle gives size 12.
		this.size = Math.min(width, height);
	}

	public static PdfFieldParent fromRectangle(Rectangle rectangle) {
		return new PdfFieldParent(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
	}

	/**
	 * Reads a Rect array. The corners may come in any order, so the lower left corner is the
	 * smaller value of each pair.
	 */
	public static PdfFieldParent fromArray(PdfArray array) {
		float x1 = valueAt(array, 0);
		float y1 = valueAt(array, 1);
		float x2 = valueAt(array, 2);
		float y2 = valueAt(array, 3);
		// Rect [100 50 20 10] gives x 20, y 10, width 80, height 40.
		return new PdfFieldParent(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
	}

	private static float valueAt(PdfArray array, int index) {
		// Fewer than four entries or a non-number throws; entries past the fourth are ignored.
		if (array.size() <= index || !(array.get(index) instanceof PdfNumber))
			throw new IllegalArgumentException("A rectangle needs four numbers, found: " + array);
		return (float) ((PdfNumber) array.get(index)).doubleValue();
	}

	/**
	 * The rectangle as the four numbers of a PDF Rect array [llx lly urx ury].
	 */
	public float[] toArray() {
		return new float[] { x, y, x + width, y + height };
	}

	/**
	 * True when the rectangle has no negative size and lies on the largest page a PDF may have.
	 */
	public boolean isWithinMediaBox() {
		// A rectangle ending exactly at 14400 passes; a NaN value fails every comparison, so the
		// result is false.
		return x >= 0 && y >= 0 && width >= 0 && height >= 0
				&& x + width <= MAX_PAGE_SIZE && y + height <= MAX_PAGE_SIZE;
	}

	public RectangleShape toShape() {
		RectangleShape shape = new RectangleShape();
		// Each value is rounded alone, so the right edge can move: x 0.5 and width 0.5 give edge
		// 2, where x + width rounds to 1.
		shape.setBounds(new Rectangle(Math.round(x), Math.round(y), Math.round(width), Math.round(height)));
		return shape;
	}

	@Override
	public String toString() {
		return "[" + x + " " + y + " " + (x + width) + " " + (y + height) + "]";
	}
}
