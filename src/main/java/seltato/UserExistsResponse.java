/*
 * Result-code response with message code 0x12 that reports whether a user ID exists, together with
 * a ServerInfo and an optional notice under tag 0x7d. The boolean comes before the server info,
 * and parseParams checks them in that order, throwing ParseException at the first one of the wrong
 * type. The notice is written only when it is set.
 */
package seltato;

import java.text.ParseException;

public class UserExistsResponse extends AsnMessageBase {

	private boolean userIdExists;
	private ServerInfo serverInfo;
	private String notice;
	
	public UserExistsResponse(boolean userIdExists, String serverName, int peerVersion, String serverVersion) {
		this(userIdExists, new ServerInfo(serverName, peerVersion, serverVersion));
	}
	
	public UserExistsResponse(boolean userIdExists, ServerInfo serverInfo) {
		// The result code stays at 0, the default from AsnMessageBase.
		super(0x12, 1);
		this.userIdExists = userIdExists;
		this.serverInfo = serverInfo;
	}
	
	@Override
	public int parseParams(Asn1Sequence asnParams) throws ParseException {
		int idx = super.parseParams(asnParams);
		AsnObject asnAuthRequest = asnParams.getElement(idx++);
		if (asnAuthRequest instanceof AsnBoolean) {
			this.userIdExists = ((AsnBoolean) asnAuthRequest).getValue();
			asnAuthRequest = asnParams.getElement(idx++);
			if (asnAuthRequest instanceof Asn1Sequence) {
				this.serverInfo = new ServerInfo((Asn1Sequence) asnAuthRequest);
			} else {
				throw new ParseException("Parameter 'serverInfo' is not of type ASNSequenceOrSet", 0);
			}
		} else {
			throw new ParseException("Parameter 'userIDExists' is not of type ASNBoolean", 0);
		}
		return idx;
	}
	
	@Override
	public void encodeParams(Asn1Sequence asnParams) throws ParseException {
		super.encodeParams(asnParams);
		asnParams.addElement(AsnBoolean.valueOf(this.userIdExists));
		asnParams.addElement(this.serverInfo.toAsn());
	}
	
	@Override
	public void encodeOptional(Asn1Sequence params) {
		super.encodeOptional(params);
		if (this.notice != null) {
			params.addElement(new Asn1TaggedObject(new AsnUtf8String(this.notice), 0x7d, true));
		}
	}
	
	@Override
	public void parseTagged(Asn1TaggedObject object) throws ParseException {
		if (object.getTagNumber() == 0x7d) {
			// There is no null check here, unlike the other tagged fields, so a null from
			// getObject raises NullPointerException rather than being logged.
			this.notice = ((AsnUtf8String)object.getObject(12)).toString();
		} else {
			super.parseTagged(object);
		}
	}
	
	public ServerInfo getServerInfo() {
		return this.serverInfo;
	}
	
	public void setNotice(String notice) {
		this.notice = notice;
	}
	
}
