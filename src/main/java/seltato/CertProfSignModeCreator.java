/*
 * Supplies the business logic base with fresh, empty CertProfSignMode instances through newBo,
 * while the constructor only passes its context and thread upward.
 */
package seltato;

import welroren.ca.certmanage.bo.CertProfSignMode;

public class CertProfSignModeCreator extends BusinessLogic<CertProfSignMode>
{
	
	public CertProfSignModeCreator (AppContext appCtx, SecAppServerThread servThread)
	{
		super (appCtx, servThread);		
	}
	
	
	@Override
	protected CertProfSignMode newBo()
	{
		return new CertProfSignMode();
	}
}
