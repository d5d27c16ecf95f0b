package seltato;

/**
 * A panel that can go back to the panel shown before it.
 */
public interface BackNavigable {

	/**
	 * Shows the previous panel.
	 */
	void navigateBack();
}
