/*
 * Carries twelve string parameters after the result-response block, plus optional extra bytes
 * under tag 112. parseParams reads the twelve strings in a fixed order and encodeParams writes
 * them in the same order, so the two must stay aligned. parseTagged and encodeOptional handle the
 * extra bytes and leave other tags to the superclass. Setters fill the fields before encoding, and
 * one of them overrides the superclass's result-message setter.
 */
package seltato;

import java.text.ParseException;

/**
 * A result response carrying twelve string parameters and optional extra data.
 *
 */
public class ServiceInfoParams extends ResultResponse {

    /** The name of the service. */
    private String serviceName;
    /** An indicator of the service's address. */
    private String serviceAddress;
    /** An indicator of how much the service can be trusted. */
    private String serverTrust;
    /**
     * Held as text: every positional field of this class is parsed and encoded as a UTF-8 string,
     * whatever its name suggests.
     */
    private String passIconRequested;
    /**
     * Filled by setResultMessage rather than a setter of its own name; it is fifth in the
     * positional order.
     */
    private String emailAddress;
    
    private String transactionId;
    private String transactionMetaInfo;
    
    private String cancelRequested;
    
    private String sessionId;
	private String restorationCode;
	private String versionNumber;
	private String resultCode;
	
	/**
	 * Optional; encoded under tag 112 only when non-null.
	 */
	private byte[] extraData;


    /**
     * Constructor
     * creates an empty {@link ServiceInfoParams} object.
     */
    public ServiceInfoParams(int messageCode) {
        super(messageCode);
        // The argument reaches the superclass but is replaced by 59, so every instance carries
        // message code 59.
        setMessageCode(59);
    }

    
    /**
     * Overwrites the parseParams method to initialize the twelve additional fields.
     */
    @Override
    public int parseParams(Asn1Sequence seq) throws ParseException {
    	// The superclass block comes first; the index returned points just past it.
    	int index = super.parseParams(seq); //Result Response
        
        AsnObject asnObject = null;
        
        // Each of the twelve elements must be a UTF-8 string; a wrong type throws a ParseException
        // whose message does not name the parameter, so the failing position follows from the
        // order: name, address, trust, pass-icon flag, e-mail, transaction ID, meta info, cancel
        // flag, session ID, restoration code, version number, result code.
        asnObject = seq.getElement(index++); 
    	if (asnObject instanceof AsnUtf8String) { this.serviceName = asnObject.toString();
    	} else {
    		throw new ParseException("Parameter is not of type ASNUTF8String", 0);
    	}
    	
    	asnObject = seq.getElement(index++); 
    	if (asnObject instanceof AsnUtf8String) { this.serviceAddress = asnObject.toString();
    	} else {
    		throw new ParseException("Parameter is not of type ASNUTF8String", 0);
    	}
    	
    	asnObject = seq.getElement(index++); 
    	if (asnObject instanceof AsnUtf8String) { this.serverTrust = asnObject.toString();
    	} else {
    		throw new ParseException("Parameter is not of type ASNUTF8String", 0);
    	}
    	
    	asnObject = seq.getElement(index++); 
    	if (asnObject instanceof AsnUtf8String) { this.passIconRequested = asnObject.toString();
    	} else {
    		throw new ParseException("Parameter is not of type ASNUTF8String", 0);
    	}
    	
    	asnObject = seq.getElement(index++); 
    	if (asnObject instanceof AsnUtf8String) { this.emailAddress = asnObject.toString();
    	} else {
    		throw new ParseException("Parameter is not of type ASNUTF8String", 0);
    	}
    	
    	asnObject = seq.getElement(index++); 
    	if (asnObject instanceof AsnUtf8String) { this.transactionId = asnObject.toString();
    	} else {
    		throw new ParseException("Parameter is not of type ASNUTF8String", 0);
    	}
    	
    	asnObject = seq.getElement(index++); 
    	if (asnObject instanceof AsnUtf8String) { this.transactionMetaInfo = asnObject.toString();
    	} else {
    		throw new ParseException("Parameter is not of type ASNUTF8String", 0);
    	}
    	
    	asnObject = seq.getElement(index++); 
    	if (asnObject instanceof AsnUtf8String) { this.cancelRequested = asnObject.toString();
    	} else {
    		throw new ParseException("Parameter is not of type ASNUTF8String", 0);
    	}
    	
    	asnObject = seq.getElement(index++); 
    	if (asnObject instanceof AsnUtf8String) { this.sessionId = asnObject.toString();
    	} else {
    		throw new ParseException("Parameter is not of type ASNUTF8String", 0);
    	}
    	
    	asnObject = seq.getElement(index++); 
    	if (asnObject instanceof AsnUtf8String) { this.restorationCode = asnObject.toString();
    	} else {
    		throw new ParseException("Parameter is not of type ASNUTF8String", 0);
    	}
    	
    	asnObject = seq.getElement(index++); 
    	if (asnObject instanceof AsnUtf8String) { this.versionNumber = asnObject.toString();
    	} else {
    		throw new ParseException("Parameter is not of type ASNUTF8String", 0);
    	}
    	
    	asnObject = seq.getElement(index++); 
    	if (asnObject instanceof AsnUtf8String) { this.resultCode = asnObject.toString();
    	} else {
    		throw new ParseException("Parameter is not of type ASNUTF8String", 0);
    	}
    	
    	// Twelve elements are consumed; a superclass index of 2 yields 14.
    	return index;
    }
    
