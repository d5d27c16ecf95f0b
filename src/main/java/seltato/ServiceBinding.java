package seltato;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a data access class, and the constructor that creates it, to the service type it serves.
 * The service is named either as {@code value} or as {@code service}; the one left out stays {@code void.class}.
 */
@Target({ElementType.TYPE, ElementType.CONSTRUCTOR})
@Retention(RetentionPolicy.RUNTIME)
public @interface ServiceBinding {

	//* The bound service type.
	public Class<?> value() default void.class;

	//* The bound service type (same meaning as value).
	public Class<?> service() default void.class;

}
