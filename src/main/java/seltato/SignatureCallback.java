/*
 * Receives content, certificate and signature; an implementation may refuse them with
 * PropertyVetoException.
 */
package seltato;

import java.beans.PropertyVetoException;

public interface SignatureCallback {
	
	public void onSignatureReady(byte[] content, byte[] certificate, byte[] signature) throws PropertyVetoException;

}
