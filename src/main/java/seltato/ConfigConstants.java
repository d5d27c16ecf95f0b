package seltato;

public interface ConfigConstants {

    /**
     * Boxed Integer constants, so compare them with equals() rather than ==.
     */
    public static final Integer ZERO = 0;
    public static final Integer ONE = 1;
    public static final Integer TWO = 2;
    public static final Integer THREE = 3;
    public static final Integer FOUR = 4;
    public static final Integer TWELVE = 12;
    public static final Integer THIRTEEN = 13;
    public static final Integer FOURTEEN = 14;
    public static final Integer FIFTEEN = 15;
    /** Document type for binary data to be signed, such as a DER encoded request. */
    public static final Integer SIGNATURE_TYPE = ContentType.BINARY;
    /** Signature format of a signed PDF document. */
    public static final SignatureFormat.SignatureFormatType SIGNATURE_FORMAT_PDF = SignatureFormat.SignatureFormatType.PDF;
    /** Signature format of an XML signature document. */
    public static final SignatureFormat.SignatureFormatType SIGNATURE_FORMAT_XML_DSIG = SignatureFormat.SignatureFormatType.XML_DSIG;
    /** Signature format of a document that sets none, as in DocumentData. */
    public static final SignatureFormat.SignatureFormatType DEFAULT_SIGNATURE_MODE = SignatureFormat.SignatureFormatType.ENVELOPED_SIG;
    /** Signature mode of the signature protocol file of a batch: the default mode. */
    public static final SignatureFormat.SignatureFormatType PROTOCOL = DEFAULT_SIGNATURE_MODE;
    
    public enum ConfigMode {
        CONFIG_A, CONFIG_B, CONFIG_C;
    }
}
