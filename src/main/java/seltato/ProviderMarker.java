/*
 * Runtime annotation for types and constructors; its single class value defaults to
 * InheritableConfigManager.class when left out.
 */
package seltato;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.CONSTRUCTOR})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ProviderMarker {

	Class<?> value() default InheritableConfigManager.class;
}
