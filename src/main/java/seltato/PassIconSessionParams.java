/*
 * Carries a pass-icon session message as a result response. It holds a session ID, four PNG icon
 * byte arrays, a service name and address, and a server trust value as fixed positional
 * parameters. It also holds tagged optional fields: a pass-icon-requested flag, an auth token, a
 * transaction ID, transaction meta info pairs and a cancel-requested flag. parseParams and
 * encodeParams read and write the positional parameters in one fixed order after the superclass's
 * own. parseTagged and encodeOptional handle the tagged fields by tag number and hand unknown tags
 * to the superclass.
 */
package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

/**
 * Fields keep their defaults (null, 0 or false) until set or parsed, and a tagged field absent
 * from a parsed message keeps whatever value it held before.
 */
public class PassIconSessionParams extends ResultResponse
{
    private long sessionId;
    private byte[] passIconPngData;
    private byte[] otherIcon1PngData;
    private byte[] otherIcon2PngData;
    private byte[] otherIcon3PngData;
    private String serviceName;
    private String serviceAddress;
    /**
     * Written as an ASN.1 enumerated value and read back as an int; only parseParams changes it in
     * this class, so an instance built and encoded here sends 0.
     */
    private int serverTrust = 0;
    /**
     * Always encoded under tag 105, whether true or false.
     */
    private boolean passIconRequested;
    
    private byte[] authToken;
    private String transactionId;
    /**
     * Each entry is a key/value pair held as a two-element array; tag 114 carries the entries as a
     * sequence of two-string sequences.
     */
    private List<String[]> transactionMetaInfo;
    /**
     * Encoded under tag 123 only when true, so false is sent as no tag at all and a parser keeps
     * its default false.
     */
    private boolean cancelRequested;
    /** Not parsed or encoded: no tag carries it, so a parsed message keeps null. */
    private String description;
    
    /**
     * The messageCode argument reaches the superclass but is then replaced by 29, so every
     * instance made here carries message code 29; the session ID is read from the session once, at
     * construction, and a null session throws NullPointerException.
     */
    public PassIconSessionParams(int messageCode, AuthSession2 session)
    {
        super(messageCode);
        
        setMessageCode(29);
        this.sessionId = session.getSessionId();
    }
    
    /**
     * Parses the session ID, the four icons, the service name and address and the server trust.
     */
    @Override
    public int parseParams(Asn1Sequence seq) throws ParseException
    {
        // Superclass parameters come first; the index returned points at the first element of this
        // class's block.
        int currentIndex = super.parseParams(seq);
        
        // Parse the session ID
        AsnObject asn = seq.getElement(currentIndex++);
        if (asn instanceof AsnInteger)
        {
            // longValue keeps only the low 64 bits of the BigInteger, so a larger integer wraps
            // instead of failing.
            this.sessionId = ((AsnInteger)asn).getBigInteger().longValue();
            
            // Parse the icons
            try {
                // The icons must appear in this order: pass icon, then other icons 1 to 3; any
                // other element type stops parsing with a ParseException.
                asn = seq.getElement(currentIndex++);
                if (asn instanceof AsnOctetString) {
                    this.passIconPngData = ((AsnOctetString)asn).getOctets();
                } else {
                    throw new ParseException("Parameter 'passIconPngData' is not of type ASNOctetString", 0);
                }
                
                asn = seq.getElement(currentIndex++);
                if (asn instanceof AsnOctetString) {
                    this.otherIcon1PngData = ((AsnOctetString)asn).getOctets();
                } else {
                    throw new ParseException("Parameter 'otherIcon1PngData' is not of type ASNOctetString", 0);
                }
                
                asn = seq.getElement(currentIndex++);
                if (asn instanceof AsnOctetString) {
                    this.otherIcon2PngData = ((AsnOctetString)asn).getOctets();
                } else {
                    throw new ParseException("Parameter 'otherIcon2PngData' is not of type ASNOctetString", 0);
                }
                
                asn = seq.getElement(currentIndex++);
                if (asn instanceof AsnOctetString) {
                    this.otherIcon3PngData = ((AsnOctetString)asn).getOctets();
                } else {
                    throw new ParseException("Parameter 'otherIcon3PngData' is not of type ASNOctetString", 0);
                }
                
            } catch (IOException e) {
                // A ParseException thrown inside the try is not an IOException and passes this
                // catch unchanged; only a failure to decode the octets is rewrapped here.
                throw new ParseException("Could not decode 'PNG image data': "+ e.getMessage(), 0);
            }
                        
            asn = seq.getElement(currentIndex++);
            if (asn instanceof AsnUtf8String) {
                this.serviceName = asn.toString();
            } else {
                throw new ParseException("Parameter 'serviceName' is not of type ASNUTF8String", 0);
            }
            
            asn = seq.getElement(currentIndex++);
            if (asn instanceof AsnUtf8String) {
                this.serviceAddress = asn.toString();
            } else {
                throw new ParseException("Parameter 'serviceAddress' is not of type ASNUTF8String", 0);
            }
            
            asn = seq.getElement(currentIndex++);
            if (asn instanceof AsnEnumerated) {
                // intValue keeps the low 32 bits of the decoded value.
                this.serverTrust = ((AsnInteger)asn).getBigInteger().intValue();
            } else {
                throw new ParseException("Parameter 'serverTrust' is not of type ASNEnumerated", 0);
            }
        }
        else
        {
            // There is no session ID.
            throw new ParseException("Parameter 'sessionId' is not of type ASNInteger", 0);
        }
        // Eight elements are consumed after the superclass block; for example a superclass index
        // of 3 yields 11.
        return currentIndex;
    }

