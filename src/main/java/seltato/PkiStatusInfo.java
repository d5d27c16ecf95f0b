package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/**
 * The status of a timestamp response (RFC 3161):
 *
 * <pre>
 * PKIStatusInfo ::= SEQUENCE {
 *    status        PKIStatus,                 -- INTEGER, 0 granted ... 5
 *    statusString  PKIFreeText     OPTIONAL,  -- SEQUENCE OF UTF8String
 *    failInfo      PKIFailureInfo  OPTIONAL } -- BIT STRING
 * </pre>
 */
public class PkiStatusInfo extends Asn1Sequence {

    /** PKIStatus granted. */
    public static final int GRANTED = 0;
    /** PKIStatus grantedWithMods. */
    public static final int GRANTED_WITH_MODS = 1;
    /** PKIStatus rejection. */
    public static final int REJECTION = 2;

    /** PKIFailureInfo badAlg: unrecognized or unsupported algorithm. */
    public static final int FAIL_BAD_ALG = 0;
    /** PKIFailureInfo badRequest: transaction not permitted or supported. */
    public static final int FAIL_BAD_REQUEST = 2;
    /** PKIFailureInfo badDataFormat: the data submitted has the wrong format. */
    public static final int FAIL_BAD_DATA_FORMAT = 5;
    /** PKIFailureInfo timeNotAvailable: the time source is not available. */
    public static final int FAIL_TIME_NOT_AVAILABLE = 14;
    /** PKIFailureInfo unacceptedPolicy: the requested policy or authority is not supported. */
    public static final int FAIL_UNACCEPTED_POLICY = 15;
    /** PKIFailureInfo unacceptedExtension: the requested extension or version is not supported. */
    public static final int FAIL_UNACCEPTED_EXTENSION = 16;
    /** PKIFailureInfo systemFailure: the request cannot be handled due to system failure. */
    public static final int FAIL_SYSTEM_FAILURE = 25;
    /** PKIFailureInfo duplicate request (duplicateCertReq of RFC 4210). */
    public static final int FAIL_DUPLICATE_REQUEST = 26;

    private int statusCode;
    private String[] statusStrings;
    private int failureBits;

    /**
     * Creates the status "granted".
     */
    public PkiStatusInfo() {
        super(true);
        this.statusCode = GRANTED;
        // The default status holds only the status INTEGER, with no texts and no failInfo.
        addElement(new AsnInteger(Integer.valueOf(GRANTED)));
    }

    /**
     * Creates the status "rejection" with status texts and failure information.
     *
     * @param statusStrings
     *            (can be null) the texts
     * @param badAlgorithm
     *            unrecognized or unsupported algorithm
     * @param badRequest
     *            transaction not permitted or supported
     * @param badDataFormat
     *            the data submitted has the wrong format
     * @param timeNotAvailable
     *            the time source is not available
     * @param unacceptedAuthority
     *            the requested policy or authority is not supported
     * @param badVersion
     *            the requested version or extension is not supported
     * @param systemFailure
     *            the request cannot be handled due to system failure
     * @param duplicateRequest
     *            the request has been received before
     */
    public PkiStatusInfo(String[] statusStrings, boolean badAlgorithm, boolean badRequest, boolean badDataFormat,
            boolean timeNotAvailable, boolean unacceptedAuthority, boolean badVersion, boolean systemFailure,
            boolean duplicateRequest) {
        super(true);
        this.statusCode = REJECTION;
        this.statusStrings = statusStrings;
        // All bits must be set before the elements are added, because the failInfo check below
        // reads the final failureBits.
        setFailure(FAIL_BAD_ALG, badAlgorithm);
        setFailure(FAIL_BAD_REQUEST, badRequest);
        setFailure(FAIL_BAD_DATA_FORMAT, badDataFormat);
        setFailure(FAIL_TIME_NOT_AVAILABLE, timeNotAvailable);
        setFailure(FAIL_UNACCEPTED_POLICY, unacceptedAuthority);
        setFailure(FAIL_UNACCEPTED_EXTENSION, badVersion);
        setFailure(FAIL_SYSTEM_FAILURE, systemFailure);
        setFailure(FAIL_DUPLICATE_REQUEST, duplicateRequest);

        // Elements go in schema order: status, then the optional statusString, then the optional
        // failInfo.
        addElement(new AsnInteger(Integer.valueOf(REJECTION)));
        // A null or empty array leaves the optional statusString out; a null entry is encoded as
        // an empty UTF8String.
        if (statusStrings != null && statusStrings.length > 0) {
            Asn1Sequence texts = new Asn1Sequence(true);
            for (String text : statusStrings) {
                texts.addElement(new AsnUtf8String(text == null ? "" : text));
            }
            addElement(texts);
        }
        // With no flag set, failInfo is left out: encodeFailureBits needs at least one set bit,
        // since for 0 highest would be -1.
        if (failureBits != 0) {
            addElement(encodeFailureBits(failureBits));
        }
    }

