/*
 * Builds WebAuthn authenticator data by hand (RP ID hash, flags, counter, AAGUID, credential id
 * length and id, COSE public key in CBOR), signs it as an authenticator would, and hands it to the
 * packed and fido-u2f verifiers. The first test gives a packed self attestation signed with RSA
 * and SHA-1, accepted only when insecure hashes are allowed. The second makes a certificate with
 * keytool in a temporary directory and checks that both formats report its subject as the maker's
 * name and organization, leaving the relying party and user fields empty.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The verification of the attestation statements that FIDO authenticators send at registration. */
class FidoAttestationTest {

    @Test
    void packedSelfAttestationWithSha1IsTakenOnlyWhereInsecureHashesAreAllowed() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair key = generator.generateKeyPair();
        RSAPublicKey rsa = (RSAPublicKey) key.getPublic();
        // COSE key map with 4 entries: kty (1) = 3 for RSA, alg (3) = -65535, n (-1) the modulus
        // and e (-2) the exponent, each without a leading sign byte.
        byte[] cose = new LoginJobsTest.Cbor().map(4).integer(1).integer(3).integer(3).integer(-65535)
                .integer(-1).bytes(unsigned(rsa.getModulus().toByteArray())).integer(-2).bytes(unsigned(rsa.getPublicExponent().toByteArray()))
                .toByteArray();
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        raw.write(MessageDigest.getInstance("SHA-256").digest("example.org".getBytes()));
        // Flags 0x45 = user present 0x01 + user verified 0x04 + attested credential data 0x40,
        // then the 4-byte signature counter 1.
        raw.write(new byte[] { 0x45, 0, 0, 0, 1 });
        raw.write(new byte[16]);
        // Credential id length 4 as two big-endian bytes, then the id itself.
        raw.write(new byte[] { 0, 4, 1, 2, 3, 4 });
        raw.write(cose);
        AuthenticatorData authData = AuthenticatorData.parse(raw.toByteArray());
        byte[] clientDataHash = MessageDigest.getInstance("SHA-256").digest("{}".getBytes());
        Signature sha1 = Signature.getInstance("SHA1withRSA");
        sha1.initSign(key.getPrivate());
        // Self attestation signs the authenticator data followed by the client data hash with the
        // credential's own key and sends no certificate.
        sha1.update(raw.toByteArray());
        sha1.update(clientDataHash);
        AttestationStatement statement = new AttestationStatement();
        statement.setAlg(-65535);
        statement.setSig(new BinaryData(sha1.sign()));

