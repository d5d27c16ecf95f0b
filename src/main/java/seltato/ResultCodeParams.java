/*
 * Carries a result code and an optional encrypted share as positional parameters after the
 * superclass's own. parseParams reads the integer code and reads the share only if elements
 * remain. encodeParams writes the code and appends the share only when it is non-null, so the
 * element count tells the parser whether a share is present.
 */
package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * A message carrying a result code and an optional encrypted share.
 */
public class ResultCodeParams extends ProtocolMessage
{
    private int resultCode;
    private byte[] encryptedShare;

    public ResultCodeParams(int resultCode, byte[] encryptedShare) {
        // The fixed values 1001 and 1 go to the superclass constructor; no other constructor is
        // declared here.
        super(1001, 1);
        
        this.resultCode = resultCode;
        this.encryptedShare = encryptedShare;
    }
    
    @Override
    public int parseParams(Asn1Sequence seq) throws ParseException
    {
        // current index in sequence
        int currentIndex = super.parseParams(seq);
        
        // Parse the result code
        AsnObject asn = seq.getElement(currentIndex++);
        if (asn instanceof AsnInteger)
        {
            // intValue keeps the low 32 bits, so an out-of-range code wraps.
            this.resultCode = ((AsnInteger)asn).getBigInteger().intValue();
        }
        else
        {
            // There is no result code.
            throw new ParseException("Parameter 'resultCode' is not of type ASNInteger", 0);
        }
        
        // When no element remains, encryptedShare keeps its earlier value, which is null unless
        // the constructor set it.
        if (currentIndex < seq.size())
        {
            // Parse the optional encrypted share
            AsnObject seq2 = seq.getElement(currentIndex++);
            if (seq2 instanceof AsnOctetString)
            {
                try {
                        this.encryptedShare = ((AsnOctetString)seq2).getOctets();
                } catch (IOException e) {
                    throw new ParseException("Could not decode parameter 'encryptedShare' due to: " + e.getMessage(), 0);
                }
                
            } else {
                throw new ParseException("Parameter 'encryptedShare' is not of type ASNOctetString", 0);
            }
        }
        
        return currentIndex;
    }

    @Override
    public void encodeParams(Asn1Sequence seq) throws ParseException
    {
        super.encodeParams(seq);
        seq.addElement(new AsnInteger(BigInteger.valueOf(this.resultCode)));
        if (encryptedShare != null)
        {
            seq.addElement(new AsnOctetString(this.encryptedShare));
        }
    }
}
