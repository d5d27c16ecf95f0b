/*
 * Session message carrying a restoration code and a user ID as required positional strings after
 * the version number, plus an optional password under tag 0x272a. Parsing reads the two strings in
 * that order and throws ParseException at the first one of the wrong type. Encoding writes them in
 * the same order and adds the password only when it is set.
 */
package seltato;

import java.text.ParseException;

public class RestorationMessage extends AsnSessionMessage {

	private String restorationCode;
	private String userId;
	private String password;
	
	public RestorationMessage(int messageCode, int appVersion) {
		super(messageCode, appVersion);
	}
	
	@Override
	public int parseParams(Asn1Sequence asnParams) throws ParseException {
		int idx = super.parseParams(asnParams);
		AsnObject asnObject = asnParams.getElement(idx++);
		if (asnObject instanceof AsnUtf8String) {
			// The user ID is read only after the restoration code has matched, so a bad first
			// element is reported before the second is looked at.
			this.restorationCode = asnObject.toString();
			asnObject = asnParams.getElement(idx++);
			if (asnObject instanceof AsnUtf8String) {
				this.userId = asnObject.toString();
			} else {
				throw new ParseException("Parameter 'secSignId' is not of type ASNUTF8String", 0);
			}
		} else {
			throw new ParseException("Parameter 'restorationCode' is not of type ASNUTF8String", 0);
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
	public void encodeParams(Asn1Sequence params) throws ParseException {
		super.encodeParams(params);
		params.addElement(new AsnUtf8String(this.restorationCode));
		params.addElement(new AsnUtf8String(this.userId));
	}
	
	@Override
	public void encodeOptional(Asn1Sequence params) {
		super.encodeOptional(params);
		if (this.password != null) {
			params.addElement(new Asn1TaggedObject(new AsnUtf8String(this.password), 0x272a, true));
		}
	}
	
	public String getPassword() {
		return this.password;
	}
	
	public String getRestorationCode() {
		return this.restorationCode;
	}
	
	public String getUserId() {
		return this.userId;
	}
}
