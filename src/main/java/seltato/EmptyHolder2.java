package seltato;

/**
 * Empty class.
 */
public class EmptyHolder2 {

	/**
	 * Constructor.
	 */
	public EmptyHolder2() {
	}
}
