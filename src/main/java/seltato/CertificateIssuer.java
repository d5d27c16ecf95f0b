package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.secpki.bo.ActiveSoftSign;
import welroren.secpki.bo.SoftSignUnit;

/**
 * The certificate authority of the server: issues X.509 certificates under a certificate profile
 * with the key of a CA held as a soft key (PKCS#12): one given with the request, else the root
 * sign unit of the organization (its active soft sign units). The certificate is built with the
 * program's own X.509 classes and signed with SHA-256 and the CA's RSA key.
 */
final class CertificateIssuer {

    /**
     * A day is a fixed 86,400,000 ms, without daylight-saving shifts.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final SoftKeyToken ca;

    private CertificateIssuer(SoftKeyToken ca) {
        this.ca = ca;
    }

    /**
     * The CA of the given PKCS#12 key, else the root (or CRL) sign unit of the organization.
     */
    static CertificateIssuer forOrg(byte[] caPkcs12, String caPassword, Long orgId, AppContext context, Connection con)
            throws StatusException, SQLException {
        if (null == caPkcs12) {
            ActiveSoftSign active = new ActiveSoftSignDao(context, null).findByOrgId(orgId, con);
            // The root sign unit comes first, and the CRL sign unit is used only when there is
            // none; no active record means no unit.
            Long unitId = null == active ? null : null != active.getRootSignUnit() ? active.getRootSignUnit() : active.getCrlSignUnit();
            if (null == unitId) {
                throw new StatusException("The organization " + orgId + " has no root sign unit to issue certificates with.");
            }
            SoftSignUnit unit = new SoftSignUnitManager(context, null).findSoftSignUnitById(unitId, con);
            if (null == unit || null == unit.getPkcs12()) {
                throw new StatusException("The root sign unit " + unitId + " of the organization " + orgId + " holds no soft key.");
            }
            caPkcs12 = unit.getPkcs12();
            // The stored key password is decrypted only when the unit marks it as encrypted.
            caPassword = unit.isPasswordEncrypted() ? PasswordUtil.decryptPassword(unit.getKeyPassword()) : unit.getKeyPassword();
        }
        SoftKeyToken token = new SoftKeyToken(new PkcsCertificateData(caPkcs12, null), caPassword, AppContext.getCryptoProvider());
        // Checked once here, so issue can always sign with SHA256withRSA.
        if (!"RSA".equals(token.getPrivateKey().getAlgorithm())) {
            throw new StatusException("The CA key is no RSA key; only RSA keys issue certificates.");
        }
        return new CertificateIssuer(token);
    }

    /**
     * @return the certificate of the CA and the further certificates of its chain
     */
    X509CertImpl[] getChain() {
        return ca.getCertificateChain();
    }

    /**
     * The reasons why a key falls short of the profile: an RSA key shorter than its key length.
     */
    static List<String> checkKey(CertProfile profile, int rsaKeyBits) {
        List<String> reasons = new ArrayList<>();
        // The profile's key bits take precedence over its key length.
        Long minimum = null == profile.getRsaKeyBits() ? profile.getRsaKeyLength() : profile.getRsaKeyBits();
        // A key size of 0 or less skips the check; an empty list means the key passes.
        if (rsaKeyBits > 0 && null != minimum && rsaKeyBits < minimum.longValue()) {
            reasons.add("The RSA key has " + rsaKeyBits + " bits; the certificate profile asks for " + minimum + ".");
        }
        return reasons;
    }

    /**
     * The validity of a certificate of the profile: from notBefore (now if null) for the profile's
     * validity days, not beyond notAfterLimit nor beyond the CA's own validity.
     */
    Date[] validity(CertProfile profile, Date notBefore, Date notAfterLimit) {
        Date from = null == notBefore ? new Date() : notBefore;
        // A profile without validity days gets 365.
        long days = null == profile.getValidityDays() ? 365 : profile.getValidityDays().longValue();
        // Long arithmetic: 365 days are 31,536,000,000 ms, beyond the int range.
        Date until = new Date(from.getTime() + days * DAY_MILLIS);
        // The end is the earliest of three dates. For example, 365 days from now, a limit in 200
        // days and a CA ending in 100 days give an end in 100 days.
        if (null != notAfterLimit && notAfterLimit.before(until)) {
            until = notAfterLimit;
        }
        Date caUntil = ca.getCertificate().getNotAfter();
        if (null != caUntil && caUntil.before(until)) {
            until = caUntil;
        }
        return new Date[] { from, until };
    }

