/*
 * A BaseAuthSession message whose one extra positional parameter is a UserData, parsed from and
 * encoded as a nested sequence.
 */
package seltato;

import java.text.ParseException;

public class UserDataMessage extends BaseAuthSession {

	private UserData userData;
	
	public UserDataMessage(int messageCode, int appVersion) {
		super(messageCode, appVersion);
	}

	/**
	 * userData is required and must be a sequence. The message is rebuilt from it by
	 * UserData.
	 */
	@Override
	public int parseParams(Asn1Sequence asnParams) throws ParseException {
		int idx = super.parseParams(asnParams);
		AsnObject asnObject = asnParams.getElement(idx++);
		if (asnObject instanceof Asn1Sequence) {
			this.userData = new UserData((Asn1Sequence) asnObject);
		} else {
			throw new ParseException("Parameter 'userData' is not of type ASNSequenceOrSet", 0);
		}
		return idx;
	}
	
	@Override
	public void encodeParams(Asn1Sequence params) throws ParseException {
		super.encodeParams(params);
		// userData is set only by parseParams, so encodeParams needs a successful parse first; on
		// a fresh instance the field is null.
		params.addElement(this.userData.toAsn());
	}
	
	public UserData getUserData() {
		return this.userData;
	}

}
