package seltato;

import java.math.BigInteger;
import java.text.ParseException;

public class DeviceChangeMessage extends AsnSessionMessage {

	private byte[] oldDeviceHash;
	private byte[] newDeviceHash;
	private String deviceHashString;
	private long deviceIndex;
	
	
	public DeviceChangeMessage(int messageCode, int appVersion) {
		super(messageCode, appVersion);
	}
	
	/**
	 * Appends the old device hash, new device hash, device hash string and device index.
	 *
	 * @param params The sequence the parameters are added to.
	 * @throws ParseException
	 */
	@Override
	public void encodeParams(Asn1Sequence params) throws ParseException {
		super.encodeParams(params);
		// The order must match the order read in parseParams.
		params.addElement(new AsnOctetString(this.oldDeviceHash));
		params.addElement(new AsnOctetString(this.newDeviceHash));
		params.addElement(new AsnUtf8String(this.deviceHashString));
		params.addElement(new AsnInteger(BigInteger.valueOf(this.deviceIndex)));
	}
	
	/**
	 * Reads the required parameters into the fields of this object.
	 * Parameters of the wrong type and parse errors are only logged.
	 *
	 * @param asnParams The sequence holding the parameters.
	 * @return The index after the last parameter read.
	 * @throws ParseException
	 */
	@Override
	public int parseParams(Asn1Sequence asnParams) throws ParseException {
		// The argument idx++ is evaluated before getElement runs. So when getElement throws, the
		// returned index already counts that position. Fields whose type does not match keep null
		// or 0.
		int idx = super.parseParams(asnParams);
		try {
			AsnObject asnObject = asnParams.getElement(idx++);
			if (asnObject instanceof AsnOctetString) {
				this.oldDeviceHash = ((AsnOctetString)asnObject).getOctets();
			} else {
				Logger.logError("getRequiredParameters: The parameter oldDeviceHash is not an ASNOctetString");
			}
			asnObject = asnParams.getElement(idx++);
			if (asnObject instanceof AsnOctetString) {
				this.newDeviceHash = ((AsnOctetString)asnObject).getOctets();
			} else {
				Logger.logError("getRequiredParameters: The parameter newDeviceHash is not an ASNOctetString");
			}
			asnObject = asnParams.getElement(idx++);
			if (asnObject instanceof AsnUtf8String) {
				this.deviceHashString = asnObject.toString();
			} else {
				Logger.logError("getRequiredParameters: The parameter newDeviceHash is not an ASNOctetString");
			}
			asnObject = asnParams.getElement(idx++);
			if (asnObject instanceof AsnInteger) {
				this.deviceIndex = ((AsnInteger)asnObject).getBigInteger().longValue();
			} else {
				Logger.logError("getRequiredParameters: The parameter deviceIndex is not an ASNInteger");
			}
		} catch (Exception e) {
			Logger.logError("exception while parsing parameters: " + e);
		}
		return idx;
	}
	
	public byte[] getOldDeviceHash() {
		return this.oldDeviceHash;
	}
	
	public byte[] getNewDeviceHash() {
		return this.newDeviceHash;
	}
	
	public String getDeviceHashString() {
		return this.deviceHashString;
	}
	
	public long getDeviceIndex() {
		return this.deviceIndex;
	}

}
