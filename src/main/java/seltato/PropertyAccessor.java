/*
 * Bundles a string-keyed getter and setter so that one object can read and write a property. Both
 * functions must be non-null at construction, and get and set simply delegate to them.
 */
package seltato;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * represents a read/write property
 */
public class PropertyAccessor<V>
{
	final Function<String, V> getter;
	final BiConsumer<String, V> setter;

	public PropertyAccessor(final Function<String, V> getter, final BiConsumer<String, V> setter)
	{
		this.getter = Objects.requireNonNull(getter);
		this.setter = Objects.requireNonNull(setter);
	}

	public V get(final String key)
	{
		return getter.apply(key);
	}

	public void set(final String key, final V value)
	{
		setter.accept(key, value);
	}
}
