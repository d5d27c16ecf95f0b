package seltato;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a DAO whose rows are not to be changed directly but through a manager class, which keeps
 * the dependent rows in step (for example the configuration managers of SAML service providers
 * and OpenID Connect clients).
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ManagedBy {

	/** The class that manages the rows of the DAO. */
	public Class<?> value();

}