    /**
     * Overrides the parseTagged method in order to parse the extra data; other tags are passed to the
     * superclass. Decoding errors of the extra data are only logged.
     * @param taggedDataObject
     *      A tagged object.
     */
    @Override
    public void parseTagged(Asn1TaggedObject taggedDataObject) throws ParseException {
        // Only tag 112 is handled here; every other tag goes to the superclass.
        if (taggedDataObject.getTagNo() == 112) { 
            try {
				// Any exception, including a wrong object type, is logged and swallowed, so a bad
				// tag 112 leaves extraData unchanged instead of failing the parse.
				this.extraData = ((AsnOctetString)taggedDataObject.getObject(1)).getOctets();
			} catch (Exception e) {
				Logger.logException(e);
			}
        } else {
        	super.parseTagged(taggedDataObject);
        }
    }

    @Override
    public void encodeParams(Asn1Sequence seq) throws ParseException
    {
        super.encodeParams(seq);
        // A null field is written as an empty string, so parsing the result gives "" rather than
        // null; the order must match parseParams.
        seq.addElement(new AsnUtf8String(serviceName != null ? serviceName : ""));
        seq.addElement(new AsnUtf8String(serviceAddress != null ? serviceAddress : ""));
        seq.addElement(new AsnUtf8String(serverTrust != null ? serverTrust : ""));
        seq.addElement(new AsnUtf8String(passIconRequested != null ? passIconRequested : ""));
        seq.addElement(new AsnUtf8String(emailAddress != null ? emailAddress : ""));
        seq.addElement(new AsnUtf8String(transactionId != null ? transactionId : ""));
        seq.addElement(new AsnUtf8String(transactionMetaInfo != null ? transactionMetaInfo : ""));
        seq.addElement(new AsnUtf8String(cancelRequested != null ? cancelRequested : ""));
        seq.addElement(new AsnUtf8String(sessionId != null ? sessionId : ""));
        seq.addElement(new AsnUtf8String(restorationCode != null ? restorationCode : ""));
        seq.addElement(new AsnUtf8String(versionNumber != null ? versionNumber : ""));
        seq.addElement(new AsnUtf8String(resultCode != null ? resultCode : ""));
    }
    
   @Override
   public void encodeOptional(Asn1Sequence seq) {
        super.encodeOptional(seq);
        
        // Null extra data writes no tag, and a parser then leaves its own field unchanged.
        if (extraData != null) {
            seq.addElement(new Asn1TaggedObject(new AsnOctetString(extraData), 112, true));
		}
    }

    
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public void setServiceAddress(String serviceAddress) {
		this.serviceAddress = serviceAddress;
	}

	public void setServerTrust(String serverTrust) {
		this.serverTrust = serverTrust;
	}

	public void setPassIconRequested(String passIconRequested) {
		this.passIconRequested = passIconRequested;
	}

	/**
	 * Overrides the superclass setter; the value is stored in this class's fifth string parameter.
	 */
	@Override
	public void setResultMessage(String emailAddress) {
		// Only this class's e-mail field is set; super.setResultMessage is not called, so whatever
		// the superclass keeps for a result message is not changed by this call.
		this.emailAddress = emailAddress;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public void setTransactionMetaInfo(String transactionMetaInfo) {
		this.transactionMetaInfo = transactionMetaInfo;
	}

	public void setCancelRequested(String cancelRequested) {
		this.cancelRequested = cancelRequested;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setRestorationCode(String restorationCode) {
		this.restorationCode = restorationCode;
	}

	public void setVersionNumber(String versionNumber) {
		this.versionNumber = versionNumber;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	/**
	 * Stored by reference; the array is read when encodeOptional runs.
	 */
	public void setExtraData(byte[] extraData) {
		this.extraData = extraData;
	}

	/**
	 * Returns the stored array itself, null if it was never set or parsed.
	 */
	public byte[] getExtraData() {
		return extraData;
	}
	
}
