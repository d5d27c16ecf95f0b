package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.DocumentHashCollection;
import welroren.secpki.bo.DocumentSig;

/**
 * Action that signs the given document for the session's SecSign ID and keeps the result, which
 * getSignature returns afterwards; it stays null until execute succeeds.
 */
public class SignDocumentTask implements AuthSessionAction {
	private byte[] document;
	private String hashAlgorithmName;

	private byte[] signature;

	public byte[] getDocument() {
		return document;
	}

	public byte[] getSignature() {
		return signature;
	}

	public SignDocumentTask(byte[] document, String hashAlgorithmName) {
		this.hashAlgorithmName = hashAlgorithmName;
		this.document = document;
	}

	@Override
	public String getActionName() {
		return "Sign document";
	}

	@Override
	public void execute(SecSignID literal, AppContext context, AccountService accountService, Connection connection) throws CodedAuthException {
		Long literalId = literal.getUserIdId();
		try {
			// intValue keeps only the low 32 bits of the Long user ID.
			signature = createSignature(literalId.intValue(),  document, hashAlgorithmName, context, connection);
		} catch (Exception e) {
			// Every failure, including runtime exceptions such as a null user ID, is reported as
			// code 500 with the cause's message, and signature keeps its previous value.
			throw new CodedAuthException(e.getMessage(), 500, e);
		}
	}

	/**
	 * Has the signature service sign the document hashed with the given algorithm for the given SecSign ID
	 * and returns the single signature that was created.
	 * 
	 * @throws StatusException if no signatures or not exactly one signature were created
	 */
	private static byte[] createSignature(Integer secSignId, byte[] document, String hashAlgorithmName, AppContext context, Connection connection) throws StatusException, SQLException, CertificateException2 {
		SignRequest request = new SignRequest();

		/*
		 * Set the SecSign ID as the requester of the request.
		 */
		request.setSecSignId(secSignId);

		/*
		 * Mark that a digital signature is to be created for the digest (hash code) of the
		 * document. Set up a collection of digests, only one digest - the digest of
		 * the document.
		 */
		DocumentSig documentSig = new DocumentSig();
		documentSig.setSignatureFormatType(0);
		byte[] docContent = document;
		DocumentHashCollection docHash = new ByteArrayStore();
		// The collection is keyed by the digest algorithm's OID and holds the document bytes as
		// given; no hash is computed in this method.
		byte[] docHashValue = DigestFactory.createDigest(hashAlgorithmName).getAlgorithmId().getOid();
		((ByteArrayStore)docHash).putBytes(docHashValue, docContent);
		documentSig.setDocumentHashCollection(docHash);
		DocumentSig[] requestDocumentSigs = new DocumentSig [] { documentSig };
		request.setDocumentSigs(requestDocumentSigs);

		request.setReturnSignatures(false);

		/*
		 * The call to the SecSign ID service that creates the signatures for the document's digests.
		 */
		SignatureService signatureService = new SignatureService(context, null);
		DocumentSig[] issuedSignatures = signatureService.sign(request, connection).getSignatures();

		if (null == issuedSignatures) {
			throw new StatusException("The created signatures array is null.");
		}

		// Exactly one DocumentSig was submitted, so any other count means the reply does not match
		// the request.
		if (issuedSignatures.length != 1) {
			throw new StatusException("The created signatures array has a length of " + issuedSignatures.length + " instead of 1.");
		}

		return issuedSignatures[0].getSignature();
	}
}
