package seltato;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the services a class or constructor needs, so that they are in place before it is
 * created.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.CONSTRUCTOR})
public @interface DependsOn {
	/**
	 * The service classes the annotated element depends on.
	 */
	Class<?>[] value();
}
