/*
 * Business logic bound to CertificateType; newBo hands the base class a freshly constructed
 * CertificateType on every call.
 */
package seltato;

import welroren.user.bo.CertificateType;

public class CertificateTypeMapper
	extends BusinessLogic<CertificateType>
{
	public CertificateTypeMapper(AppContext appContext, SecAppServerThread secAppServerThread)
	{
		super(appContext, secAppServerThread);
	}

	@Override
	protected CertificateType newBo()
	{
		return new CertificateType();
	}
}