    /**
     * Reads a PKIStatusInfo.
     *
     * @param sequence
     *            the parsed SEQUENCE
     * @throws ParseException
     *             if the sequence is no PKIStatusInfo
     */
    public PkiStatusInfo(Asn1Sequence sequence) throws ParseException {
        super(true);
        // The status must come first; the optional elements after it are told apart by their type,
        // not by position.
        if (sequence == null || sequence.size() < 1 || !(sequence.getElement(0) instanceof AsnInteger)) {
            throw new ParseException("PKIStatusInfo does not start with the status INTEGER.", 0);
        }
        // The parsed elements become this sequence's content unchanged.
        for (int i = 0; i < sequence.size(); i++) {
            addElement(sequence.getElement(i));
        }
        // intValue keeps only the low 32 bits of a larger INTEGER.
        statusCode = ((AsnInteger) sequence.getElement(0)).getBigInteger().intValue();
        for (int i = 1; i < sequence.size(); i++) {
            AsnObject element = sequence.getElement(i);
            if (element instanceof Asn1Sequence) {
                Asn1Sequence texts = (Asn1Sequence) element;
                // A second SEQUENCE element would replace the texts of the first.
                statusStrings = new String[texts.size()];
                for (int j = 0; j < texts.size(); j++) {
                    statusStrings[j] = textOf(texts.getElement(j));
                }
            } else if (element instanceof AsnBitString) {
                AsnBitString bits = (AsnBitString) element;
                // Only bits 0 to 26 are read; any higher failure bit is dropped.
                for (int bit = 0; bit <= FAIL_DUPLICATE_REQUEST; bit++) {
                    if (bits.getBit(bit)) {
                        failureBits |= 1 << bit;
                    }
                }
            } else {
                // The ParseException offset is the element index, not a byte offset.
                throw new ParseException("Unexpected element " + (i + 1) + " in PKIStatusInfo.", i);
            }
        }
    }

    private static String textOf(AsnObject text) throws ParseException {
        try {
            // The content bytes are read as UTF-8, whatever the string type of the element.
            return new String(text.getContent(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ParseException("Cannot read the PKIFreeText of a PKIStatusInfo: " + e.getMessage(), 0);
        }
    }

    /**
     * Only sets bits; a false flag never clears one.
     */
    private final void setFailure(int bit, boolean set) {
        if (set) {
            failureBits |= 1 << bit;
        }
    }

    /**
     * DER BIT STRING content: the number of unused bits, then the bits from bit 0 on, with trailing
     * zero bits removed.
     */
    private static AsnBitString encodeFailureBits(int bits) {
        // Example: badAlg (0) and badDataFormat (5) give bits 0b100001, highest 5, one byte 0x84,
        // unused 2. systemFailure (25) gives highest 25, four bytes with 0x40 in the last, unused
        // 6.
        int highest = 31 - Integer.numberOfLeadingZeros(bits);
        int byteCount = highest / 8 + 1;
        byte[] payload = new byte[byteCount];
        for (int bit = 0; bit <= highest; bit++) {
            if ((bits & (1 << bit)) != 0) {
                // Bit 0 is the most significant bit of the first byte, as DER numbers the bits of
                // a BIT STRING.
                payload[bit / 8] |= (byte) (0x80 >>> (bit % 8));
            }
        }
        // Counts the bits after the highest set bit, so trailing zero bits are dropped, as DER
        // requires for named bit lists.
        byte unused = (byte) (byteCount * 8 - 1 - highest);
        return new AsnBitString(unused, payload);
    }

    /**
     * @return the PKIStatus, e.g. {@link #GRANTED}
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * @return the status texts joined by "; ", null if there are none
     */
    public String getStatusString() {
        if (statusStrings == null || statusStrings.length == 0) {
            return null;
        }
        // A null entry passed to the rejection constructor shows here as "null", although it was
        // encoded as an empty text.
        return String.join("; ", statusStrings);
    }

    /**
     * @param bit
     *            a PKIFailureInfo bit, e.g. {@link #FAIL_BAD_ALG}
     * @return true if the failure information has this bit
     */
    public boolean hasFailure(int bit) {
        // bit must lie in 0 to 31; Java masks the shift count, so 32 would test bit 0.
        return (failureBits & (1 << bit)) != 0;
    }

    /**
     * @return the PKIFailureInfo bits as an integer, bit n for failure n
     */
    public BigInteger getFailureBits() {
        // Never negative, since only bits 0 to 26 are ever set.
        return BigInteger.valueOf(failureBits);
    }
}
