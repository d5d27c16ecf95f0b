/*
 * Supplies a LicenceConfig through its single abstract method, so a lambda can implement it.
 */
package seltato;

@FunctionalInterface
public interface ProviderSupplier {
	
	LicenceConfig get();
	
}
