/*
 * Defines a SignaturePortal user group listing only the signature verification REST method and two
 * code strings.
 */
package seltato;

public class SignaturePortalVerificationGroup extends SignaturePortalServiceTypeBase
{
	public SignaturePortalVerificationGroup()
    {
		super("SignaturePortal Signature Verification", "50012711", "50012712", "welroren.secsignid.rest.signatureportal.v1.Signature.Verification");
    }
}
