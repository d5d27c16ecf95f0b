package seltato;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for marking services which should be resolved from a list of candidates.
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Service {

	//* Module the service belongs to.
	public PortalModule module();

	//* Scope of the service, checked against the scopes of its dependencies.
	public ScopeMode scope();

}
