/*
 * Verifies EdDSA signatures given a raw public key, using the JCA provider of the running Java,
 * and works out once whether that provider offers EdDSA. verify wraps the raw key bytes into an
 * X.509 SubjectPublicKeyInfo encoding so that the standard KeyFactory can build a PublicKey, then
 * runs a Signature check over the message. Any failure in either step is rethrown as
 * IllegalArgumentException.
 */
package seltato;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * The class to allow the verification of EdDSA signatures.
 */
public class EdDsaVerifier
{
    /**
     * Null until the first isEdDsaSupported call, after which it caches the result for all later
     * calls.
     */
    private static Boolean edDsaSupported;
    
    
    /**
     * Check if the EdDSA algorithm is supported on this java version.
     */
    public static boolean isEdDsaSupported() {
        if (edDsaSupported == null) {
            try {
                if (getKeyFactory() != null && getSignature() != null) {
                    edDsaSupported = true;
                    Logger.logVerbose("EdDSA is supported on this java version");
                }
                else {
                    edDsaSupported = false;
                    Logger.logVerbose("EdDSA is not supported on this java version");
                }
            } 
            catch (NoSuchAlgorithmException e) {
                edDsaSupported = false;
                Logger.logVerbose("EdDSA is not supported on this java version");
            }
        }
        
        return edDsaSupported;
    }
    
    
    /**
     * Returns the EdDSA key factory.
     */
    private static KeyFactory getKeyFactory() throws NoSuchAlgorithmException
    {
        return KeyFactory.getInstance("EdDSA");
    }
    
    
    /**
     * Returns the EdDSA signature instance.
     */
    private static Signature getSignature() throws NoSuchAlgorithmException
    {
        return Signature.getInstance("EDDSA");
    }

    
    /**
     * Returns false only when the signature does not match; a malformed key, a missing algorithm
     * or an unusable signature raises IllegalArgumentException instead.
     */
    public static boolean verify(byte[] pkEncoded, byte[] message, byte[] signature) {
        PublicKey publicKey = toPublicKey(pkEncoded);
        return verifySignature(publicKey, message, signature);
    }


    private static boolean verifySignature(PublicKey publicKey, byte[] message, byte[] signature) {
        try {
            Signature sig = EdDsaVerifier.getSignature();
            // initVerify must come before update, because a Signature not yet initialized for
            // verification rejects update and verify.
            sig.initVerify(publicKey);
            sig.update(message);
            return sig.verify(signature);
        }
        catch (Exception e) {
            throw new IllegalArgumentException("Can't verify the EdDSA signature.", e);
        }
    }

    
    private static PublicKey toPublicKey(byte[] pkEncoded) {
        try {
            // wrap the raw key into a SubjectPublicKeyInfo structure
            Asn1Sequence pkSeq = new Asn1Sequence(true);
            AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(Asn1ObjectId.forId(Asn1ObjectId.EDDSA), null);
            pkSeq.addElement(algorithmIdentifier);
            AsnBitString pkBitStr = new AsnBitString((byte) 0, pkEncoded);
            pkSeq.addElement(pkBitStr);
            // The DER encoding of the sequence is the form X509EncodedKeySpec expects, which lets
            // generatePublic accept a key that arrived as bare bytes.
            X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(pkSeq.getEncoded());
            return EdDsaVerifier.getKeyFactory().generatePublic(x509EncodedKeySpec);
        }
        catch (Exception e) {
            throw new IllegalArgumentException("Can't convert the EdDSA public key.", e);
        }
    }
    
}
