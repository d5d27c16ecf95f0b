package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;

import org.junit.jupiter.api.Test;

/** The verification of the attestation statements that FIDO authenticators send at registration. */
class FidoAttestationTest {

    @Test
    void packedSelfAttestationWithSha1IsTakenOnlyWhereInsecureHashesAreAllowed() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair key = generator.generateKeyPair();
        RSAPublicKey rsa = (RSAPublicKey) key.getPublic();
        byte[] cose = new LoginJobsTest.Cbor().map(4).integer(1).integer(3).integer(3).integer(-65535)
                .integer(-1).bytes(unsigned(rsa.getModulus().toByteArray())).integer(-2).bytes(unsigned(rsa.getPublicExponent().toByteArray()))
                .toByteArray();
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        raw.write(MessageDigest.getInstance("SHA-256").digest("example.org".getBytes()));
        raw.write(new byte[] { 0x45, 0, 0, 0, 1 });
        raw.write(new byte[16]);
        raw.write(new byte[] { 0, 4, 1, 2, 3, 4 });
        raw.write(cose);
        AuthenticatorData authData = AuthenticatorData.parse(raw.toByteArray());
        byte[] clientDataHash = MessageDigest.getInstance("SHA-256").digest("{}".getBytes());
        Signature sha1 = Signature.getInstance("SHA1withRSA");
        sha1.initSign(key.getPrivate());
        sha1.update(raw.toByteArray());
        sha1.update(clientDataHash);
        AttestationStatement statement = new AttestationStatement();
        statement.setAlg(-65535);
        statement.setSig(new BinaryData(sha1.sign()));

        RegistrationOptions allowed = new PackedAttestation().verify(statement, authData, new BinaryData(clientDataHash), true);
        assertEquals(AttestationConveyance2.SELF, allowed.getAttestationType());
        assertThrows(IllegalArgumentException.class,
                () -> new PackedAttestation().verify(statement, authData, new BinaryData(clientDataHash), false));
    }

    private static byte[] unsigned(byte[] value) {
        return value[0] == 0 ? java.util.Arrays.copyOfRange(value, 1, value.length) : value;
    }
}