        // The last argument allows insecure hashes; with it true the statement passes as SELF, and
        // with it false the same statement is refused.
        RegistrationOptions allowed = new PackedAttestation().verify(statement, authData, new BinaryData(clientDataHash), true);
        assertEquals(AttestationConveyance2.SELF, allowed.getAttestationType());
        assertThrows(IllegalArgumentException.class,
                () -> new PackedAttestation().verify(statement, authData, new BinaryData(clientDataHash), false));
    }

    @Test
    void theMakersCertificateSubjectIsKeptAsSuchAndNotAsRelyingPartyOrUser(@TempDir File dir) throws Exception {
        // keytool writes an EC P-256 key with a self-signed certificate of the given subject into
        // a PKCS12 store in the temporary directory; its output is merged so a failing exit code
        // shows why.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", dir + "/maker.p12",
                "-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret", "-alias", "maker", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=Maker Key,OU=Authenticator Attestation,O=Maker Inc,C=SE", "-ext", "bc=ca:false", "-validity", "2")
                .redirectErrorStream(true).start();
        assertEquals(0, keytool.waitFor(), new String(keytool.getInputStream().readAllBytes()));
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(dir + "/maker.p12")) {
            store.load(in, "secret".toCharArray());
        }
        PrivateKey key = (PrivateKey) store.getKey("maker", "secret".toCharArray());
        ECPublicKey ec = (ECPublicKey) store.getCertificate("maker").getPublicKey();
        // Both coordinates are fixed to 32 bytes, the width both the COSE key and the U2F public
        // key need.
        byte[] x = coordinate(ec.getW().getAffineX());
        byte[] y = coordinate(ec.getW().getAffineY());
        byte[] rpIdHash = MessageDigest.getInstance("SHA-256").digest("example.org".getBytes());
        byte[] credentialId = { 1, 2, 3, 4 };
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        raw.write(rpIdHash);
        // Flags 0x41 = user present + attested credential data, without user verification.
        raw.write(new byte[] { 0x41, 0, 0, 0, 1 });
        raw.write(new byte[16]);
        raw.write(new byte[] { 0, 4 });
        raw.write(credentialId);
        // COSE EC2 map with 5 entries: kty 2, alg -7 (ES256), crv 1 (P-256), x at -2 and y at -3.
        raw.write(new LoginJobsTest.Cbor().map(5).integer(1).integer(2).integer(3).integer(-7).integer(-1).integer(1)
                .integer(-2).bytes(x).integer(-3).bytes(y).toByteArray());
        AuthenticatorData authData = AuthenticatorData.parse(raw.toByteArray());
        byte[] clientDataHash = MessageDigest.getInstance("SHA-256").digest("{}".getBytes());
        AttestationStatement statement = new AttestationStatement();
        statement.setAlg(-7);
        statement.setX5c(List.of(new BinaryData(store.getCertificate("maker").getEncoded())));

        // fido-u2f signs 0x00, the RP ID hash, the client data hash, the credential ID and the key
        ByteArrayOutputStream u2fData = new ByteArrayOutputStream();
        u2fData.write(0);
        u2fData.write(rpIdHash);
        u2fData.write(clientDataHash);
        u2fData.write(credentialId);
        // 0x04 marks the uncompressed point that x and y form.
        u2fData.write(4);
        u2fData.write(x);
        u2fData.write(y);
        statement.setSig(new BinaryData(sign(key, u2fData.toByteArray())));
        RegistrationOptions u2f = new FidoU2fAttestation().verify(statement, authData, new BinaryData(clientDataHash), false);
        // packed signs the authenticator data and the client data hash
        ByteArrayOutputStream packedData = new ByteArrayOutputStream();
        packedData.write(raw.toByteArray());
        packedData.write(clientDataHash);
        // The same statement object is reused, so only the signature changes between the two
        // formats.
        statement.setSig(new BinaryData(sign(key, packedData.toByteArray())));
        RegistrationOptions packed = new PackedAttestation().verify(statement, authData, new BinaryData(clientDataHash), false);

        // Both formats must put the certificate subject in the same fields.
        for (RegistrationOptions options : List.of(u2f, packed)) {
            assertNull(options.getRpId());
            assertNull(options.getUserId());
            assertNull(options.getUserName());
            assertEquals("Maker Key", options.getCommonName());
            assertEquals("Maker Inc", options.getOrganization());
        }
    }

    private static byte[] sign(PrivateKey key, byte[] data) throws Exception {
        // SHA256withECDSA matches the alg -7 in the statement and in the COSE key.
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }

    /** The coordinate as 32 bytes, unsigned. */
    private static byte[] coordinate(java.math.BigInteger value) {
        // toByteArray may add a zero sign byte (33 bytes) or be shorter than 32; e.g. 33 bytes
        // copy from index 1, while 31 bytes land at offset 1 behind one zero byte.
        byte[] bytes = value.toByteArray();
        byte[] fixed = new byte[32];
        int length = Math.min(bytes.length, 32);
        System.arraycopy(bytes, bytes.length - length, fixed, 32 - length, length);
        return fixed;
    }

    private static byte[] unsigned(byte[] value) {
        // Drops the one zero byte that toByteArray puts before a value whose top bit is set, e.g.
        // a 2048-bit modulus goes from 257 to 256 bytes.
        return value[0] == 0 ? java.util.Arrays.copyOfRange(value, 1, value.length) : value;
    }
}
