/*
 * Session message carrying a required user ID string after the version number and an optional
 * password under tag 0x272a, the same tag RestorationMessage uses. The user ID is stored as
 * received and is lowercased only when read through getUserId.
 */
package seltato;

import java.text.ParseException;

public class UserIdentityMessage extends AsnSessionMessage {

	private String userId;
	private String password;
	
	public UserIdentityMessage(int messageCode, int appVersion) {
		super(messageCode, appVersion);
	}
	
	@Override
	public int parseParams(Asn1Sequence asnParams) throws ParseException {
		int idx = super.parseParams(asnParams);
		AsnObject asnObject = asnParams.getElement(idx++);
		if (asnObject instanceof AsnUtf8String) {
			this.userId = asnObject.toString();
		} else {
			throw new ParseException("Parameter 'userID' is not of type ASNUTF8String", 0);
		}
		return idx;
	}
	
	@Override
	public void parseTagged(Asn1TaggedObject object) throws ParseException {
		AsnObject asnObject;
		if (object.getTagNumber() == 0x272a) {
			asnObject = object.getObject(12);
			if (asnObject != null) {
				this.password = ((AsnUtf8String)asnObject).toString();
			} else {
				Logger.logError("Could not parse parameter tagged as 'password'.");
			}
		} else {
			super.parseTagged(object);
		}
	}
	
	@Override
	public void encodeParams(Asn1Sequence asnParams) throws ParseException {
		super.encodeParams(asnParams);
		asnParams.addElement(new AsnUtf8String(this.userId));
	}
	
	@Override
	public void encodeOptional(Asn1Sequence params) {
		super.encodeOptional(params);
		if (this.password != null) {
			params.addElement(new Asn1TaggedObject(new AsnUtf8String(this.password), 0x272a, true));
		}
	}
	
	public String getUserId() {
		// toLowerCase uses the default locale. encodeParams writes the stored value, so an ID
		// parsed as "Alice" is returned here as "alice" but encoded again as "Alice".
		return this.userId == null ? null : this.userId.toLowerCase();
	}
	
	public String getPassword() {
		return this.password;
	}
}
