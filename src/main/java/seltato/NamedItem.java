package seltato;

/**
 * Anything that exposes a display name through getName.
 */
public interface NamedItem {
	public String getName();

	/**
	 * Gets the name shown to users; by default the name.
	 */
	public default String getDisplayName() {
		return getName();
	}
}
