package seltato;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

/**
 * One signature of a PDF file: the signature dictionary, the byte range it covers and the CMS
 * signed data in its Contents.
 */
public class Revision
{
    private final PdfDictionary signatureDictionary;

    private final ArchiveSignedData signedData;

    /** The bytes of the file the signature covers, both ranges joined. */
    private final byte[] content;

    /** The signed data as stored in Contents. */
    private final byte[] signatureContent;

    private final int rangeStart;

    private final int rangeLength;

    private final int signatureOffset;

    /** Whether the byte range reaches from the start to the end of the file. */
    private final boolean coversWholeFile;

    /** The 1-based version (incremental update) of the file that the signature closes. */
    private final int documentVersion;

    /** The signature field (with its widget), null if not known. */
    private PdfDictionary field;

    /** The 0-based page of the signature's widget, -1 if not known. */
    private int pageIndex = -1;

    /**
     * @param signatureDictionary the value (V) of the signature field
     * @param file the whole file the signature belongs to
     */
    public Revision ( PdfDictionary signatureDictionary, byte[] file ) throws ParseException, PdfSignatureException
    {
        this.signatureDictionary = signatureDictionary;
        final PdfArray range = signatureDictionary.getAs ( "ByteRange", PdfArray.class );
        final PdfString contents = signatureDictionary.getAs ( "Contents", PdfString.class );
        // ByteRange must hold exactly four numbers: start and length of the part before Contents,
        // then start and length of the part after it.
        if ( range == null || range.size () != 4 || contents == null )
        {
            throw new PdfSignatureException ( "The signature dictionary " + signatureDictionary.getObjectNumber ()
                    + " has no valid ByteRange and Contents." );
        }
        final int[] r = range.toIntArray ();
        // Both ranges must be non-negative, the second must not start before the first ends, and
        // it must end inside the file. For example, [0 840 960 240] in a 1200 byte file passes
        // because 960 >= 840 and 960 + 240 = 1200.
        if ( r[0] < 0 || r[1] < 0 || r[2] < r[0] + r[1] || r[3] < 0 || r[2] + r[3] > file.length )
        {
            throw new PdfSignatureException ( "The ByteRange of signature " + signatureDictionary.getObjectNumber ()
                    + " lies outside the file." );
        }
        this.rangeStart = r[0];
        // In the example, 840 + 240 = 1080 signed bytes.
        this.rangeLength = r[1] + r[3];
        // The gap between the ranges holds the Contents, which starts at 840 in the example.
        this.signatureOffset = r[0] + r[1];
        // True in the example, because the first range starts at 0 and the second ends at 1200.
        this.coversWholeFile = r[0] == 0 && r[2] + r[3] == file.length;
        // Only markers up to the end of the covered bytes count, so later incremental updates do
        // not raise the version.
        this.documentVersion = countEofMarkers ( file, r[2] + r[3] );
        this.content = new byte[r[1] + r[3]];
        // The Contents gap is left out and both ranges are joined, giving the bytes the signature
        // is computed over.
        System.arraycopy ( file, r[0], content, 0, r[1] );
        System.arraycopy ( file, r[2], content, r[1], r[3] );
        // Padding is trimmed before parsing, so the parser sees only the DER encoded signed data.
        this.signatureContent = trimPadding ( contents.getRawBytes () );
        try
        {
            this.signedData = new ArchiveSignedData ( signatureContent );
        }
        catch ( IOException e )
        {
            throw new PdfSignatureException ( "Cannot read the signed data of signature "
                    + signatureDictionary.getObjectNumber () + ": " + e.getMessage (), e );
        }
    }

    /**
     * The signed data without the zero bytes that fill the rest of the reserved space: the DER
     * length of the outer sequence gives its end.
     */
    private static byte[] trimPadding ( byte[] data )
    {
        // Only a DER SEQUENCE (tag 0x30) is trimmed. Anything else is returned unchanged.
        if ( data.length < 2 || data[0] != 0x30 )
        {
            return data;
        }
        int length;
        int header;
        final int first = data[1] & 0xFF;
        // Short form: a length below 0x80 fits in the one byte.
        if ( first < 0x80 )
        {
            length = first;
            header = 2;
        }
        else
        {
            // Long form: the low 7 bits give the number of length bytes. The indefinite form (0)
            // and more than 4 bytes are left untouched. For example, 30 82 1A 2B gives count 2,
            // length 0x1A2B = 6699, header 4.
            final int count = first & 0x7F;
            if ( count == 0 || count > 4 || data.length < 2 + count )
            {
                return data;
            }
            length = 0;
            for ( int i = 0; i < count; i++ )
            {
                length = ( length << 8 ) | ( data[2 + i] & 0xFF );
            }
            header = 2 + count;
        }
        final int total = header + length;
        // A non-positive total means the four length bytes overflowed an int. A total of at least
        // the data length means there is nothing to trim, and the same array is returned.
        if ( total <= 0 || total >= data.length )
        {
            return data;
        }
        // For the example, the first 6703 bytes are kept.
        final byte[] trimmed = new byte[total];
        System.arraycopy ( data, 0, trimmed, 0, total );
        return trimmed;
    }

