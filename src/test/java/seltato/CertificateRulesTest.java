/*
 * Tests certificate parsing and checking on fixtures under /pki: extensions of a CA and an end
 * entity, chain validation against a single trusted CA, CRL signature checks and revoked serials,
 * OCSP status and reasons, and an Admissions extension encoded by hand. der strips the PEM armour
 * and decodes the Base64 to DER, while raw returns a file's bytes as they are. trusting wraps one
 * CA in the store that the chain validator reads.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The rules the certificate jobs rest on, on certificates and a CRL that openssl made (test root CA,
 * its end entity "alice", serial 1001, and the revoked "bob", serial 1002).
 */
class CertificateRulesTest {

    /**
     * Removes each BEGIN or END line and all whitespace so that only Base64 remains, then decodes
     * it. getResourceAsStream yields null for a missing fixture, so a missing file fails with an
     * exception when it is read.
     */
    static byte[] der(String name) throws Exception {
        try (InputStream in = CertificateRulesTest.class.getResourceAsStream("/pki/" + name)) {
            String pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
            return Base64.getDecoder().decode(pem.replaceAll("-----[A-Z0-9 ]+-----", "").replaceAll("\\s", ""));
        }
    }

    /**
     * Files the CA under its subject with a null second key part and leaves the other two maps
     * empty, so the validator has only this CA to build a path to.
     */
    static CertChainValidator2 trusting(X509CertImpl ca) {
        Map<CertId2, X509CertImpl[]> certs = new HashMap<>();
        certs.put(new CertId2(ca.getSubject(), null), new X509CertImpl[] { ca });
        return new CertChainValidator2(new CaCertStore(certs, new HashMap<>(), new HashMap<>()));
    }

    @Test
    void standardExtensionsOfCaAndEndEntityAreParsed() throws Exception {
        X509CertImpl ca = new X509CertImpl(der("ca.pem"));
        X509CertImpl alice = new X509CertImpl(der("alice.pem"));

        // getExtensions returns an array for an object id, and the test takes the first element.
        // For the CA it expects cA set, a path length of 1 and keyCertSign.
        BasicConstraints caConstraints = (BasicConstraints) ca.getExtensions(Asn1ObjectId.of(Asn1ObjectId.BASIC_CONSTRAINTS))[0];
        assertTrue(caConstraints.getCa());
        assertEquals(1, ca.getMaxPathLength());
        assertTrue(ca.isUnrestrictedCa());
        assertTrue(((KeyUsageExtension) ca.getExtensions(Asn1ObjectId.of(Asn1ObjectId.KEY_USAGE))[0]).getKeyCertSign());

        // The end entity must not be a CA and must not be allowed to sign certificates, while it
        // carries both digitalSignature and nonRepudiation.
        assertFalse(((BasicConstraints) alice.getExtensions(Asn1ObjectId.of(Asn1ObjectId.BASIC_CONSTRAINTS))[0]).getCa());
        assertFalse(alice.isUnrestrictedCa());
        KeyUsageExtension usage = (KeyUsageExtension) alice.getExtensions(Asn1ObjectId.of(Asn1ObjectId.KEY_USAGE))[0];
        assertTrue(usage.getDigitalSignature() && usage.getNonRepudiation());
        assertFalse(usage.getKeyCertSign());
        assertTrue(Arrays.asList(alice.getDnsNames()).contains("alice.example.org"));
        assertEquals("alice@example.org", ((StatementSet) alice.getExtensions(Asn1ObjectId.of(Asn1ObjectId.SUBJECT_ALT_NAME))[0]).getEmailAddress());
        assertTrue(alice.getExtensions(Asn1ObjectId.of(Asn1ObjectId.OID_AUTHORITY_INFO_ACCESS))[0].toString().contains("http://ocsp.example.org/"));
        // The end entity holds one CRL distribution point and one extended key usage. For the
        // certificate policies it does not have, getExtensions returns null rather than an empty
        // array.
        assertEquals(1, alice.getExtensions(Asn1ObjectId.of(Asn1ObjectId.CRL_DISTRIBUTION_POINTS)).length);
        assertEquals(1, alice.getExtensions(Asn1ObjectId.of(Asn1ObjectId.OID_EXTENDED_KEY_USAGE)).length);
        assertNull(alice.getExtensions(Asn1ObjectId.of(Asn1ObjectId.CERTIFICATE_POLICIES)));
    }

