package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import welroren.user.bo.UserCertificate;

/**
 * The hash that identifies a user certificate (its row id), and PEM (RFC 7468) for certificates
 * and other DER objects: recognising, splitting into blocks and decoding, and writing DER as PEM
 * text.
 */
public final class CertificateHashUtil {

    /** PEM type: certificate. */
    public static final int PEM_CERTIFICATE = 0;

    /** PEM type: PKCS#10 certificate request. */
    public static final int PEM_CERTIFICATE_REQUEST = 1;

    /** PEM type: PKCS#7 / CMS structure (certificate chains). */
    public static final int PEM_PKCS7 = 8;

    private static final String CERTIFICATE = "CERTIFICATE";

    /** One block: its label and its Base64 body. */
    private static final Pattern BLOCK = Pattern.compile(
            "-----BEGIN ([A-Z0-9 ]+)-----(.*?)-----END \\1-----", Pattern.DOTALL);

    private CertificateHashUtil() {
    }

    /**
     * Fills the name, organisation and e-mail address of the person from the subject of the
     * certificate; without a surname the common name is the last name. A null certificate leaves
     * the person unchanged.
     */
    public static void fillPerson(X509CertImpl certificate, welroren.user.bo.Person person) {
        if (null == certificate || null == certificate.getSubject()) {
            return;
        }
        DistinguishedName subject = certificate.getSubject();
        // The surname wins; the common name stands in only when there is no surname.
        person.setLastName(null != subject.getSurname() ? subject.getSurname() : subject.getCommonName());
        person.setFirstName(subject.getGivenName());
        person.setTitle(subject.getTitle());
        person.setOrganizationName(subject.getOrganization());
        person.setOrganizationUnit(subject.getOrganizationalUnit());
        person.setEmail(subject.getEmailAddress());
    }

    /**
     * The hash of a certificate: the first eight bytes of the SHA-1 digest of its encoding, big
     * endian, as a signed long (like the issuer hash, which takes the first four bytes of the
     * SHA-1 digest of the encoded issuer name). Null if the certificate has no bytes.
     */
    public static Long hash(UserCertificate certificate) {
        byte[] encoded = certificate.getCertificate();
        if (null == encoded) {
            return null;
        }
        Sha1Digest sha1 = new Sha1Digest();
        sha1.update(encoded);
        byte[] digest = sha1.digest();
        long value = 0;
        // Big-endian fold of digest bytes 0 to 7: bytes 01 02 03 04 05 06 07 08 give
        // 0x0102030405060708. A first byte of 0x80 or more gives a negative id.
        for (int i = 0; i < 8; i++) {
            // The mask stops sign extension; without it, a byte 0xFF would set all higher bits of
            // the value.
            value = (value << 8) | (digest[i] & 0xFF);
        }
        return value;
    }

    /**
     * Same result as hash; nothing is stored.
     */
    public static Long hashOf(UserCertificate certificate) {
        return hash(certificate);
    }

    /** Sets the certificate hash (the row id) from the certificate bytes and returns it. */
    public static Long computeHash(UserCertificate certificate) {
        Long hash = hash(certificate);
        // The setter is called with null too when the certificate has no bytes.
        certificate.setHashCertificate(hash);
        return hash;
    }

    /**
     * calculateHash, setHash and fillHashes only run computeHash and drop its result.
     */
    public static void calculateHash(UserCertificate certificate) {
        computeHash(certificate);
    }

    public static void setHash(UserCertificate certificate) {
        computeHash(certificate);
    }

    public static void fillHashes(UserCertificate certificate) {
        computeHash(certificate);
    }

    /** True if the bytes hold PEM text (a "-----BEGIN " line). */
    public static boolean isPemEncoded(byte[] data) {
        // ISO-8859-1 maps each byte to one character, so any bytes decode without error. Only the
        // BEGIN marker is looked for, not a matching END line, so the decoders may still find no
        // block.
        return null != data && new String(data, StandardCharsets.ISO_8859_1).contains("-----BEGIN ");
    }

