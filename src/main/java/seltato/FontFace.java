package seltato;

/**
 * One font face rule of a style sheet: the font family, its style, its weight and the url of the
 * font file.
 */
public final class FontFace<F, S, W, U> {

	private final F family;
	private final S style;
	private final W weight;
	private final U src;

	/**
	 * No value is checked; null is accepted for every part.
	 */
	private FontFace(final F family, final S style, final W weight, final U src) {
		this.family = family;
		this.style = style;
		this.weight = weight;
		this.src = src;
	}

	/**
	 * The type parameters let each caller choose how the family, style, weight and url are held.
	 */
	public static <F, S, W, U> FontFace<F, S, W, U> create(final F family, final S style, final W weight, final U src) {
		return new FontFace<>(family, style, weight, src);
	}

	public F getFamily() {
		return family;
	}

	public S getStyle() {
		return style;
	}

	public W getWeight() {
		return weight;
	}

	public U getSrc() {
		return src;
	}
}