    @Override
    public void encodeParams(Asn1Sequence seq) throws ParseException
    {
        super.encodeParams(seq);
        
        // The order must mirror parseParams exactly because parsing is positional: session ID,
        // four icons, name, address, trust.
        seq.addElement(new AsnInteger(BigInteger.valueOf(this.sessionId)));
        seq.addElement(new AsnOctetString(this.passIconPngData));
        seq.addElement(new AsnOctetString(this.otherIcon1PngData));
        seq.addElement(new AsnOctetString(this.otherIcon2PngData));
        seq.addElement(new AsnOctetString(this.otherIcon3PngData));
        seq.addElement(new AsnUtf8String(this.serviceName));
        seq.addElement(new AsnUtf8String(this.serviceAddress));
        seq.addElement(new AsnEnumerated(BigInteger.valueOf(this.serverTrust)));
    }
    
    /**
     * Parses the pass icon requested flag, the auth token, the transaction ID, the transaction meta info and the
     * cancel requested flag; other tags are passed to the superclass.
     */
    @Override
    public void parseTagged(Asn1TaggedObject taggedDataObject) throws ParseException
    {
        // Only the default branch clears this, and that branch then passes the tag to the
        // superclass.
        boolean tagFound = true;
        switch (taggedDataObject.getTagNo())
        {
            case 105:
                this.passIconRequested = ((AsnBoolean)taggedDataObject.getObject(1)).getValue();
                break;
            case 109:
                {
                    AsnOctetString asnAuthToken = (AsnOctetString)taggedDataObject.getObject(4);
                    try
                    {
                        this.authToken = asnAuthToken.getOctets();
                    }
                    catch (IOException e)
                    {
                        throw new ParseException("Could not decode the authToken: " + e.getMessage(), 0);
                    }
                }
                break;
            case 113:
                this.transactionId = ((AsnUtf8String)taggedDataObject.getObject(12)).toString();
                break;
            case 114:
                {
                    Asn1Sequence transactionMetaInfoSeq = (Asn1Sequence)taggedDataObject.getObject(16);
                    // A fresh list replaces any earlier one, so a repeated tag 114 keeps only the
                    // last set of pairs.
                    this.transactionMetaInfo = new LinkedList<String[]>();
                    
                    for (int i = 0; i < transactionMetaInfoSeq.size(); i++)
                    {
                        Asn1Sequence transactionSubSeq = (Asn1Sequence)transactionMetaInfoSeq.getElement(i);
                        // Only pairs are kept, each element stored through toString; a
                        // sub-sequence of another size is logged and skipped, so sizes 2, 3, 2
                        // give a list of two entries.
                        if (transactionSubSeq.size() == 2)
                        {
                            this.transactionMetaInfo.add(new String[] { transactionSubSeq.getElement(0).toString(), transactionSubSeq.getElement(1).toString() });
                        } else {
                            Logger.logWarning("transactionMetaInfo element " + i + " has a size of " + transactionSubSeq.size() + " but should have a size of 2: " + transactionSubSeq);
                        }
                    }
                }
                break;
            case 123:
                this.cancelRequested = ((AsnBoolean)taggedDataObject.getObject(1)).getValue();
                break;
            default:
                tagFound = false;
        }
        if (!tagFound)
        {
            super.parseTagged(taggedDataObject);
        }
    }
    