    public PdfDictionary getSignatureDictionary ()
    {
        return signatureDictionary;
    }

    public ArchiveSignedData getSignedData ()
    {
        return signedData;
    }

    /** The bytes of the file the signature covers. */
    public byte[] getContent ()
    {
        // This returns the internal array, so callers share it.
        return content;
    }

    /** The signed data (DER encoded CMS) as stored in the file. */
    public byte[] getSignatureContent ()
    {
        return signatureContent;
    }

    public byte[] getEncodedRevision ()
    {
        return signedData.getEncoded ();
    }

    public int getRangeStart ()
    {
        return rangeStart;
    }

    /** The number of bytes the signature covers. */
    public int getRangeLength ()
    {
        return rangeLength;
    }

    /** The position of the '&lt;' that starts the Contents in the file. */
    public int getSignatureOffset ()
    {
        return signatureOffset;
    }

    public boolean hasEntry ( String key )
    {
        return signatureDictionary.containsKey ( key );
    }

    /**
     * A text entry of the signature dictionary decoded with the given charset, or null.
     */
    public String getStringEntry ( String key, String charset )
    {
        final PdfBaseObject value = signatureDictionary.get ( key );
        if ( value instanceof PdfString )
        {
            // The raw bytes are decoded with the given charset, not as PDF text as in getText.
            // Charset.forName throws for an unknown charset name.
            return new String ( ( ( PdfString ) value ).getRawBytes (), Charset.forName ( charset ) );
        }
        if ( value instanceof PdfName )
        {
            return ( ( PdfName ) value ).getName ();
        }
        // Other object types are returned as their toString.
        return value == null ? null : value.toString ();
    }

    public String getEntry ( String key, String charset )
    {
        return getStringEntry ( key, charset );
    }

    private String getText ( String key )
    {
        final PdfBaseObject value = signatureDictionary.get ( key );
        if ( value instanceof PdfString )
        {
            return ( ( PdfString ) value ).textValue ();
        }
        return value == null ? null : value.toString ();
    }

    public String getReason ()
    {
        return getText ( "Reason" );
    }

    public String getContactInfo ()
    {
        return getText ( "ContactInfo" );
    }

    public String getLocation ()
    {
        return getText ( "Location" );
    }

    /** The number of %%EOF markers in the file before {@code end}: the version that ends there. */
    private static int countEofMarkers ( byte[] file, int end )
    {
        final byte[] marker = "%%EOF".getBytes ( java.nio.charset.StandardCharsets.ISO_8859_1 );
        int count = 0;
        // The condition keeps file[i + j] inside end, and end never exceeds the file length. Every
        // start position is tried.
        for ( int i = 0; i + marker.length <= end; i++ )
        {
            int j = 0;
            while ( j < marker.length && file[i + j] == marker[j] )
            {
                j++;
            }
            if ( j == marker.length )
            {
                count++;
            }
        }
        // A file without any marker still counts as version 1.
        return Math.max ( 1, count );
    }

    /** Sets the signature field and the page of its widget, as the document finds them. */
    void setField ( PdfDictionary field, int pageIndex )
    {
        this.field = field;
        this.pageIndex = pageIndex;
    }

    /** The 0-based page of the signature's widget, -1 if not known. */
    public int getPageIndex ()
    {
        return pageIndex;
    }

    /** The rectangle (Rect) of the signature's widget, null for an invisible or unknown one. */
    public float[] getSignatureRect ()
    {
        try
        {
            // Before setField, or with an unreadable Rect, the result is null.
            final PdfArray rect = field == null ? null : field.getAs ( "Rect", PdfArray.class );
            return rect == null ? null : rect.toFloatArray ();
        }
        catch ( ParseException e )
        {
            return null;
        }
    }

    /** Whether the signature covers the whole file, that is no update follows it. */
    public boolean coversWholeDocument ()
    {
        return coversWholeFile;
    }

