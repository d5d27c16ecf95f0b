package seltato;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the class that offers the service of the annotated business logic class in its newer
 * form, the one callers are to move to.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.CONSTRUCTOR })
public @interface ServiceVariant {

    /**
     * The class of the newer form.
     */
    Class<?> impl();
}
