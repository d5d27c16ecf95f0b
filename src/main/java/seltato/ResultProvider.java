package seltato;

/**
 * Provides a result.
 *
 */
@FunctionalInterface
public interface ResultProvider {

	/**
	 * Gets the result.
	 * 
	 * @return the result
	 */
	SoftSignManager getResult();

}
