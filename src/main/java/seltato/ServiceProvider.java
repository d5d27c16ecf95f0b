/*
 * Returns an AccountService through its single abstract method getProvider.
 */
package seltato;

public interface ServiceProvider {

	public AccountService getProvider();

}
