/*
 * Encodes a list of mobile devices into a result response as one nested ASN.1 sequence. There is
 * one inner sequence per device, holding its fields in a fixed order after the parent's
 * parameters.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.MobileDeviceType;

public class MobileDeviceListTag extends ResultResponse {

	private MobileDevice[] mobileDevices;

	/**
	 * Written unchanged as the first element of every device entry.
	 */
	private int deviceTag = 65536;

	public MobileDeviceListTag(int code, MobileDevice[] mobileDevices) {
		super(code);
		// Overwrites whatever message code the parent constructor set, so every instance carries
		// 45.
		this.setMessageCode(45);
		this.mobileDevices = mobileDevices;
	}

	@Override
	public void encodeParams(Asn1Sequence seq) throws ParseException {
		super.encodeParams(seq);

		// The outer sequence is added even when the array is null or empty, so readers always find
		// the element.
		Asn1Sequence mobileDevicesSeq = new Asn1Sequence(true);
		if (null != mobileDevices) {
			for (MobileDevice md : mobileDevices) {

				Asn1Sequence md_asn = new Asn1Sequence(true);
				mobileDevicesSeq.addElement(md_asn);

				md_asn.addElement(new AsnInteger(BigInteger.valueOf(deviceTag)));
				md_asn.addElement(new AsnUtf8String(md.getDeviceName()));
				md_asn.addElement(new AsnInteger(BigInteger.valueOf(md.getDeviceId())));
				md_asn.addElement(new AsnInteger(BigInteger.valueOf(md.getUserId())));
				md_asn.addElement(new AsnUtf8String(MobileDeviceType.deviceTypeName(md.getDeviceType().intValue())));
				md_asn.addElement(new Asn1Time(md.getCreationDate(), false));

				// Filled with the time of encoding, not a stored value; the element after it is
				// fixed text.
				md_asn.addElement(new Asn1Time(new Date(), false)); // last activity timestamp
				md_asn.addElement(new AsnUtf8String("RFU: Last used service"));
			}
		}

		seq.addElement(mobileDevicesSeq);
	}
}
