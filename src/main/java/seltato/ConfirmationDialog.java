/*
 * Sign-unit factory that loads the given server jar when it is built, shows nothing through
 * showMessage, and is marked confirmed by confirm().
 */
package seltato;

import welroren.common.GeneralOptions;

public class ConfirmationDialog extends AbstractSignUnitFactory
{

	public ConfirmationDialog(GeneralOptions options, JarArchive jar, SessionListener sessionListener) throws SignException {
		super(options, sessionListener, false, null);
		loadServerJar(jar);
	}
	
	public void confirm() throws SignException {
		setConfirmed(true);
	}

	@Override
	protected void showMessage(String message){
		//nichts tun
	}
}