    /**
     * The DER bytes of every PEM block in the data, of any type, in their order.
     *
     * @throws IllegalArgumentException if a block body is not Base64
     */
    public static BinaryData[] decodePemBlocks(byte[] data) {
        List<BinaryData> out = new ArrayList<>();
        // A body that is not Base64 aborts the whole call; no blocks are returned.
        for (byte[] der : blocks(new String(data, StandardCharsets.ISO_8859_1), null)) {
            out.add(new BinaryData(der));
        }
        return out.toArray(new BinaryData[0]);
    }

    /**
     * The DER bytes of every PEM block in the text, of any type (certificates, keys, ...).
     *
     * @throws java.io.IOException if the text holds no PEM block
     */
    public static PemCertificate[] parsePem(String pem) throws java.io.IOException {
        // Unlike parseCertificates, finding no block here is an error.
        List<byte[]> ders = blocks(pem, null);
        if (ders.isEmpty()) {
            throw new java.io.IOException("No PEM block found.");
        }
        return toPemCertificates(ders);
    }

    public static PemCertificate[] parsePem(byte[] pem) throws java.io.IOException {
        return parsePem(new String(pem, StandardCharsets.ISO_8859_1));
    }

    /** The certificates (blocks "CERTIFICATE") in the PEM text; other blocks are skipped. */
    public static PemCertificate[] parseCertificates(String pem) {
        // Text without a certificate block gives an empty array, not an exception.
        return toPemCertificates(blocks(pem, CERTIFICATE));
    }

    public static PemCertificate[] parseCertificates(byte[] pem) {
        return parseCertificates(new String(pem, StandardCharsets.ISO_8859_1));
    }

    /** PEM text of a DER certificate. */
    public static String encodeBase64(byte[] der) {
        return encodeBase64(der, PEM_CERTIFICATE);
    }

    /**
     * PEM text of a DER object: lines of 64 Base64 characters between the BEGIN and END lines.
     *
     * @param type {@link #PEM_CERTIFICATE}, {@link #PEM_CERTIFICATE_REQUEST} or {@link #PEM_PKCS7}
     */
    public static String encodeBase64(byte[] der, int type) {
        String label;
        switch (type) {
            case PEM_CERTIFICATE:
                label = CERTIFICATE;
                break;
            case PEM_CERTIFICATE_REQUEST:
                label = "CERTIFICATE REQUEST";
                break;
            case PEM_PKCS7:
                label = "PKCS7";
                break;
            default:
                // An unknown type fails before anything is encoded.
                throw new IllegalArgumentException("Unknown PEM type " + type);
        }
        String b64 = Base64Codec.encode(der);
        // The capacity is only an estimate; the builder grows when the BEGIN and END lines need
        // more.
        StringBuilder sb = new StringBuilder(b64.length() + b64.length() / 64 + 64);
        sb.append("-----BEGIN ").append(label).append("-----\n");
        // Example: 1336 Base64 characters (1000 DER bytes) are written as 20 lines of 64 and one
        // of 56.
        for (int i = 0; i < b64.length(); i += 64) {
            sb.append(b64, i, Math.min(b64.length(), i + 64)).append('\n');
        }
        sb.append("-----END ").append(label).append("-----\n");
        return sb.toString();
    }

    /**
     * The PEM blocks in the data, each as a content object with the block's label as content
     * type and its DER bytes as content.
     *
     * @return the blocks in their order, or null if the data hold no PEM block
     * @throws ParseException if a block body is not Base64
     */
    public static HttpResponse[] decodePem(byte[] data) throws java.text.ParseException {
        // Null data and data without any block both return null, never an empty array.
        if (null == data) {
            return null;
        }
        List<HttpResponse> out = new ArrayList<>();
        Matcher m = BLOCK.matcher(new String(data, StandardCharsets.ISO_8859_1));
        while (m.find()) {
            byte[] der;
            try {
                der = Base64Codec.decode(m.group(2).trim());
            } catch (IllegalArgumentException e) {
                // The offset is the start of the body in the ISO-8859-1 text, which equals its
                // byte offset in the data.
                throw new java.text.ParseException("The body of the PEM block " + m.group(1) + " is not Base64: " + e.getMessage(), m.start(2));
            }
            // The label becomes the content type as read, e.g. "CERTIFICATE" or "PKCS7".
            out.add(new HttpResponse(der, m.group(1), null));
        }
        return out.isEmpty() ? null : out.toArray(new HttpResponse[0]);
    }

