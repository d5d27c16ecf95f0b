/*
 * Adds a remaining-attempts integer after the parent's parameters in a result response; it is read
 * from and written to the same position.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Adds Remaining Attempts to Result Response
 */
public class RemainingAttemptsTag extends ResultResponse {

	private int remainingAttempts;

	public RemainingAttemptsTag(int code) {
		// -1 is the value used when no count is given.
		this(code, -1);
	}

	public RemainingAttemptsTag(int code, int remainingAttempts) {
		super(24, 1, code);

		this.remainingAttempts = remainingAttempts;
	}

	@Override
	public int parseParams(Asn1Sequence seq) throws ParseException {
		int index = super.parseParams(seq);

		AsnObject obj = seq.getElement(index++);

		if (obj instanceof AsnInteger) {
			AsnInteger reasonCode = (AsnInteger) obj;

			// BigInteger.intValue keeps only the low 32 bits, so very large values wrap.
			this.remainingAttempts = reasonCode.getBigInteger().intValue();
		} else
			throw new ParseException("Parameter 'remainingAttempts' is not of type ASNInteger", 0);

		return index;
	}

	@Override
	public void encodeParams(Asn1Sequence seq) throws ParseException {
		super.encodeParams(seq);

		// Always written, including the default -1.
		AsnInteger remainingAttemptsNum = new AsnInteger(BigInteger.valueOf(remainingAttempts));
		seq.addElement(remainingAttemptsNum);
	}

}
