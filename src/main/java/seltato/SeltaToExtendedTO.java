package seltato;

/**
 * A form component that is not a field but a fixed element drawn on the page.
 */
public abstract class SeltaToExtendedTO extends FormComponent2 {

	/**
	 * Change this only when the serialized form changes incompatibly.
	 */
	private static final long serialVersionUID = 20250801001L;
}
