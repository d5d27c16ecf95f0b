/*
 * A result-code message with message code 0x49 that also carries an authorization code and a
 * redirect URL as positional strings after the result code. Parsing treats both strings as
 * optional, while encoding always writes both.
 */
package seltato;

import java.text.ParseException;

public class AuthorizationCodeRequest extends AsnMessageBase {
	
	private String authorizationCode;
	private String redirectUrl;
	
	public AuthorizationCodeRequest(int resultCode) {
		super(resultCode);
		this.setMessageCode(0x49);
	}
	
	@Override
	public int parseParams(Asn1Sequence asnParams) throws ParseException {
		int idx = super.parseParams(asnParams);
		// Each string is read only if elements remain, so a sequence that ends after the result
		// code leaves both fields null; a redirect URL can only be present when an authorization
		// code comes before it.
		if (idx < asnParams.size()) {
			AsnObject authCode = asnParams.getElement(idx++);
			if (!(authCode instanceof AsnUtf8String)) {
				throw new ParseException("Parameter 'authorizationCode' is not of type ASNUTF8String", 0);
			}
			authorizationCode = ((AsnUtf8String) authCode).toString();
		}
		if (idx < asnParams.size()) {
			AsnObject redUrl = asnParams.getElement(idx++);
			if (!(redUrl instanceof AsnUtf8String)) {
				throw new ParseException("Parameter 'redirectUrl' is not of type ASNUTF8String", 0);
			}
			redirectUrl = ((AsnUtf8String) redUrl).toString();
		}
		return idx;
	}
	
	@Override
	public void encodeParams(Asn1Sequence asnParams) throws ParseException {
		super.encodeParams(asnParams);
		asnParams.addElement(new AsnUtf8String(this.authorizationCode));
		asnParams.addElement(new AsnUtf8String(this.redirectUrl));
	}
	
	public void setAuthorizationCode(String authorizationCode) {
		this.authorizationCode = authorizationCode;
	}
	
	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}
}