    @Test
    void pathCheckAcceptsTheIssuingCaAndRefusesAnotherOfTheSameName() throws Exception {
        X509CertImpl alice = new X509CertImpl(der("alice.pem"));
        List<String> errors = new ArrayList<>();

        // A return of 1 is what the test treats as a valid path. The same error list is passed
        // again below, where a CA of the same name but a different key must give another result
        // and add errors.
        assertEquals(1, trusting(new X509CertImpl(der("ca.pem"))).validateChain(alice, new Date(), errors, null));
        assertTrue(errors.isEmpty(), errors.toString());

        assertTrue(trusting(new X509CertImpl(der("other-ca.pem"))).validateChain(alice, new Date(), errors, null) != 1);
        assertFalse(errors.isEmpty());
    }

    @Test
    void revocationListIsVerifiedWithItsIssuerAndListsTheRevokedCertificate() throws Exception {
        // The CRL fixture is PEM, so it goes through der and is parsed into a sequence before the
        // CRL is built.
        CertificateRevocationList crl = new CertificateRevocationList((Asn1Sequence) Asn1Parser.parse(der("ca.crl")));

        // Verification succeeds with the issuing CA and fails with the other CA, and the revoked
        // map, keyed by serial, holds bob's serial but not alice's.
        assertTrue(crl.verify(new X509CertImpl(der("ca.pem")), null, false, new ArrayList<>()));
        assertFalse(crl.verify(new X509CertImpl(der("other-ca.pem")), null, false, new ArrayList<>()));
        assertTrue(crl.getTbsCrl().getRevokedCertificateMap().containsKey(BigInteger.valueOf(0x1002)));
        assertFalse(crl.getTbsCrl().getRevokedCertificateMap().containsKey(BigInteger.valueOf(0x1001)));
    }

    @Test
    void ocspResponsesTellGoodAndRevokedAndVerifyWithTheirResponder() throws Exception {
        // The OCSP fixtures are read as raw bytes, without the PEM step.
        OcspResponse good = new OcspResponse(raw("alice.ocsp"));
        OcspResponse revoked = new OcspResponse(raw("bob.ocsp"));

        assertEquals(OcspResponse.statusSuccessful, good.getResponseStatusCode());
        // The test expects the signature to verify with no certificate passed in.
        assertTrue(good.verifySignature((X509CertImpl) null));
        assertEquals(SingleResp.STATUS_GOOD, good.getSingleResponses()[0].getStatusCode());
        assertEquals(BigInteger.valueOf(0x1001), good.getSingleResponses()[0].getCertId().getSerialNumber());
        assertEquals(SingleResp.STATUS_REVOKED, revoked.getSingleResponses()[0].getStatusCode());
        // The revoked answer carries reason 1 as an Integer, and the good answer has no reason at
        // all.
        assertEquals(Integer.valueOf(1), revoked.getSingleResponses()[0].getRevocationReason());
        assertNull(good.getSingleResponses()[0].getRevocationReason());
    }

    @Test
    void admissionsExtensionReadsItsAdmissionAuthorityAsTheNameItWraps() throws Exception {
        DistinguishedName chamber = new DistinguishedName();
        chamber.setCommonName("Chamber of Physicians");
        // Builds the Admissions value: first the authority, a directory name wrapped under tag 0,
        // then an empty sequence. The extension itself is the object id followed by the encoded
        // value as an octet string.
        Asn1Sequence admissions = new Asn1Sequence(true);
        admissions.addElement(new Asn1TaggedObject(new GeneralName(chamber), 0, false));
        admissions.addElement(new Asn1Sequence(true));
        Asn1Sequence extension = new Asn1Sequence(true);
        extension.addElement(Asn1ObjectId.of(Asn1ObjectId.OID_ADMISSIONS));
        extension.addElement(new AsnOctetString(admissions.getEncoded()));

        // Parsing must pick the Admissions class from the object id and print the tagged name as a
        // directory name that includes its common name.
        CertificateExtension parsed = CertificateExtension.parse((Asn1Sequence) Asn1Parser.parse(extension.getEncoded()));

        assertTrue(parsed instanceof Admissions, parsed.getClass().getName());
        String text = parsed.toIndentedString("", false);
        assertTrue(text.contains("admissionAuthority = Directory name = ") && text.contains("Chamber of Physicians"), text);
    }

    /**
     * Used for DER fixtures that need no PEM decoding. A missing resource fails in the same way as
     * in der.
     */
    static byte[] raw(String name) throws Exception {
        try (InputStream in = CertificateRulesTest.class.getResourceAsStream("/pki/" + name)) {
            return in.readAllBytes();
        }
    }
}
