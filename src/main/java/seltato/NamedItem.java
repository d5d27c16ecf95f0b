package seltato;

/**
 * Anything that exposes a display name through getName.
 */
public interface NamedItem {
	public String getName();
}
