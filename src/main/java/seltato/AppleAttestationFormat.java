/*
 * Verifies an attestation statement in the "apple" format and turns it into RegistrationOptions.
 * verify joins the authenticator data with the client data hash, hashes the result with SHA-256,
 * and requires the last bytes of one extension in the leaf certificate to equal that hash. It then
 * matches the leaf's EC public key against the credential key in the authenticator data. It checks
 * that each x5c certificate is signed by the next, with an embedded root chosen by liveTest as the
 * last link. Every failed check throws, so a returned object always has its attestation marked
 * verified.
 */
package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.Map;

/**
 * Has no fields: verify keeps all its data in locals, so one instance can be reused for any number
 * of statements.
 */
public class AppleAttestationFormat extends AttestationFormat {


    @Override
    public RegistrationOptions verify(AttestationStatement attStmt, AuthenticatorData authenticatorData, BinaryData clientDataHash, boolean liveTest) throws ParseException, IOException, CertException {
        // The signed message is the raw authenticator data followed by the client data hash; for
        // example, 37 bytes of authenticator data and a 32-byte hash give a 69-byte message.
        byte[] authData = authenticatorData.getRawData().getBytes();
        byte[] clientHash = clientDataHash.getBytes();
        byte[] message = new byte[authData.length + clientHash.length];
        System.arraycopy(authData, 0, message, 0, authData.length);
        System.arraycopy(clientHash, 0, message, authData.length, clientHash.length);


        // Checked before any certificate is parsed, because without x5c there is no leaf
        // certificate to carry the nonce or the public key.
        if (attStmt.getX5c() == null) {
            Logger.error("Verifying Attestation Statement with apple format failed because it's missing the x5c key");
            throw new IllegalArgumentException("Verifying Attestation Statement with apple format failed because it's missing the x5c key");
        }

        Logger.info("Verifying Attestation Statement with apple format");
        RegistrationOptions registrationOptions = new RegistrationOptions();
        // Apple attestation is recorded as anonymization-CA attestation, not as basic or self
        // attestation.
        registrationOptions.setAttestationType(AttestationConveyance2.AnonymizationCA);
        registrationOptions.setCertificateChain(new LinkedList<>());

        X509CertImpl cert = new X509CertImpl(attStmt.getX5c().get(0).getBytes());
        // The list keeps the raw DER bytes in x5c order, leaf first; the trust check later
        // rebuilds its chain from this list, not from the parsed objects.
        registrationOptions.getCertificateChain().add(attStmt.getX5c().get(0).getBytes());
        if (attStmt.getX5c().size() > 1) {
            X509CertImpl[] certChain = new X509CertImpl[attStmt.getX5c().size() - 1];

            for (int x = 1; x < attStmt.getX5c().size(); x++) {
                certChain[x - 1] = new X509CertImpl(attStmt.getX5c().get(x).getBytes());
                registrationOptions.getCertificateChain().add(attStmt.getX5c().get(x).getBytes());
            }
        }

        Digest sha256 = new Sha256Digest();
        sha256.update(message);
        // SHA-256 gives a 32-byte nonce, which fixes how many trailing extension bytes are
        // compared below.
        byte[] nounce = sha256.digest();
        CertificateExtension[] extensions = cert.getExtensions(Asn1ObjectId.fromString("1.2.840.113635.100.8.2"));
        // Exactly one extension is required, and its value must be at least as long as the nonce
        // so the copy below never starts at a negative offset.
        if (extensions == null || extensions.length != 1 || extensions[0].getExtensionValue() == null
                || extensions[0].getExtensionValue().length < nounce.length) {
            throw new IllegalArgumentException("Can't verify attStmt because the cert doesn't contain exactly one valid extension 1.2.840.113635.100.8.2");
        }
        byte[] certExtension = new byte[nounce.length];
        // Only the trailing 32 bytes are taken and the encoding bytes before them are not parsed;
        // for example, a 42-byte extension value is copied from offset 10 to its end.
        System.arraycopy(extensions[0].getExtensionValue(), extensions[0].getExtensionValue().length - certExtension.length, certExtension, 0, certExtension.length);
        if (!new BinaryData(certExtension).equals(new BinaryData(nounce))) {
            throw new IllegalArgumentException("Can't verify attStmt because the cert extension 1.2.840.113635.100.8.2 doesn't have a value equal to the nounce. " +
                    "nounce:" + HexUtil.toHex(nounce) + " CertExt:" + HexUtil.toHex(certExtension));
        }

        // check if the public keys of the credentials match
        Map<Long, Object> credentials = authenticatorData.getPublicKey();
        EcContentSigner ecPublicKey = cert.getEcPublicKey();

        // BigInteger.toByteArray is signed and adds a leading zero byte when the top bit is set,
        // which is why the comparison below reads both sides as unsigned.
        byte[] x1 = ecPublicKey.getX().toByteArray();
        byte[] y1 = ecPublicKey.getY().toByteArray();

        // The coordinates come from the credential's COSE key map; if a key is absent the value is
        // null and the BigInteger constructor below throws instead of reporting a mismatch.
        byte[] x2 = (byte[]) credentials.get(CborDecoder.KEY_X);
        byte[] y2 = (byte[]) credentials.get(CborDecoder.KEY_Y);

        // The coordinates are compared as unsigned numbers, so leading zero bytes on either side
        // do not affect the result. For example, 33 bytes with a leading zero equal the same 32 bytes.
        if (new BigInteger(1, x1).compareTo(new BigInteger(1, x2)) != 0) {
            throw new IllegalArgumentException("The X-Coordinate of the attestation cert doesn't match the X-Coordinate of the credentials. x-cert:" + HexUtil.toHex(x1) + " x-cred:" + HexUtil.toHex(x2));
        }

        if (new BigInteger(1, y1).compareTo(new BigInteger(1, y2)) != 0) {
            throw new IllegalArgumentException("The Y-Coordinate of the attestation cert public key doesn't match the Y-Coordinate of the credentials public key. y-cert:" + HexUtil.toHex(y1) + " y-cred:" + HexUtil.toHex(y2));
        }

        // verify trust chain
        X509CertImpl[] chain = new X509CertImpl[registrationOptions.getCertificateChain().size() + 1];

        // The stored certificates fill every slot but the last, which is kept for the root.
        for (int x = 0; x < registrationOptions.getCertificateChain().size(); x++) {
            chain[x] = new X509CertImpl(registrationOptions.getCertificateChain().get(x));
        }
        String appleRootPublicCert;
        // The production root is used unless liveTest is set; in that case the second embedded
        // root becomes the chain's anchor.
        if (!liveTest) {
            // production root cert:
            appleRootPublicCert = "-----BEGIN CERTIFICATE-----\n" +
                    "MIICEjCCAZmgAwIBAgIQaB0BbHo84wIlpQGUKEdXcTAKBggqhkjOPQQDAzBLMR8w\n" +
                    "HQYDVQQDDBZBcHBsZSBXZWJBdXRobiBSb290IENBMRMwEQYDVQQKDApBcHBsZSBJ\n" +
                    "bmMuMRMwEQYDVQQIDApDYWxpZm9ybmlhMB4XDTIwMDMxODE4MjEzMloXDTQ1MDMx\n" +
                    "NTAwMDAwMFowSzEfMB0GA1UEAwwWQXBwbGUgV2ViQXV0aG4gUm9vdCBDQTETMBEG\n" +
                    "A1UECgwKQXBwbGUgSW5jLjETMBEGA1UECAwKQ2FsaWZvcm5pYTB2MBAGByqGSM49\n" +
                    "AgEGBSuBBAAiA2IABCJCQ2pTVhzjl4Wo6IhHtMSAzO2cv+H9DQKev3//fG59G11k\n" +
                    "xu9eI0/7o6V5uShBpe1u6l6mS19S1FEh6yGljnZAJ+2GNP1mi/YK2kSXIuTHjxA/\n" +
                    "pcoRf7XkOtO4o1qlcaNCMEAwDwYDVR0TAQH/BAUwAwEB/zAdBgNVHQ4EFgQUJtdk\n" +
                    "2cV4wlpn0afeaxLQG2PxxtcwDgYDVR0PAQH/BAQDAgEGMAoGCCqGSM49BAMDA2cA\n" +
                    "MGQCMFrZ+9DsJ1PW9hfNdBywZDsWDbWFp28it1d/5w2RPkRX3Bbn/UbDTNLx7Jr3\n" +
                    "jAGGiQIwHFj+dJZYUJR786osByBelJYsVZd2GbHQu209b5RCmGQ21gpSAk9QZW4B\n" +
                    "1bWeT0vT\n" +
                    "-----END CERTIFICATE-----";
        } else {
            appleRootPublicCert =
                    "-----BEGIN CERTIFICATE-----\n" +
                    "MIICbzCCAhWgAwIBAgIUfgDdAp4rJUgonJVWx8gjlYAcET8wCgYIKoZIzj0EAwIw" +
                    "gYMxKDAmBgNVBAMMH0ZBS0UgRklETyBXZWJBdXRobiBSb290IENBIEZBS0UxJTAj" +
                    "BgkqhkiG9w0BCQEWFnRvb2xzQGZpZG9hbGxpYW5jZS5vcmcxGzAZBgNVBAoMEkZJ" +
                    "RE8gQWxsaWFuY2UsIEluYzETMBEGA1UECAwKQ2FsaWZvcm5pYTAgFw0yMTA1MTcw" +
                    "NzQzMzBaGA8yMDc2MDIxODA3NDMzMFowgYMxKDAmBgNVBAMMH0ZBS0UgRklETyBX" +
                    "ZWJBdXRobiBSb290IENBIEZBS0UxJTAjBgkqhkiG9w0BCQEWFnRvb2xzQGZpZG9h" +
                    "bGxpYW5jZS5vcmcxGzAZBgNVBAoMEkZJRE8gQWxsaWFuY2UsIEluYzETMBEGA1UE" +
                    "CAwKQ2FsaWZvcm5pYTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABLQI9hbme6qq" +
                    "lOGqfRTAmU0sp4QzxgCmAYARCBdsyr9pYOx25Dhz8JUVKwzu1qcpu2V0vRV/b8SQ" +
                    "SSZ08xpCnLajYzBhMA8GA1UdEwEB/wQFMAMBAf8wDgYDVR0PAQH/BAQDAgEGMB0G" +
                    "A1UdDgQWBBRQfolyFMcmaqO0ajZdwTf7i/v03TAfBgNVHSMEGDAWgBRQfolyFMcm" +
                    "aqO0ajZdwTf7i/v03TAKBggqhkjOPQQDAgNIADBFAiEA45Cj+T1z6MTCdEW4+hSV" +
                    "sa410xWDD4KgREYhOl6kPyQCIA9xoQM9xthwQ1w3y5cQEeCMgX+JwXXbtpYu39/x" +
                    "32Ed\n" +
                    "-----END CERTIFICATE-----";
        }

        // Only the first certificate parsed from the PEM text is used.
        PemCertificate[] rootCerts = CertificateHashUtil.parseCertificates(appleRootPublicCert);

        chain[chain.length - 1] = new X509CertImpl(rootCerts[0].getEncoded());

        // Each certificate must be signed by the one after it; with two x5c entries the chain has
        // three slots, so slot 0 is checked against 1 and slot 1 against the root in slot 2. The
        // root is only the anchor, and its own signature is not checked here.
        for (int x = 0; x < chain.length - 1; x++) {
            if (!chain[x].isSignedBy(chain[x + 1])) {
                Logger.error("FIDO Apple Attestation cert chain is not valid. Cert=" + chain[x] + " Issuer=" + chain[x + 1]);
                throw new IllegalArgumentException("FIDO Apple Attestation cert chain is not valid: " + x + " is not signed by " + (x + 1));
            }
        }

        // The organization, unit and common name are read from the leaf certificate's subject, not
        // from the intermediate or root.
        registrationOptions.setOrganization(cert.getSubject().getOrganization());
        registrationOptions.setOrganizationalUnit(cert.getSubject().getOrganizationalUnit());
        registrationOptions.setCommonName(cert.getSubject().getCommonName());
        registrationOptions.setDeviceName("Apple Device");
        // Reached only after the nonce, key and chain checks have all passed, since each failure
        // throws before this line.
        registrationOptions.setAttestationVerified(true);

        return registrationOptions;
    }
}
