/*
 * Carries an optional priority code as a tagged UTF-8 string inside a result response. The same
 * tag id is used in parseTagged and encodeOptional, so the value survives a round trip.
 */
package seltato;

import java.text.ParseException;

/**
 * Message Tag to allow transmitting Priority code.
 */
public class PriorityCodeTag extends ResultResponse {
	
	private String priorityCode;
	
	public PriorityCodeTag() {
		super(32, 1, 38);
	}
	
	@Override
	public void parseTagged(Asn1TaggedObject tagged) throws ParseException {
		int tagId = tagged.getTagId();

		switch (tagId) {
		case 10010:
			// On a null result the field keeps its old value and only an error is logged; any tag
			// other than 10010 is passed to the parent.
			AsnUtf8String priorityCode = (AsnUtf8String) tagged.getObject(12);
			if (priorityCode != null)
			{
				this.priorityCode = priorityCode.toString();
			}
			else
			{
				Logger.logError("Could not parse parameter tagged as 'priorityCode'.");
			}
			break;
			
		default:
			super.parseTagged(tagged);
		}
	}
	
	@Override
	public void encodeOptional(Asn1Sequence seq) {
		super.encodeOptional(seq);

			// The tagged element is written only when a priority code is set.
			if (priorityCode != null) {
				Asn1TaggedObject cert = new Asn1TaggedObject(
						new AsnUtf8String(priorityCode), 10010, true);

				seq.addElement(cert);
			}
	}

	public void setPriorityCode(String priorityCode) {
		this.priorityCode = priorityCode;
	}
}
