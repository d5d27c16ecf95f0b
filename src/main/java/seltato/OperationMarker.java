/*
 * Marker for methods with source retention, so the compiler discards it and reflection never sees
 * it.
 */
package seltato;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.SOURCE)
@Documented
public @interface OperationMarker
{
}
