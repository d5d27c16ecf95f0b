/*
 * Empty interface with no members; DependencyResolver implements it.
 */
package seltato;

public interface ResolverContract {

}
