/*
 * Carries an optional reason text as a tagged UTF-8 string inside a result response. The same tag
 * is read in parseTagged and written in encodeOptional.
 */
package seltato;

import java.text.ParseException;

public class SessionReasonTag extends ResultResponse {

	private String reasonText;

	/**
	 *
	 * @param code Code of message
	 * @param reasonText Text description of reason
	 */
	public SessionReasonTag(int code, String reasonText) {
		super(code);
		// Overwrites the message code set by the parent, so every instance carries 49.
		this.setMessageCode(49);
		this.reasonText = reasonText;
	}

	@Override
	public void parseTagged(Asn1TaggedObject tagged) throws ParseException {
		int tagId = tagged.getTagId();

		switch (tagId) {
		case 10021:
			// The object is cast to AsnUtf8String and used without a null check.
			AsnUtf8String str = (AsnUtf8String) tagged.getObject(12);

			this.reasonText = str.toString();
			break;

		default:
			super.parseTagged(tagged);
		}
	}

	@Override
	public void encodeOptional(Asn1Sequence seq) {
		super.encodeOptional(seq);

		// Nothing is written when no reason text is set.
		if (this.reasonText != null) {
			Asn1TaggedObject taggedId = new Asn1TaggedObject(new AsnUtf8String(this.reasonText), 10021, true);

			seq.addElement(taggedId);
		}
	}

}
