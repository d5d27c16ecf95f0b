/*
 * Defines a SignaturePortal user group listing only the timestamp signature REST method.
 */
package seltato;

public class SignaturePortalTimestampGroup extends SignaturePortalServiceTypeBase
{
	public SignaturePortalTimestampGroup()
    {
		super("SignaturePortal Timestamp Signature", "50012702", "50012703", "welroren.secsignid.rest.signatureportal.v1.TimeStamp.Signature");
    }
}
