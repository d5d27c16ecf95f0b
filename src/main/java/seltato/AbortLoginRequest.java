/*
 * Carries a request to abort a login, with the login ID, a forced flag and an optional reason,
 * encoded as an ASN.1 sequence under context tag 19. The decoding constructor reads fields in the
 * order encodeBody writes them.
 */
package seltato;

import java.text.ParseException;

public class AbortLoginRequest extends SecRouterMessage {
	private String loginId;
	private boolean isForced;
	private String reason;

	public AbortLoginRequest(String loginId, boolean isForced, String reason) {
		this.loginId = loginId;
		this.isForced = isForced;
		this.reason = reason;
	}

	public AbortLoginRequest(Asn1Sequence reqSeq) throws ParseException {
		int i = 0;
		loginId = reqSeq.getElement(i++).toString();
		isForced = ((AsnBoolean)reqSeq.getElement(i++)).getValue();
		// A third element, when present, is the tagged reason; otherwise reason stays null,
		// mirroring encodeBody.
		if (reqSeq.size() > i)
			reason = ((Asn1TaggedObject)reqSeq.getElement(i++)).getObject().toString();
	}

	@Override
	protected Asn1TaggedObject encodeBody() {
		Asn1Sequence reqSeq = new Asn1Sequence(true);
		reqSeq.addElement(new AsnUtf8String(loginId));
		reqSeq.addElement(AsnBoolean.valueOf(isForced));
		if (null != reason)
			reqSeq.addElement(new Asn1TaggedObject(new AsnUtf8String(reason), 0, false));
		return new Asn1TaggedObject(reqSeq, 19, false);
	}

	public String getLoginId() {
		return loginId;
	}

	public boolean isForced() {
		return isForced;
	}

	public String getReason() {
		return reason;
	}

	@Override
	public String getTypeName() {
		return "SRAbortLoginRequest";
	}

}
