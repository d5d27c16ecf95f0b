/*
 * Resolution listener that keeps the base class's registration and dependency checks, also gathers
 * every type it sees into a caller-supplied set, and turns missing services into silent skips.
 */
package seltato;

import java.util.Set;

class DependencyResolver$1 extends ResolutionListener {

	Set collected;

	DependencyResolver$1(DependencyResolver resolver, Set collected) {
		super(resolver);
		this.collected = collected;
	}

	@Override
	public <T> void onServiceCreated(Class<T> type, Class<T> implementation, T instance) {
		super.onServiceCreated(type, implementation, instance);
		collected.add(type);
		collected.add(implementation);
	}

	@Override
	public void onFieldInjected(Class<?> serviceType, Class<?> fieldType, Object fieldValue) throws ResolutionException {
		super.onFieldInjected(serviceType, fieldType, fieldValue);
		// fieldType is the class of the injected value.
		collected.add(fieldType);
	}
	/**
	 * Doing nothing here lets instantiate continue past a null field value, leaving that field
	 * unset.
	 */
	@Override
	public void onNullInstance() {
	}

	/**
	 * Unlike the base class, this neither logs nor throws, so instantiate returns null for the
	 * type.
	 */
	@Override
	public void onMissingService(Class<?> type) {
	}
}
