/*
 * A result-code response whose single extra positional parameter is a ServerInfo. It is encoded as
 * a nested sequence by ServerInfo.toAsn and rebuilt from one by the ServerInfo(Asn1Sequence)
 * constructor.
 */
package seltato;

import java.text.ParseException;

public class ServerInfoResponse extends AsnMessageBase {

	private ServerInfo serverInfo;
	
	public ServerInfoResponse(String serverName, int peerVersion, String serverVersion) {
		// Message code 0x10 and version 1; the result code stays at the default 0 set by
		// AsnMessageBase.
		this(0x10, 1, serverName, peerVersion, serverVersion);
	}
	
	public ServerInfoResponse(int messageCode, int versionNumber, String serverName, int peerVersion, String serverVersion) {
		super(messageCode, versionNumber);
		this.serverInfo = new ServerInfo(serverName, peerVersion, serverVersion);
	}
	
	@Override
	public int parseParams(Asn1Sequence asnParams) throws ParseException {
		int idx = super.parseParams(asnParams);
		AsnObject asnObject = asnParams.getElement(idx++);
		if (asnObject instanceof Asn1Sequence) {
			// Replaces the ServerInfo that the constructor built.
			this.serverInfo =  new ServerInfo((Asn1Sequence) asnObject);
		} else {
			throw new ParseException("Parameter 'serverInfo' is not of type ASNSequenceOrSet", 0);
		}
		return idx;
	}
	
	@Override
	public void encodeParams(Asn1Sequence asnParams) throws ParseException {
		super.encodeParams(asnParams);
		asnParams.addElement(this.serverInfo.toAsn());
	}

	public ServerInfo getServerInfo() {
		return this.serverInfo;
	}
	
}