    /**
     * Issues a certificate for the key of the subject. Exactly one of the RSA key (modulus and
     * exponent) and the EC key is given.
     *
     * @param emails (may be null) e-mail addresses, put into the subject alternative names
     * @param dnsNames (may be null) DNS names, put into the subject alternative names
     * @param ocspUrl (may be null) the OCSP responder, put into the authority information access
     * @param crlDistPoint (may be null) the URL of the CRL
     */
    X509CertImpl issue(CertProfile profile, DistinguishedName subject, byte[] rsaModulus, byte[] rsaExponent,
            EcContentSigner ecKey, Date[] validity, String[] emails, String[] dnsNames, String ocspUrl, String crlDistPoint)
            throws StatusException {
        try {
            Digest digest = DigestFactory.getInstance("SHA256");
            X509CertImpl cert = new X509CertImpl(digest);
            // Adding one shifts the range to 1 through 2^64, so the serial is never zero.
            cert.setSerialNumber(new BigInteger(64, AppContext.getSecureRandom()).add(BigInteger.ONE));
            cert.setIssuer(ca.getCertificate().getSubject());
            cert.setSubject(subject);
            cert.setNotBefore(validity[0]);
            cert.setNotAfter(validity[1]);
            // A given EC key wins; the RSA arguments are then ignored.
            if (null != ecKey) {
                cert.setEcPublicKey(ecKey);
            } else {
                cert.setRsaPublicKey(rsaModulus, rsaExponent);
            }
            // A missing CA flag counts as an end entity.
            boolean isCa = Boolean.TRUE.equals(profile.getBasicConstraintsCa());
            cert.addExtension(new BasicConstraints(isCa, null));
            cert.addExtension(keyUsage(profile, isCa));
            AsnObject altNames = generalNames(emails, dnsNames);
            // Without any usable name, no alternative-name extension is added.
            if (null != altNames) {
                cert.addExtension(CertificateExtension.create(altNames, Asn1ObjectId.of(Asn1ObjectId.SUBJECT_ALT_NAME), false, false));
            }
            if (null != ocspUrl) {
                cert.addExtension(new AuthorityInfoAccess(new String[] { ocspUrl }));
            }
            if (null != crlDistPoint) {
                cert.addExtension(new CRLDistributionPoints(new String[] { crlDistPoint }));
            }
            // The outer and inner algorithms are the same and are set before encodeToBeSigned, so
            // the inner one is covered by the signature.
            Asn1ObjectId algorithm = Asn1ObjectId.of(Asn1ObjectId.SHA256_WITH_RSA);
            cert.setSignatureAlgorithm(algorithm);
            cert.setTbsSignatureAlgorithm(algorithm);
            // This JCA algorithm hashes and pads by itself; it fits the RSA key checked in forOrg.
            Signature signature = Signature.getInstance("SHA256withRSA");
            PrivateKey key = ca.getPrivateKey();
            signature.initSign(key);
            signature.update(cert.encodeToBeSigned());
            cert.setSignature(signature.sign());
            // The returned object is parsed anew from the encoded bytes, not the object built
            // above.
            return new X509CertImpl(cert.getEncoded());
        } catch (IOException | ParseException | GeneralSecurityException e) {
            throw new StatusException("Cannot issue the certificate for " + subject + ": " + e.getMessage(), e);
        }
    }

    /**
     * The key usage of the profile (its bits, as the key usage extension counts them from the
     * highest bit of the first byte); without bits a CA signs certificates and CRLs, an end entity
     * signs and encrypts.
     */
    private static KeyUsageExtension keyUsage(CertProfile profile, boolean isCa) {
        Long bits = profile.getKeyUsageBits();
        // Bits of 0 count as unset and get the default.
        if (null == bits || 0 == bits.longValue()) {
            return isCa ? new KeyUsageExtension(false, false, false, false, false, true, true)
                    : new KeyUsageExtension(true, true, true, false, false, false, false);
        }
        long b = bits.longValue();
        // Only bits 0x80 down to 0x02 are read, one per flag in order; 0x01 and bits above 0xFF
        // are ignored. 0xE0 equals the end-entity default, and 0x06 the CA default.
        return new KeyUsageExtension((b & 0x80) != 0, (b & 0x40) != 0, (b & 0x20) != 0, (b & 0x10) != 0,
                (b & 0x08) != 0, (b & 0x04) != 0, (b & 0x02) != 0);
    }

    /**
     * The GeneralNames of the e-mail addresses (rfc822Name [1]) and DNS names (dNSName [2]), or null
     * for none.
     */
    private static AsnObject generalNames(String[] emails, String[] dnsNames) {
        Asn1Sequence names = new Asn1Sequence(true);
        addNames(names, emails, 1);
        addNames(names, dnsNames, 2);
        // An empty sequence means no names at all.
        return names.size() == 0 ? null : names;
    }

    private static void addNames(Asn1Sequence names, String[] values, int tag) {
        if (null == values) {
            return;
        }
        for (String value : values) {
            // Null and empty entries are skipped.
            if (null != value && !value.isEmpty()) {
                // Tag 22 is the universal tag of IA5String. Characters outside ASCII turn into
                // '?', because getBytes replaces what the charset cannot encode.
                names.addElement(new Asn1TaggedObject(new AsnIa5String(value.getBytes(StandardCharsets.US_ASCII), (byte) 22), tag, true));
            }
        }
    }
}
