package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * A container class to hold an ASN.1 sequence of SignedData objects.
 */

public class SignedDataSet extends AsnObject implements AsnEncodable {
   /**
    * Input/output sequence
    */

   protected Asn1Sequence signedDataSequence = new Asn1Sequence(true); 
   /**
    * Passed to every SignedData parsed from this set.
    */
   protected boolean strictParse; // parsing mode

   /**
    * Default constructor of an empty <tt>SignedDataSet</tt>.
    */

   public SignedDataSet() {
      // The default set parses strictly.
      this(true); 
   }  // always strict parse

   public SignedDataSet(boolean strictParse) { 
      this.strictParse = strictParse;
   }


   /**
    * Get the index'th SignedData.
    * 
    * @param index
    * @return the index'th signed data.
    *  
    * @throws ParseException
    */

   @SuppressWarnings("unused") 
   public SignedData getSignedData(int index) throws ParseException {
      // A raw sequence is parsed again on every call, so repeated calls return different objects.
      // These objects share the same underlying sequence, so changes they make to it are kept in
      // the set.
      AsnObject object;

      // A sequence read in is parsed into a new SignedData object; an element
      // added as a SignedData object is returned as it is.

      return ((object = signedDataSequence.getElement(index)) instanceof 
            Asn1Sequence) ? new SignedData((Asn1Sequence)
                  signedDataSequence.getElement(index), strictParse) : (SignedData)object; 
   }


   /**
    * Return the number of SignedData objects in the collection.
    * 
    * @return the number of objects in the collection.
    */

   public int getCount() { 
      return signedDataSequence.size(); 
   }


   /**
    * Return the encodable content data in this object.
    */

   @Override
   public byte[] getContent() { 
      return signedDataSequence.getContent(); 
   }


   /**
    * Encode the object for writing to an output stream.
    */

   @Override
   public void encodeTo(OutputStream os) throws IOException { 
      signedDataSequence.encodeTo(os); 
   }


   /**
    * Return the length of the encodable content data in this object.
    */

   @Override
   public long getContentLength() { 
      return signedDataSequence.getContentLength(); 
   }


   /**
    * Return the maximum length of the encoded object.
    */

   @Override
   public long getEncodedLength() { 
      return signedDataSequence.getEncodedLength(); 
   }


   /**
    * Return a text string representation of this object.
    * 
    * The isFirst parameter indicates whether or not this is the start of a 
    * sequence of objects.
    *
    * @param indent  the indentation string.
    * @param isFirst  set to true if this is the start of a sequence of objects.
    */

   @Override
   public String toIndentedString(String indent, boolean isFirst) throws ParseException {
      String additionalIndent = indent + "    "; 
      StringBuilder buffer = new StringBuilder(); 

      if (isFirst)
         buffer.append(indent); 

      buffer.append("{\n"); 

      // Each element is parsed again here through getSignedData.
      for (int i = 0; i < this.getCount(); i++)
         buffer.append(getSignedData(i).toIndentedString
               (additionalIndent, true) + '\n'); 

      buffer.append(indent + "}"); 
      return buffer.toString(); 
   }
}
