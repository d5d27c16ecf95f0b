/*
 * Signature service subclass whose two overrides pass all their arguments unchanged to
 * SignatureService and return or throw whatever it does, so signing batches and checking
 * signatures behave exactly as in the superclass.
 */
package seltato;

public class DocumentSignatureService extends SignatureService {

    @Override
    public void signBatches(final String pin, final SignedDocument[] documents, final String hashAlgoId, final String keyId, final String aliasPrefix)
            throws StatusException, SeltaToException {
        super.signBatches(pin, documents, hashAlgoId, keyId, aliasPrefix);
    }

    @Override
    public boolean[] checkSignatures(final String[] signatures, final String[] hashes,
                                     final String hashAlgoId, final String keyId,
                                     final String aliasPrefix) throws StatusException, SeltaToException {

        return super.checkSignatures(signatures, hashes, hashAlgoId, keyId, aliasPrefix);
    }
}
