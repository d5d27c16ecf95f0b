/*
 * Binds ComponentType to the generic BusinessLogic base, supplying fresh instances through newBo.
 */
package seltato;

import welroren.forms.bo.ComponentType;

public class ComponentTypeDao extends BusinessLogic<ComponentType> {
	
	public ComponentTypeDao(AppContext appCtx, SecAppServerThread thread) {
		super(appCtx, thread);
	}
	
	@Override
	protected ComponentType newBo() {
		return new ComponentType();
	}
}
