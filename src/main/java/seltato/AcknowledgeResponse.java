/*
 * Acknowledgement response: a result-code message sent with message code 0x42.
 */
package seltato;

public class AcknowledgeResponse extends AsnMessageBase {

	public AcknowledgeResponse(int resultCode) {
		super(resultCode);
		this.setMessageCode(0x42);
	}
	
}