    /** The 1-based version (incremental update) of the file that the signature closes. */
    public int getDocumentVersion ()
    {
        return documentVersion;
    }

    /** Whether this is a document time stamp (SubFilter ETSI.RFC3161), not a signature. */
    public boolean isTimestampOnly ()
    {
        return "ETSI.RFC3161".equals ( getSubFilter () );
    }

    public String getSubFilter ()
    {
        return getStringEntry ( "SubFilter", "ISO-8859-1" );
    }

    /**
     * The signing time: M of the signature dictionary, else the signing time of the signer.
     */
    public Date getSigningTime ()
    {
        // M comes first. When it is missing or unreadable, the time stamp of the first signer is
        // used, and null is returned if that fails too.
        final String m = getText ( "M" );
        if ( m != null )
        {
            try
            {
                return PdfDateUtils.parse ( m );
            }
            catch ( ParseException e )
            {
                Logger.logVerbose ( "Unreadable signing time '" + m + "' in signature dictionary: " + e.getMessage () );
            }
        }
        try
        {
            return signedData.getTimestampDate ( 0 );
        }
        catch ( ParseException e )
        {
            Logger.logException ( e );
            return null;
        }
    }

    public String getSignerName () throws ParseException
    {
        return signedData.getSignerName ( 0 );
    }

    /**
     * The name of the signer from the signed data, and the Name entry when it differs.
     */
    public String[] getSignerNames ()
    {
        String fromSignature;
        try
        {
            fromSignature = signedData.getSignerName ( 0 );
        }
        catch ( ParseException e )
        {
            fromSignature = null;
        }
        final String fromDictionary = getText ( "Name" );
        if ( fromSignature == null )
        {
            // The result holds no, one or two names, with the signed data's name first.
            return fromDictionary == null ? new String[0] : new String[] { fromDictionary };
        }
        if ( fromDictionary == null || fromDictionary.equals ( fromSignature ) )
        {
            return new String[] { fromSignature };
        }
        return new String[] { fromSignature, fromDictionary };
    }

    public X509CertImpl getSignerCertificate () throws ParseException
    {
        return signedData.getCertificateAt ( 0 );
    }

    /**
     * The certificates the signed data carries; empty when they cannot be read.
     */
    public X509CertImpl[] getCertificates ()
    {
        try
        {
            return signedData.getCertificates ( 0 );
        }
        catch ( ParseException e )
        {
            Logger.logException ( e );
            return new X509CertImpl[0];
        }
    }

    public SignerInfo getSignerInfo ()
    {
        return signedData.getArchiveTimestamp ( 0 );
    }

    public Digest getDigest () throws ParseException
    {
        return signedData.getMessageDigest ( 0 );
    }

    public byte[] hashWith ( byte[] data, int signerIndex )
    {
        return signedData.hashData ( data, signerIndex );
    }

    public byte[][] getDigests ( int signerIndex )
    {
        return signedData.getCrlDigests ( signerIndex );
    }

    public CertificateRevocationList[] getCrlEntries ( int signerIndex )
    {
        return signedData.getOcspResponses ( signerIndex );
    }

    public TimeStampToken[] getTimeStampTokens ()
    {
        return signedData.getTimeStampTokens ( 0 );
    }

    public TimeStampToken[] getArchiveTimeStamps ()
    {
        return signedData.getArchiveTimeStamps ( 0 );
    }

    /** True when the signed data carries what long term validation needs. */
    public boolean isLongTermValid ()
    {
        return signedData.hasLongTermFlag ( 0 );
    }

    /**
     * Verifies the signature over the bytes of the file it covers, at the given time; the findings
     * go to log.
     */
    public boolean verify ( Date timestamp, CertChainValidator2 validator, boolean enableOcsp, List<LogMessage> log )
            throws ParseException, CertException
    {
        try
        {
            // The check runs over content, the joined byte ranges. An IOException surfaces as a
            // ParseException at offset 0.
            return signedData.verifyAtTime ( 0, content, null, null, timestamp, null, false, log );
        }
        catch ( IOException e )
        {
            throw new ParseException ( "Cannot verify the signature: " + e.getMessage (), 0 );
        }
    }

    public void clearCache ()
    {
        signedData.clearCache ();
    }

    @Override
    public String toString ()
    {
        return "Signature " + signatureDictionary.getObjectNumber () + " covering " + rangeLength + " bytes"
                + ( getReason () == null ? "" : ", reason: " + getReason () );
    }
}
