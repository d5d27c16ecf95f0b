/*
 * Session message carrying a device token, a device ID hash and a device type as three required
 * positional parameters after the version number. parseParams and encodeParams handle them in the
 * same order, so a change to one must be mirrored in the other. The getters return the parsed
 * values.
 */
package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

public class DeviceInfoMessage extends AsnSessionMessage {

	private byte[] deviceToken;
	private byte[] deviceIdHash;
	private int deviceType;
	
	public DeviceInfoMessage(int messageCode, int appVersion) {
		super(messageCode, appVersion);
	}
	
	@Override
	public int parseParams(Asn1Sequence params) throws ParseException {
		int idx = super.parseParams(params);
		// Only IOException, which getOctets can throw, is caught and converted; the
		// ParseExceptions for wrong types are thrown inside the try and pass through unchanged.
		try {
			AsnObject asnObject = params.getElement(idx++);
			if (asnObject instanceof AsnOctetString) {
				this.deviceToken = ((AsnOctetString) asnObject).getOctets(); 
			} else {
				throw new ParseException("Parameter 'deviceToken' is not of type ASNOctetString", 0);
			}
			asnObject = params.getElement(idx++);
			if (asnObject instanceof AsnOctetString) {
				this.deviceIdHash = ((AsnOctetString) asnObject).getOctets();
			} else {
				throw new ParseException("Parameter 'deviceIDHash' is not of type ASNOctetString", 0);
			}
			asnObject = params.getElement(idx++);
			if (asnObject instanceof AsnEnumerated) {
				this.deviceType = ((AsnInteger)asnObject).getBigInteger().intValue();
			} else {
				throw new ParseException("Parameter 'deviceType' is not of type ASNEnumerated", 0);
			}
		} catch (IOException e) {
			throw new ParseException("Could not decode parameters: " + e.getMessage(), 0);
		}
		// idx now points past the device type, so subclasses can continue reading from there.
		return idx;
	}
	
	@Override
	public void encodeParams(Asn1Sequence params) throws ParseException {
		super.encodeParams(params);
		params.addElement(new AsnOctetString(this.deviceToken));
		params.addElement(new AsnOctetString(this.deviceIdHash));
		params.addElement(new AsnEnumerated(BigInteger.valueOf(this.deviceType)));
	}
	
	public byte[] getDeviceToken() {
		return this.deviceToken;
	}
	
	public byte[] getDeviceIdHash() {
		return this.deviceIdHash;
	}
	
	public int getDeviceType() {
		return this.deviceType;
	}
	
}