    /**
     * Issues an X.509 v3 certificate for an RSA public key, signed by the CA key with SHA-256 and
     * PKCS#1 v1.5; the issuer is the subject of the CA certificate, the serial number random.
     *
     * @param modulus the RSA modulus of the subject's key
     * @param publicExponent the RSA public exponent of the subject's key
     * @param caKey the private key of the CA certificate
     * @param caCert the certificate of the issuing CA
     * @param subject the subject name
     * @param notBefore start of the validity
     * @param notAfter end of the validity
     * @param signing true: a signature certificate, with the critical key usage digitalSignature
     *        and nonRepudiation; false: no key usage extension
     */
    public static X509CertImpl issueCertificate(byte[] modulus, byte[] publicExponent, RsaPrivateCrtKey caKey,
            X509CertImpl caCert, DistinguishedName subject, Date notBefore, Date notAfter, boolean signing)
            throws IOException {
        Digest digest = new Sha256Digest();
        X509CertImpl cert = new X509CertImpl(digest);
        // A non-negative random value below 2^64, so it encodes in at most 9 bytes.
        cert.setSerialNumber(new BigInteger(64, AppContext.getSecureRandom()));
        cert.setIssuer(caCert.getSubject());
        cert.setSubject(subject);
        cert.setNotBefore(notBefore);
        cert.setNotAfter(notAfter);
        cert.setRsaPublicKey(modulus, publicExponent);
        // Every field and extension must be in place before the to-be-signed part is taken below;
        // anything set later is not covered by the signature.
        if (signing) {
            cert.addExtension(new KeyUsageExtension(true, true, false, false, false, false, false));
        }
        // getTbsBytes gives the SHA-256 digest of the to-be-signed part.
        int keyLength = (caKey.getModulus().bitLength() + 7) / 8;
        // keyLength is the modulus length rounded up to bytes: 2048 bits give 256, and 2047 bits
        // give 256 too. Block type 1 is the PKCS#1 v1.5 signature padding, filled with 0xFF up to
        // keyLength bytes.
        byte[] padded = RsaPadding.pkcs1Pad(RsaPadding.encodeDigestInfo(cert.getTbsBytes(), digest), keyLength, (byte) 1);
        // Applying the private key to the padded block is the raw RSA signing step; the signature
        // is sized to keyLength, the length of the modulus.
        cert.setSignature(ByteUtils.toFixedLength(caKey.decryptBytes(padded), keyLength));
        return cert;
    }

    /** The decoded bodies of the blocks with the label (any label if null). */
    private static List<byte[]> blocks(String text, String label) {
        List<byte[]> out = new ArrayList<>();
        // The backreference lets an END line close only its own BEGIN label, the reluctant body
        // keeps neighbouring blocks apart, and DOTALL lets the body span lines. Labels with
        // lower-case letters or other signs are not found.
        Matcher m = BLOCK.matcher(text);
        while (m.find()) {
            // Labels compare exactly.
            if (null == label || label.equals(m.group(1))) {
                // A bad body throws the codec's exception unwrapped, unlike decodePem.
                out.add(Base64Codec.decode(m.group(2).trim()));
            }
        }
        return out;
    }

    private static PemCertificate[] toPemCertificates(List<byte[]> ders) {
        PemCertificate[] out = new PemCertificate[ders.size()];
        for (int i = 0; i < out.length; i++) {
            // The blocks keep their order in the text.
            out[i] = new PemCertificate(ders.get(i));
        }
        return out;
    }
}