    /**
     * Encodes the pass icon requested flag and, where set, the auth token, the transaction ID, the transaction
     * meta info and the cancel requested flag.
     */
    @Override
    public void encodeOptional(Asn1Sequence seq)
    {
        // Superclass optional fields are added first, ahead of this class's tags.
        super.encodeOptional(seq);

        // Add the passit icon requested flag
        seq.addElement(new Asn1TaggedObject(AsnBoolean.valueOf(this.passIconRequested), 105, true));
        
        // The auth token and transaction ID tags are written only when the fields are non-null.
        if (authToken != null)
        {
            seq.addElement(new Asn1TaggedObject(new AsnOctetString(authToken), 109, true));
        }
        if (transactionId != null)
        {
            seq.addElement(new Asn1TaggedObject(new AsnUtf8String(transactionId), 113, true));    
        }
        if (transactionMetaInfo != null)
        {
            // Invalid entries are logged and left out, so the encoded list may be shorter than the
            // field; entries {a,b}, null, {c} encode a single pair. A non-null empty list still
            // writes an empty tag 114 sequence.
            Asn1Sequence transactionMetaInfoSeq = new Asn1Sequence(true);
            for (int i = 0; i < transactionMetaInfo.size(); i++)
            {
                String[] transactionMetaInfoElement = transactionMetaInfo.get(i);
                if (transactionMetaInfoElement != null)
                {
                    if (transactionMetaInfoElement.length == 2)
                    {
                        Asn1Sequence transactionSubSeq = new Asn1Sequence(true);
                        // String.valueOf turns a null key or value into the text "null" rather
                        // than throwing.
                        transactionSubSeq.addElement(new AsnUtf8String(String.valueOf(transactionMetaInfoElement[0])));
                        transactionSubSeq.addElement(new AsnUtf8String(String.valueOf(transactionMetaInfoElement[1])));
                        transactionMetaInfoSeq.addElement(transactionSubSeq);
                    } else {
                        Logger.logWarning("transactionMetaInfo element " + i + " has a size of " + transactionMetaInfoElement.length + " but should have a size of 2: " + transactionMetaInfoElement);
                    }
                } else {
                    Logger.logWarning("transactionMetaInfo element " + i + " is null.");
                }
            }
            seq.addElement(new Asn1TaggedObject(transactionMetaInfoSeq, 114, true));
        }
        if (cancelRequested)
        {
            seq.addElement(new Asn1TaggedObject(AsnBoolean.valueOf(cancelRequested), 123, true));
        }
    }

    /**
     * Stores the array reference as given, so later changes to the array show up in the next
     * encoding.
     */
    public void setPassIconPngData(byte[] passIconPngData)
    {
        this.passIconPngData = passIconPngData;
    }
    
    public void setOtherIcon1PngData(byte[] otherIcon1PngData)
    {
        this.otherIcon1PngData = otherIcon1PngData;
    }
    
    public void setOtherIcon2PngData(byte[] otherIcon2PngData)
    {
        this.otherIcon2PngData = otherIcon2PngData;
    }
    
    public void setOtherIcon3PngData(byte[] otherIcon3PngData)
    {
        this.otherIcon3PngData = otherIcon3PngData;
    }
    
    public void setServiceName(String serviceName)
    {
        this.serviceName = serviceName;
    }
    
    public void setServiceAddress(String serviceAddress)
    {
        this.serviceAddress = serviceAddress;
    }

    public void setPassIconRequested(boolean passIconRequested)
    {
        this.passIconRequested = passIconRequested;
    }

    public void setAuthToken(byte[] authToken)
    {
        this.authToken = authToken;
    }
    
    public void setTransactionId(String transactionId)
    {
        this.transactionId = transactionId;
    }

    /**
     * The list is stored by reference and read only when encodeOptional runs.
     */
    public void setTransactionMetaInfo(List<String[]> transactionMetaInfo)
    {
        this.transactionMetaInfo = transactionMetaInfo;
    }

    /**
     * Setting false means encodeOptional writes no tag 123.
     */
    public void setCancelRequested(boolean cancelRequested)
    {
        this.cancelRequested = cancelRequested;
    }

    public String getDescription()
    {
        return this.description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }
}
