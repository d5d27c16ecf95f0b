/*
 * Turns one DER Extension SEQUENCE into a typed object and writes it back out. parse reads the
 * OID, the optional critical BOOLEAN and the OCTET STRING, and decodes the octet content as DER.
 * It then hands the result to create, which picks a subclass by OID. A failure throws
 * ParseException for a critical extension and falls back to a CertExtensionValue for an uncritical
 * one. Subclass constructors fill the protected fields extensionId, critical and extensionValue.
 * Every encoding method rebuilds the SEQUENCE through toDerValue, so the output reflects the
 * fields at call time.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * Superclass of all X509v3 Certificate Extensions.
 */
public abstract class CertificateExtension
    extends AsnObject
    implements AsnEncodable
{
    /**
     * Set by each subclass constructor; toDerValue writes it as the first element, so it must be
     * non-null before anything is encoded.
     */
    protected Asn1ObjectId extensionId;
    protected boolean critical;
    /**
     * Set only by create; when true, toDerValue writes the critical BOOLEAN even though its value
     * is FALSE.
     */
    private boolean encodeCritical;

    /**
     * Raw extnValue bytes; getExtensionValue and toDerValue use them only when extensionValue is
     * null.
     */
    protected byte[] encodedValue;
    /**
     * The decoded extnValue; it takes precedence over encodedValue whenever both are set.
     */
    protected AsnObject extensionValue;

    /**
     * Subclasses assign the protected fields themselves instead of passing them through a super
     * constructor.
     */
    protected CertificateExtension()
    {
    }

    // Extension ::= SEQUENCE {
    //     extnID      OBJECT IDENTIFIER,
    //     critical    BOOLEAN DEFAULT FALSE,
    //     extnValue   OCTET STRING  }

    /**
     * Parses a data structure that represents a certificate extension.
     *  
     * @param ext a certificate extension data structure
     * @return an object that represents the certificate extension
     * @throws IOException if no DER element can be read from the data
     * @throws ParseException if the extension could not be decoded
     */
    public static CertificateExtension parse(final Asn1Sequence ext)
        throws IOException, ParseException
    {
        CertificateExtension retVal;
        Asn1ObjectId oid;
        AsnOctetString octet;
        boolean outputCritical;
        boolean critical = false;
        // A first element that is not an OBJECT IDENTIFIER fails with ClassCastException rather
        // than ParseException.
        oid = (Asn1ObjectId) ext.getElement(0);
        final AsnObject critDer = ext.getElement(1);
        // When the BOOLEAN is absent, element 1 is already the OCTET STRING and critical keeps its
        // default of false.
        if (critDer instanceof AsnBoolean) {
            outputCritical = false;
            critical = ((AsnBoolean) critDer).getValue();
            octet = (AsnOctetString) ext.getElement(2);
            // Worked cases: an explicit TRUE gives critical true and outputCritical false. An
            // explicit FALSE gives critical false and outputCritical true, so re-encoding keeps
            // the written FALSE. An absent BOOLEAN gives both false, and the BOOLEAN is omitted
            // again on output.
            if (!critical)
                outputCritical = true;
        } else {
            outputCritical = false;
            octet = (AsnOctetString) critDer;
        }

        // The OCTET STRING content is itself DER, so it is decoded again from an in-memory stream.
        final byte[] value = octet.getContent();
        final ByteArrayInputStream bin = new ByteArrayInputStream(value);
        AsnObject extObj;
        try {
            // Only ParseException is caught here; an IOException, which the method documents for
            // data with no readable DER element, passes straight to the caller.
            extObj = Asn1Parser.parse(bin);
        } catch (final ParseException px) {
            // The value is not a DER data structure: an uncritical extension keeps its raw bytes,
            // a critical one cannot be accepted.
            if (critical)
                throw new ParseException("Could not decode the value " + HexUtil.toHex(value)
                        + " of the cert extension "
                        + oid.getIdentifier() + ": " + px.getMessage(), 0);
            else {
                Logger.logVerbose("Unhandled uncritical certificate extension with non-DER value: "
                        + oid.getIdentifier() + " value= " + HexUtil.toHex(value));
                // The parsed value is null and only the raw bytes are kept, so getExtensionValue
                // and toDerValue fall back to encodedValue.
                retVal = new CertExtensionValue(oid, critical, null, value);
                return retVal;
            }
        }
        // Any exception from create or a subclass constructor lands in this handler. That includes
        // a ClassCastException for a value of an unexpected type and the service-locator
        // ParseException.
        try {
            retVal = create(extObj, oid, critical, outputCritical);
        } catch (final Exception px) {
            if (critical)
                throw new ParseException("Could not decode the value " + HexUtil.toHex(value)
                        + " of the critical certificate extension "
                        + oid.getIdentifier() + ": " + px.getMessage(), 0);
            else {
                Logger.logVerbose("Could not decode the value " + HexUtil.toHex(value)
                        + " of the uncritical certificate extension "
                        + oid.getIdentifier() + ": " + px.getMessage());
                // Keeps the parsed DER object even though no subclass could interpret it, so the
                // extension can still be re-encoded from extensionValue.
                retVal = new CertExtensionValue(oid, critical, extObj, null);
                return retVal;
            }
        }
        return retVal;
    }

    /**
     * Chooses the subclass by testing the OID against each known constant in turn, and the first
     * match wins. Some classes serve two OIDs, such as MonetaryValue, RegistrationNumber and
     * AuthorityInfoAccess. Subclass constructors receive the parsed value and may throw on
     * unexpected types. Every path that returns copies outputCritical into encodeCritical.
     */
    public static CertificateExtension create(final AsnObject extObj, final Asn1ObjectId oid, final boolean critical,
        final boolean outputCritical)
        throws IOException, ParseException
    {
        CertificateExtension retVal;
        if (oid.matches(Asn1ObjectId.OID_BASIC_CONSTRAINTS_EXT)
            || oid.matches(Asn1ObjectId.OID_BASIC_CONSTRAINTS_EXT_LEGACY)) {
            retVal = new BasicConstraintsExtension(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_PERSONAL_ATTRIBUTES)) {
            retVal = new PersonalAttributes(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_KEY_USAGE)) {
            retVal = new KeyUsageExtension(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_FRESHEST_CRL)) {
            retVal = new FreshestCrlExtension(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_EXTENDED_KEY_USAGE_2)) {
            retVal = new ExtendedKeyUsageExtension2(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_PRIVATE_KEY_USAGE_PERIOD)) {
            retVal = new PrivateKeyUsagePeriodExtension(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_STATEMENT_SET)) {
            retVal = new StatementSet(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_ACME_IDENTIFIER)) {
            retVal = new AcmeIdentifierExtension(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_CERTIFICATE_POLICIES_2)) {
            retVal = new CertificatePoliciesExtension(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_DATE_VALUE)) {
            retVal = new DateValue(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_PROCURATION)) {
            retVal = new ProcurationExtension(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_MONETARY_VALUE)) {
            retVal = new MonetaryValue(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_DECLARATION_OF_MAJORITY)) {
            retVal = new DeclarationOfMajority(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_ADMISSIONS)) {
            retVal = new Admissions(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_REGISTRATION_NUMBER)) {
            retVal = new RegistrationNumber(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_STRING_VALUE)) {
            retVal = new StringValue(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_ISIS_REQ_CERT)) {
            retVal = new IsisReqCert(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_TIME_VALUE)) {
            retVal = new TimeValue(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_CERTIFICATE_HASH_INFO)) {
            retVal = new CertificateHashInfo(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_REGISTRATION_NUMBER_LEGACY)) {
            retVal = new RegistrationNumber(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_DELEGATING_VALUE)
            || oid.matches(Asn1ObjectId.OID_DELEGATING_VALUE_LEGACY)) {
            retVal = new DelegatingValue(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_BASIC_CONSTRAINTS)) {
            retVal = new BasicConstraints(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_NAME_CONSTRAINTS)) {
            retVal = new NameConstraints(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_CERTIFICATE_POLICIES)) {
            retVal = new CertificatePolicies(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_SUBJECT_DIRECTORY_ATTRIBUTES)) {
            retVal = new SubjectDirectoryAttributes(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_AUTHORITY_KEY_IDENTIFIER)) {
            retVal = new AuthorityKeyIdentifier(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_AUTHORITY_KEY_IDENTIFIER_2)) {
            retVal = new AuthorityKeyIdentifier2(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_AUTHORITY_INFO_ACCESS)) {
            retVal = new AuthorityInfoAccess(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_AUTHORITY_INFO_ACCESS_LEGACY)) {
            retVal = new AuthorityInfoAccess(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_POLICY_CONSTRAINTS)) {
            retVal = new PolicyConstraintsExtension(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_INHIBIT_ANY_POLICY)) {
            retVal = new InhibitAnyPolicyExtension(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_NETSCAPE_CERT_TYPE)) {
            retVal = new NetscapeCertTypeExtension(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_EXTENDED_KEY_USAGE)) {
            retVal = new ExtendedKeyUsageExtension(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_ISSUER_ALT_NAME)) {
            retVal = new IssuerAltNameExtension(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_TEXT_EXTENSION_ONE)) {
            retVal = new TextExtensionOne(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_CRL_DIST_POINTS)) {
            retVal = new CrlDistPointsExtension(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_TEXT_EXTENSION_TWO)) {
            retVal = new TextExtensionTwo(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_CERT_POLICIES_ALT)) {
            retVal = new CertPoliciesExtension(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_SUBJECT_ALT_NAME)) {
            retVal = new SubjectAltNameExtension(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_RAW_VALUE)) {
            retVal = new RawValue(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_QC_STATEMENTS)) {
            retVal = new QcStatements(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_CRL_DISTRIBUTION_POINTS)) {
            retVal = new CRLDistributionPoints(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_EMPTY)) {
            retVal = new EmptyExt(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_QC_TYPES)) {
            retVal = new QcTypes(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_LEGISLATION_COUNTRIES)) {
            retVal = new LegislationCountries(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_MONETARY_VALUE_LEGACY)) {
            retVal = new MonetaryValue(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_INTEGER_VALUE)) {
            retVal = new IntegerValue(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_CRL_NUMBER)) {
            retVal = new CRLNumber(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_ISSUING_DISTRIBUTION_POINT)) {
            retVal = new IssuingDistributionPoint(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_CRL_ISSUER)) {
            retVal = new CRLIssuer(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_OBJECT_DIGEST)) {
            retVal = new ObjectDigestExtension(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_INHIBIT_ANY_POLICY_2)) {
            retVal = new InhibitAnyPolicy(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.REASON_CODE)) {
            // The CRL entry reason code: an ENUMERATED value, read by the revocation checks.
            retVal = new InhibitAnyPolicy(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_STRING_VALUE_EXT)) {
            retVal = new StringValueExtension(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_INDEX_PAIR)) {
            retVal = new IndexPairExtension(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_UNRECOGNIZED_A)) {
            // These three OIDs always become a generic CertExtensionValue, so they are accepted
            // even when marked critical.
            retVal = new CertExtensionValue(oid, critical, extObj, null);
        } else if (oid.matches(Asn1ObjectId.OID_UNRECOGNIZED_B)) {
            retVal = new CertExtensionValue(oid, critical, extObj, null);
        } else if (oid.matches(Asn1ObjectId.OID_UNRECOGNIZED_C)) {
            retVal = new CertExtensionValue(oid, critical, extObj, null);
        } else if (oid.matches(Asn1ObjectId.OID_TIME_STATEMENT)) {
            retVal = new TimeStatement(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_TIMING_POLICY)) {
            retVal = new TimingPolicy(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_ANY_VALUE)) {
            retVal = new AnyValue(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_OCSP_RESPONSE_TYPES)) {
            retVal = new OcspResponseTypes(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_NULL_EXT)) {
            retVal = new NullExt(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_RETRIEVE_IF_ALLOWED)) {
            retVal = new RetrieveIfAllowed(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_ARCHIVE_CUTOFF)) {
            retVal = new ArchiveCutoff(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_SERVICE_LOCATOR)) {
            // Rejected whether critical or not; parse then keeps an uncritical one as a
            // CertExtensionValue with its parsed value.
            throw new ParseException("Will not obey service locator OCSP request extension " + extObj, 0);
        } else if (oid.matches(Asn1ObjectId.OID_ENTRUST_VERSION_INFO)) {
            retVal = new EntrustVersionInfoExtension(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_VALIDITY_MODEL)) {
            retVal = new ValidityModel(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_ROLE_SYNTAX)) {
            retVal = new RoleSyntax(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_UNKNOWN_EXT)) {
            retVal = new UnknownExtension(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_REVOCATION_PASSWORD)) {
            retVal = new RevocationPassword(oid, critical, extObj);
        } else if (oid.matches(Asn1ObjectId.OID_AUTHORITY_REVOCATION_PASSWORD)) {
            retVal = new AuthorityRevocationPassword(oid, critical, extObj);
        } else {
            // Unknown OIDs: a critical one is refused with its DER content in hex, and an
            // uncritical one is logged and kept as a generic value.
            if (critical)
                throw new ParseException(
                        "Found unknown critical extension, OID=" + oid.getIdentifier()
                        + ", DER coded value=" + HexUtil.toHex(extObj.getContent()), 0);
            else {
                Logger.logFine("Unhandled uncritical certificate extension: " + oid.getIdentifier() + " value= "
                        + HexUtil.toHex(extObj.getContent()));
                retVal = new CertExtensionValue(oid, critical, extObj, null);
            }
        }

        // Set after construction because no subclass constructor takes this flag.
        retVal.encodeCritical = outputCritical;
        return retVal;
    }

    /**
     * Subclasses may override this to return a fixed OID, but toDerValue reads the field directly.
     */
    public Asn1ObjectId getExtensionId()
    {
        return extensionId;
    }

    public boolean isCritical()
    {
        return critical;
    }

    /**
     * The extnValue: the DER encoding of the extension's value (the content of its OCTET STRING).
     */
    public byte[] getExtensionValue()
    {
        // Returns a fresh encoding of the parsed value, else a copy of the raw bytes, else null,
        // so callers cannot alter encodedValue through the result.
        if (null != extensionValue)
            return extensionValue.getEncoded();
        return null == encodedValue ? null : encodedValue.clone();
    }
    
    @Override
    public void encodeTo(OutputStream out)
        throws IOException
    {
        // Builds a new SEQUENCE on each call; an IllegalStateException from toDerValue propagates
        // when no value is set.
        toDerValue().encodeTo(out);
    }

    @Override
    public long getEncodedLength() {
        try {
            // Any failure, such as a missing value, is printed to standard output and the length
            // is reported as 0.
            return toDerValue().getEncodedLength();
        } catch (Exception gx) {
            System.out.println("certExt derLen " + gx);
        }
        // should never happen
        return 0;
    }
    
    @Override
    public byte[] getContent() {
      // Unlike the length methods, this lets an IllegalStateException from toDerValue reach the
      // caller.
      return toDerValue().getContent();
    }
    
    @Override
    public long getContentLength() {
        try {
            return toDerValue().getContentLength();
        } catch (Exception gx) {
            System.out.println("certExt valDerLen " + gx);
        }
        // should never happen
        return 0;
    }
    
    /**
     * Builds Extension ::= SEQUENCE { extnID, critical?, extnValue }. The BOOLEAN appears when
     * critical is true or when encodeCritical asks for an explicit FALSE. extnValue wraps the DER
     * of extensionValue, or else the raw encodedValue.
     */
    private final Asn1Sequence toDerValue()
        {
        final Asn1Sequence derValue = new Asn1Sequence(true);

        derValue.addElement(extensionId);
        if (critical || encodeCritical)
            derValue.addElement(AsnBoolean.valueOf(critical));
        // extensionValue wins over encodedValue, the same order getExtensionValue uses, so both
        // report bytes from the same source.
        if (extensionValue != null)
            derValue.addElement(new AsnOctetString(extensionValue.getEncoded()));
        else if (encodedValue != null)
            derValue.addElement(new AsnOctetString(encodedValue));
        else
            throw new IllegalStateException("No value is set for the cert extension " + extensionId.getIdentifier());

        return derValue;
    }
}
