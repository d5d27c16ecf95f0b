package seltato;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import welroren.bo.Org;
import welroren.common.GeneralOptions;
import welroren.secpki.bo.SigDocOverHash;
import welroren.secpki.bo.SigDocOverSig;
import welroren.secpki.bo.SigRelatedHash;
import welroren.secpki.bo.SignedDocHash;

/**
 * Business logic class that creates and reads entries in the long term hash tree archive.
 */
public class HashArchiveStore extends BusinessLogic {
	/**
	 * Length of the digest produced by Sha256Digest.
	 */
	private static final int defaultHashAlgorithm = (new Sha256Digest()).getDigestLength();

	/**
	 * lock object
	 */
	private static Object archiveLock = new Object();

	/**
	 * Creates a new instance of HashArchiveStore.
	 * 
	 * @param context
	 *            AppContext instance
	 * @param session
	 *            the session thread to be used to retrieve session context information
	 */
	public HashArchiveStore(AppContext context, SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected Entity newBo() {
		return null;
	}

	/**
	 * Stores the signature hash in the long time hash tree archive.
	 * 
	 * @param sigHash
	 *            the hash value to be stored in the archive
	 * @param orgId
	 *            ID of the organisation that has requested this signature verification
	 * @param dmsDocId
	 *            the dms document ID on which this signature has been checked
	 * @param connection
	 *            SQL connection
	 * @throws StatusException
	 *             if the hash tree entry cannot be created
	 */
	public void storeSignedHash(byte[] sigHash, Long orgId, long dmsDocId, Connection connection) throws StatusException {
		// No related hashes are stored, and a duplicate leaves the existing entry unchanged.
		storeSignedHashWithRelated(sigHash, (byte[][]) null, orgId, dmsDocId, connection);
	}

	/**
	 * Stores the signature hash and the related hashes in the long time hash tree archive.
	 * 
	 * @param sigHash
	 *            the hash value to be stored in the archive
	 * @param relatedHashes
	 *            additional hashes related to the signature
	 * @param orgId
	 *            ID of the organisation that has requested this signature verification
	 * @param dmsDocId
	 *            the dms document ID on which this signature has been checked
	 * @param connection
	 *            SQL connection
	 * @throws StatusException
	 *             if the hash tree entry cannot be created
	 */
	public void storeSignedHashWithRelated(byte[] sigHash, byte[][] relatedHashes, Long orgId, long dmsDocId,
			Connection connection) throws StatusException {
		// This stores no document or time stamp hash and leaves duplicates unchanged. With no over
		// hash, the entry stays outside any tree, and the returned ID is dropped.
		storeHashTreeEntry(sigHash, null, null, relatedHashes, orgId, dmsDocId, false, false, null, connection);
	}

	/**
	 * Stores the signature hash and the related hashes in the long time hash tree archive.
	 * 
	 * @param sigHash
	 *            the hash value to be stored in the archive
	 * @param docHash
	 *            hash of the document accompanied by the signature (may be null)
	 * @param tspHash
	 *            hash of the time stamp (may be null)
	 * @param relatedHashes
	 *            additional hashes related to the signature
	 * @param orgId
	 *            ID of the organisation that has requested this signature verification
	 * @param dmsDocId
	 *            the dms document ID on which this signature has been checked
	 * @param rejectDuplicate
	 *            true if an existing entry in the archive should cause an exception
	 * @param duplicateOnConflict
	 *            true if a new entry for an existing hash should be stored with an incremented type ID
	 * @param overHashId
	 *            ID identifying the SigDocOverHash entry to which the SignedDocHash will refer. If null, the
	 *            SignedDocHash will refer to NULL-OverhashID.
	 * @param connection
	 *            SQL connection
	 * @return the ID of the new entry, or null if the hash already exists and is left unchanged
	 * @throws StatusException
	 *             if the hash tree entry cannot be created
	 */
	public Long storeHashTreeEntry(byte[] sigHash, byte[] docHash, byte[] tspHash, byte[][] relatedHashes, Long orgId,
			long dmsDocId, boolean rejectDuplicate, boolean duplicateOnConflict, Long overHashId, Connection connection)
			throws StatusException {
		if (null == sigHash)
			throw new StatusException("sigHash to be stored must not be null");
		SignedDocHash signedHash = new SignedDocHash();
		signedHash.setSigHash(new BinaryData(sigHash));
		signedHash.setDocHash(docHash == null ? null : new BinaryData(docHash));
		signedHash.setTimestampHash(tspHash == null ? null : new BinaryData(tspHash));
		signedHash.setOrgId(orgId);
		signedHash.setDmsDocId(dmsDocId);
		// Entries without an over hash get NULL_OVERHASH_ID. findHashTreeEntries reports such
		// entries as having no time stamp yet (4048).
		signedHash.setOverHashId(null == overHashId ? SigDocOverHash.NULL_OVERHASH_ID : overHashId);
		SignedDocHashDao hashDao = new SignedDocHashDao(this.context, this.session);
		// A 20-byte hash is recorded as SHA-1 and every other length as SHA-256. For example, 32
		// or 48 bytes both give HASH_SHA256.
		signedHash.setAlgorithmRef(sigHash.length == 20 ? EvidenceRecord.HASH_SHA1 : EvidenceRecord.HASH_SHA256);
		Logger.logFine("Hash tree entry: sigHash=" + HexUtil.toHex(sigHash) + ", docHash=" + HexUtil.toHex(docHash)
				+ ", tspHash=" + HexUtil.toHex(tspHash));
		boolean retry = true;
		// Each attempt uses the loop index as type ID, starting at 0. With duplicateOnConflict
		// each conflict tries the next ID (0, 1, 2, ...) without an upper bound. The loop only
		// ends on a successful insert, a thrown exception or a return.
		for (int i = 0; retry; i++) {
			retry = false;
			signedHash.setSigDocHashTypeId(i);
			try {
				hashDao.insertBo(signedHash, connection);
			} catch (Exception e) {
				// An exception accepted by shouldRetry is treated as an existing entry for the
				// hash. Any other exception becomes status 115, whatever the flags say.
				if (!shouldRetry(e)) {
					throw new StatusException(115,
							"Der Hash kann nicht im Hashwert-Archiv gespeichert werden: " + e.getMessage(), e);
				}
				// rejectDuplicate is checked before duplicateOnConflict, so it wins when both are
				// set.
				if (rejectDuplicate) {
					throw new StatusException(4040,
							"Den Hash gibt es bereits im Hashwert-Archiv.", e);
				}
				if (duplicateOnConflict) {
					Logger.logVerbose("Hash already exists " + (i + 1)
							+ " times in long term archive. Will try to duplicate hash.");
					retry = true;
					continue;
				}
				// With neither flag set the existing row stays as it is and null is returned. The
				// related hashes are not stored in this case.
				Logger.logVerbose("Hash already exists in long term archive. Leaving it unchanged.");
				return null;
			}
		}
		Long signedDocHashId = signedHash.getId();
		if (null != relatedHashes)
			storeRelatedHashes(relatedHashes, signedDocHashId, connection);
		return signedDocHashId;
	}

	/**
	 * Stores the signature itself.
	 * 
	 * @param sig
	 *            the signature to be stored in the archive; may be null, then tspHash must not be null
	 * @param strict
	 *            strict parsing of the signature
	 * @param docData
	 *            document data accompanied by the signature; may be null
	 * @param relatedHashes
	 *            additional hashes related to the signature
	 * @param tspHash
	 *            hash of the time stamp (may be null, unless sig is null)
	 * @param rejectDuplicate
	 *            true if an existing entry in the archive should cause an exception
	 * @param orgId
	 *            ID of the organisation that has requested this signature verification
	 * @param returnSigId
	 *            true if the IDs of the new entries have to be returned
	 * @param connection
	 *            SQL connection
	 * @param batchAllowed
	 *            false: do not allow batch insert=> retry upon failure in batch insert
	 * @return ids of new entry in the signed doc hash tree ids[i] is the id of the ith signature
	 * @throws StatusException
	 *             if the hash tree entry cannot be created
	 */
	public long[] storeSignature(byte[] sig, boolean strict, byte[] docData, byte[][] relatedHashes, byte[] tspHash,
			boolean rejectDuplicate, Long orgId, boolean returnSigId, Connection connection, boolean batchAllowed)
			throws StatusException {
		Profile docVerifier;
		int signatureCount = 1;
		boolean timestampOnly = null==sig && tspHash!=null;
		try {
			// Parse failures of any kind are reported as status 2005.
			docVerifier = ProfileParser.parse(sig, null, strict);
		} catch (Exception e) {
			throw new StatusException(2005,
					"Die Signatur hat ein ung\u00fcltiges Format und kann nicht im Hashwert-Archiv gespeichert werden: "
							+ e.getMessage(), e);
		}
		int algRef = EvidenceRecord.HASH_SHA256;
		byte[] docDigest = null;
		boolean digestIsSha256 = false;
		try {
			// Determine the number of signatures and get the document digest
			if (docVerifier instanceof XmlSignatureVerifier) {
				signatureCount = docVerifier.getSignerCount();
				docDigest = ((XmlSignatureVerifier) docVerifier).getDigestValue();
				// Only the first signer's digest algorithm decides whether the digest is recorded
				// as SHA-256, even when the XML document holds several signatures.
				digestIsSha256 = "SHA-256".equals(docVerifier.getDigestAlgorithm(0));
			} else {
				SignerInfo signerInfo = null;
				if (docVerifier instanceof ArchiveSignedData)
					signerInfo = ((ArchiveSignedData) docVerifier).getArchiveTimestamp(0);
				else if (docVerifier instanceof PdfSignatureDocument)
					signerInfo = ((PdfSignatureDocument) docVerifier).getArchiveTimestamp(0);
				if (signerInfo != null) {
					docDigest = signerInfo.getAuthenticatedDigest();
					digestIsSha256 = signerInfo.getDigestAlgorithmId().getAlgorithm()
							.equals(Asn1ObjectId.of(Asn1ObjectId.SHA256));
				}
			}
		} catch (Exception e) {
			throw new StatusException(2005,
					"Die Signatur kann nicht im Hashwert-Archiv gespeichert werden, da ihr authentifizierter Nachrichten-Hashwert nicht extrahiert werden kann: "
							+ e.getMessage(),
					e);
		}
		if (docDigest == null) {
			if(!timestampOnly)
				Logger.logInfo(
						"Die Signatur f\u00fcr das Hashwert-Archiv enth\u00e4lt keinen authentifizierten Nachrichten-Hashwert.");
		} else {
			// The authenticated digest replaces missing document data, and only then can algRef
			// become SHA-1. With document data supplied, algRef stays SHA-256.
			if (null == docData) {
				docData = docDigest;
				algRef = digestIsSha256 ? EvidenceRecord.HASH_SHA256 : EvidenceRecord.HASH_SHA1;
				Logger.logVerbose(
						"Complete document not supplied. Will store the document's hash from SignerInfo in the archive. SHA256="
								+ digestIsSha256);
			}
		}

		// IDs are needed when the caller asks for them, or when related hashes have to be linked
		// to the new rows. Either case rules out the deferred batch write.
		boolean returnRecordIds = returnSigId || (relatedHashes != null && relatedHashes.length > 0);
		long signedDocHashId[] = !returnRecordIds ? null : new long[signatureCount];
		// For time-stamp-only storage the time stamp hash takes the place of the signature bytes.
		// It is then hashed again with SHA-256 before it is stored.
		byte[] sigHash = timestampOnly ? tspHash : sig;
		byte[] docHash = docData;
		
		// With a null context only batchAllowed decides. Otherwise the configuration must also be
		// enabled.
		boolean batchEnabled = batchAllowed && (null == context || context.getConfig().isHashArchiveAllowBatchInsert());
		// Deferred rows are inserted together after the loop, so signedDocHashId stays null on
		// that path.
		boolean deferredWrite = !returnRecordIds && batchEnabled;
		List<SignedDocHash> deferredHashes = new ArrayList<SignedDocHash>();
		
		for (int signerIndex = 0; signerIndex < signatureCount; signerIndex++) {
			try {
				// XML and PDF signatures: the document hash is the hash over the signer's signature attributes
				if (docVerifier instanceof XmlSignatureVerifier || docVerifier instanceof PdfSignatureDocument) {
					// For XML, each signer's signed content replaces the signature bytes, while
					// PDF signatures keep the whole signature as sigHash. For both, the document
					// hash becomes SHA-256 over that signer's signature attributes, overriding
					// docData.
					if (docVerifier instanceof XmlSignatureVerifier)
						sigHash = ((XmlSignatureVerifier) docVerifier).getSignedContent(signerIndex);
					Sha256Digest sigDigest = new Sha256Digest();
					sigDigest.update(docVerifier.getAttributeBytes(signerIndex));
					docHash = sigDigest.digest();
				}
			} catch (Exception e) {
				throw new StatusException(303,
						"Die Signatur kann nicht im Hashwert-Archiv gespeichert werden: " + e.getMessage(), e);
			}
			Sha256Digest digest = new Sha256Digest();
			digest.update(sigHash);
			byte[] sigDigestValue = digest.digest();
			SignedDocHash signedDocHash = new SignedDocHash();
			signedDocHash.setOrgId(orgId);
			signedDocHash.setSigHash(new BinaryData(sigDigestValue));
			signedDocHash.setOverHashId(SigDocOverHash.NULL_OVERHASH_ID);
			// The type ID is always 0 here, so a second insert of the same signature hash
			// conflicts instead of being duplicated. findExistingSignatureHash searches with type
			// 0 for the same reason.
			signedDocHash.setSigDocHashTypeId(0);
			// Time-stamp-only entries get dmsDocId 9 and all others get 1. computeOverHashTotal
			// only counts dmsDocId 1 and 2, so time-stamp-only entries never add to the totals.
			signedDocHash.setDmsDocId(timestampOnly ? 9L : 1L); // fixed dmsdocid 9=timestamp
			SignedDocHashDao hashDao = new SignedDocHashDao(this.context, this.session);
			signedDocHash.setDocHash(new BinaryData(docHash));
			if (null != tspHash)
				signedDocHash.setTimestampHash(new BinaryData(tspHash));
			signedDocHash.setAlgorithmRef(algRef);

			Logger.logFine("Hash tree entry: sighash=" + HexUtil.toHex(sigDigestValue) + ", docHash="
					+ HexUtil.toHex(docHash) + ", timestampHash=" + HexUtil.toHex(tspHash));

			if (deferredWrite) {
				deferredHashes.add(signedDocHash);
			} else {
				boolean exception = false;
				try {
					signedDocHash.setReturnId(returnRecordIds);
					hashDao.insertBo(signedDocHash, connection);
					if (returnRecordIds)
						signedDocHashId[signerIndex] = signedDocHash.getId();
				} catch (Exception e) {
					exception = true;
					if (!shouldRetry(e)) {
						throw new StatusException(115,
								"Die Signatur kann nicht im Hashwert-Archiv gespeichert werden: " + e.getMessage(), e);
					}
					if (rejectDuplicate) {
						throw new StatusException(4040,
								"Die Signatur gibt es bereits im Hashwert-Archiv. Hash='" + HexUtil.toHex(sigDigestValue)
										+ "'.",
								e);
					} else {
						Logger.logVerbose("Signature already exists in long term archive. Leaving it unchanged.");
						// The existing row is looked up so the caller still gets an ID. Without
						// returnSigId the slot stays 0.
						if (returnSigId)
							signedDocHashId[signerIndex] = findExistingSignatureHash(hashDao, sigDigestValue, docHash,
									orgId, connection);
					}
				}
	
				// Related hashes are only linked to rows inserted by this call, never to an
				// existing one.
				if (!exception && null != relatedHashes && relatedHashes.length > 0)
					storeRelatedHashes(relatedHashes, signedDocHashId[signerIndex], connection);
			}
			
		}
		
		if(deferredWrite) {
			try {
				insertBos(new SignedDocHash(),deferredHashes.iterator(),false,100,connection, true);
			}
			catch (Exception e) {
				if (!shouldRetry(e)) {
					throw new StatusException(115,
							"Eine Signatur kann nicht im Hashwert-Archiv gespeichert werden: " + e.getMessage(), e);
				}
				
				// batch insert failed: insert the entries one by one
				if (rejectDuplicate) {
					throw new StatusException(4040,
							"Eine Signatur gibt es bereits im Hashwert-Archiv.", e);
				}
				else {
					// On a batch failure with duplicates allowed, the whole signature is parsed
					// again and stored with batchAllowed false. That call takes the per-row path,
					// where each existing signature is left unchanged, and it cannot recurse
					// again.
					signedDocHashId = storeSignature(sig, strict, docData, relatedHashes, tspHash, rejectDuplicate, orgId, returnSigId, connection, false);
				}
			}
		}

		// If returnSigId is set and there is no signature at all, this throws instead of returning
		// an empty array. An example is an XML document with an element count of 0.
		if(returnSigId && (null==signedDocHashId || signedDocHashId.length==0))
			throw new StatusException("SignedDocHashID is still null.");
		
		return signedDocHashId;
	}

	/**
	 * Searches the SigRelatedHash table for a related hash and returns the referenced SignedDocHash entity.
	 * 
	 * @param sigHash
	 *            hash to search for
	 * @param connection
	 *            SQL connection
	 * @return ID of the SignedDocHash referenced by the related hash. Returns null for unknown hash.
	 * @throws StatusException
	 *             if the data base cannot be read
	 */
	private final Long findRelatedHashId(byte[] sigHash, Connection connection) throws StatusException {
		// Search the SigRelatedHash table for a related hash
		SigRelatedHashDao relatedHashDao = new SigRelatedHashDao(this.context, this.session);
		SigRelatedHash relatedHash = new SigRelatedHash();
		relatedHash.setRelatedHash(new BinaryData(sigHash));
		List<SigRelatedHash> relatedHashes;
		try {
			relatedHashes = relatedHashDao.findByExample(relatedHash, connection);
		} catch (Exception e) {
			throw new StatusException(115,
					"Could not retrieve the signature related hash " + HexUtil.toHex(sigHash)
							+ " from the database: " + e.getMessage(),
					e);
		}
		int hashCount = relatedHashes.size();
		switch (hashCount) {
		case 0: // The given hash is not related to any stored signature evidence records.
			return null;
		case 1:
			break;
		default:
			Logger.logWarning("Found " + hashCount
					+ " rows in the database for the signature related hash "
					+ HexUtil.toHex(sigHash)
					+ ". Will select the first of them to create the evidence record.");
		}
		// With several rows, the first one returned decides which SignedDocHash the evidence
		// record is built for.
		return relatedHashes.get(0).getSignedDocHashId();
	}

	/**
	 * Stores related hashes in the SigRelatedHash table.
	 * 
	 * @param relatedHashes
	 *            related hashes to store
	 * @param signedDocHashId
	 *            the primary key of the new row in the SignedDocHash table
	 * @param connection
	 *            SQL connection
	 * @throws StatusException
	 *             if the data base cannot be updated
	 */
	private final void storeRelatedHashes(byte[][] relatedHashes, Long signedDocHashId, Connection connection)
			throws StatusException {
		// Store for each related hash a record in the SigRelatedHash table.
		SigRelatedHashDao relatedHashDao = new SigRelatedHashDao(this.context, this.session);
		for (byte[] relatedHash : relatedHashes) {
			Logger.logFine("Hash tree entry: related hash=" + HexUtil.toHex(relatedHash));
			SigRelatedHash newRelatedHash = new SigRelatedHash();
			newRelatedHash.setRelatedHash(new BinaryData(relatedHash));
			newRelatedHash.setSignedDocHashId(signedDocHashId);
			try {
					relatedHashDao.upsertBo(newRelatedHash, connection);
			} catch (Exception e) {
				throw new StatusException(115,
						"Could not store the signature related hashes in the hash tree archive: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Check hash value of document and signature for a pre-existing entry in the archive.
	 * 
	 * @param signedHashDao
	 *            the DAO used to search in the SignedDocHash table of the data base
	 * @param sigDigestValue
	 *            hash value of signature
	 * @param docHash
	 *            hash value of document
	 * @param orgId
	 *            ID of the organisation that has requested the signature verification
	 * @param connection
	 *            SQL connection
	 * @return ID of existing entry in signed doc hash tree
	 * @throws StatusException
	 *             if the pre-existing entry does not match the signature and document
	 */
	private static long findExistingSignatureHash(SignedDocHashDao signedHashDao, byte[] sigDigestValue, byte[] docHash,
			Long orgId, Connection connection) throws StatusException {
		SignedDocHash signedDocHash = new SignedDocHash();
		signedDocHash.setOrgId(orgId);
		signedDocHash.setSigHash(new BinaryData(sigDigestValue));
		signedDocHash.setSigDocHashTypeId(0);
		List<SignedDocHash> signedHashList;
		try {
			signedHashList = signedHashDao.findByExample(signedDocHash, connection);
		} catch (Exception e) {
			throw new StatusException(115,
					"Die Signatur kann nicht im Hashwert-Archiv gespeichert werden, da ein Fehler bei der Suche nach Kollisionen aufgetreten ist: "
							+ e.getMessage(),
					e);
		}
		// The search uses organisation, signature hash and type 0, the same values the failed
		// insert used. Exactly one row is expected.
		if (signedHashList.isEmpty())
			throw new StatusException(115,
					"Old signature could not be found, although it caused a unique-index-violation before. Sighash= "
							+ HexUtil.toHex(sigDigestValue));
		if (signedHashList.size() != 1)
			throw new StatusException(115,
					"Old signature found " + signedHashList.size() + " times. Sighash= "
							+ HexUtil.toHex(sigDigestValue));
		SignedDocHash docHashEntry = signedHashList.get(0);
		BinaryData dh = docHashEntry.getDocHash();
		byte[] oldDocHash = null == dh ? null : dh.getValue();
		// Arrays.equals treats two null document hashes as equal. So an existing entry without a
		// document hash matches a new one without a document hash.
		if (Arrays.equals(docHashEntry.getSigHash().getValue(), sigDigestValue) && Arrays.equals(oldDocHash, docHash))
			return docHashEntry.getId();
		throw new StatusException(4040,
				"Der Signatur-Hashwert existiert schon im Hasharchiv, aber f\u00fcr ein anderes Dokument. Alter sigHash "
						+ HexUtil.toHex(docHashEntry.getSigHash().getValue()) + ", neuer sigHash "
						+ HexUtil.toHex(sigDigestValue) + ", old docHash "
						+ (docHashEntry.getDocHash() == null ? "is null"
								: HexUtil.toHex(docHashEntry.getDocHash().getValue()))
						+ ", new docHash " + HexUtil.toHex(docHash));
	}

	/**
	 * Computes the total property of a SigDocOverHash and records it in the data base for faster access later on. For
	 * a node of type 0, this sums up the number of SignedDocHash entries with dmsDocId 1 and 2. For other nodes, it
	 * sums up the totals of all children, computing and storing the totals of children that don't have one yet.
	 * 
	 * @param overHash
	 *            a SigDocOverHash with valid ID and type
	 * @param connection
	 *            a valid SQL connection
	 * @return the total of the overhash
	 * @throws StatusException
	 *             if the data base access fails
	 * @throws SQLException
	 *             if the data base access fails
	 * @throws BoException
	 *             if part of the SQL I/O fails
	 */
	private final long computeOverHashTotal(SigDocOverHash overHash, Connection connection) throws StatusException,
			SQLException, BoException {

		// A stored total is returned as it is and never recomputed here. Rows added after it was
		// stored are therefore not reflected.
		Long total = overHash.getTotal();
		if (null == total) {
			total = 0L;
			if (overHash.getType() == 0) {
				// overHash is a leaf
				SignedDocHash hashKey = new SignedDocHash();
				hashKey.setOverHashId(overHash.getId());
				hashKey.setDmsDocId(1L);
				long totalAtLevel1 = countRows(hashKey, connection);
				hashKey.setDmsDocId(2L);
				total = totalAtLevel1 + countRows(hashKey, connection);
			} else {
				SigDocOverHash selectKey = new SigDocOverHash();
				selectKey.setParentId(overHash.getId());
				List<SigDocOverHash> children = findByExample(selectKey, connection);
				for (SigDocOverHash child : children) {
					Long childTotal = child.getTotal();
					// A child without a stored total is counted from its own SignedDocHash rows
					// with dmsDocId 1 or 2, whatever its type. That count is then stored on the
					// child.
					if (null == childTotal) {
						SignedDocHash hashKey = new SignedDocHash();
						hashKey.setOverHashId(child.getId());
						hashKey.setDmsDocId(1L);
						long totalAtLevel1 = countRows(hashKey, connection);
						hashKey.setDmsDocId(2L);
						childTotal = totalAtLevel1 + countRows(hashKey, connection);
						SigDocOverHash pk = new SigDocOverHash();
						pk.setId(child.getId());
						SigDocOverHash bo = new SigDocOverHash();
						bo.setTotal(childTotal);
						replaceBo(bo, pk, connection);
					}
					total += childTotal;
				}
			}
			// The total is written back even when it is 0, so the next call returns the stored
			// value without counting.
			SigDocOverHash hashKey = new SigDocOverHash();
			hashKey.setId(overHash.getId());
			SigDocOverHash bo = new SigDocOverHash();
			bo.setTotal(total);
			replaceBo(bo, hashKey, connection);
		}
		return total;
	}

	/**
	 * Counts the hashes of all organisations in the archive for the year following the reference date.
	 * 
	 * @param connection
	 *            a valid SQL connection
	 * @return a HashCountResponse containing the number of hashes known in the hash archive
	 * @throws SQLException
	 *             if the data base query fails
	 * @throws StatusException
	 *             if the count fails
	 * @throws AnnotationFieldException
	 *             if Annotations for the OrgDao's getAllOrgs method cannot be processed correctly
	 * @throws QbePatternConditionException
	 *             if the OrgDao's getAllOrgs method does fail
	 * @throws BoException
	 *             if part of the SQL I/O fails
	 */
	public HashCountResponse countHashesForAllOrgs(Connection connection) throws SQLException, StatusException,
			AnnotationFieldException, QbePatternConditionException, BoException {
		Date refDate = LicenceConfig.getReferenceDate();
		// compute the date one year after the reference date
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(refDate);
		// The counting window runs from the reference date to the same calendar date one year
		// later. countOrgSigHashes then moves the start one day later.
		calendar.add(Calendar.YEAR, 1);
		Date oneYearLater = calendar.getTime();
		// iterate over all orgs und sum up the results of countOrgSigHashes
		int totalCount = 0;
		for (Org org : BusinessLogicRegistry.getInstance(OrgDao.class).getAllOrgs(connection)) {
			OrgSigHashCountRequest request = new OrgSigHashCountRequest(org.getId(), refDate, oneYearLater, Boolean.FALSE); // don't count the signatures, only the total
			HashCountResponse response = countOrgSigHashes(connection, request);
			totalCount += response.getTotal();
		}
		HashCountResponse serviceResponse = new HashCountResponse();
		serviceResponse.setTotal((long) totalCount);
		serviceResponse.setDate(refDate);
		serviceResponse.setStatusCode(0);
		serviceResponse.setStatusMsg("OK");
		return serviceResponse;
	}

	/**
	 * Returns the IDs of all over hashes in the hash tree archive that reference this signature.
	 * 
	 * @param sigData
	 *            the signature bytes whose time stamps are searched
	 * @param orgId
	 *            ID of the organisation doing this request
	 * @param connection
	 *            a valid SQL connection
	 * 
	 * @return an array of all IDs of over hashes referencing this signature, or null
	 * @throws StatusException
	 *             if sigData is null or if several rows in the data base contain the sigData
	 * @throws SQLException
	 *             if the data base query fails
	 */
	public Long[] findSignedDocHashIds(byte[] sigData, Long orgId, Connection connection)
			throws StatusException, SQLException {
		if (null == sigData)
			throw new StatusException("No signature data submitted");
		Sha256Digest digest = new Sha256Digest();
		digest.update(sigData);
		byte sigDigest[] = digest.digest();
		SignedDocHashDao hashDao = new SignedDocHashDao(context, session);
		SignedDocHash hashExample = new SignedDocHash();
		hashExample.setOrgId(orgId);
		hashExample.setSigHash(new BinaryData(sigDigest));
		List<SignedDocHash> results = hashDao.findByExample(hashExample, connection);
		// Zero matches return null, and several matches for the same organisation and hash abort.
		int foundCount = results.size();
		if (foundCount == 0)
			return null;
		if (foundCount > 1)
			throw new StatusException("No siganture data submitted");
		LinkedList<Long> ids = new LinkedList<Long>();
		for (SignedDocHash signedDocHash : results) {
			Long overHashRef = signedDocHash.getOverHashId();
			long overHashId;
			if (null==overHashRef) {
				// a missing overHashId is treated like the NULL overhash ID
				Logger.logWarning("OverhashID of signedDocHash " + signedDocHash.getId()
						+ " is null. Should be SigDocOverHash.NULL_SIGDOCOVERHASHID.");
				overHashId = SigDocOverHash.NULL_OVERHASH_ID;
			}
			else
				overHashId = overHashRef;
			
			// Entries not yet in a hash tree are left out, so the array can be empty.
			if (overHashId != SigDocOverHash.NULL_OVERHASH_ID) // only keep over hashes
				ids.add(overHashRef);
		}
		return ids.toArray(new Long[0]);
	}

	/**
	 * Returns the evidence records for the entries of the hash tree archive matching the signature hash, document hash
	 * or timestamp hash of the request.
	 * 
	 * @param request
	 *            the parameter object containing the search hash
	 * @param orgId
	 *            the caller's orgID
	 * @param connection
	 *            an SQL connection to the internal data base
	 * @return the fully assembled response object
	 * @throws SQLException
	 *             if any data base query fails
	 */
	public OverSignatureResponse getOverSignaturesForDocument(OverSignaturesRequest request, Long orgId,
			Connection connection) throws SQLException {
		OverSignatureResponse response = new OverSignatureResponse();
		if (null == request) {
			String errorMessage = "missing 'welroren.secpki.bo.reqGetOverSignaturesForDocument' in request";
			Logger.logInfo(errorMessage);
			response.setStatusCode(105);
			response.setStatusMsg(errorMessage);
			return response;
		}
		byte[] sigHash = request.getSignatureHash();
		byte[] docHash = request.getDocumentHash();
		byte[] timestampHash = request.getTimestampHash();
		if (null == sigHash && null == docHash && null == timestampHash) {
			String errorMessage = "Signature hash, document hash or timestamp hash has to be set in the request.";
			Logger.logInfo(errorMessage);
			response.setStatusCode(105);
			response.setStatusMsg(errorMessage);
			return response;
		}

		List<byte[]> evidenceRecords = new ArrayList<byte[]>();
		List<Long> signatureIds = new ArrayList<Long>();
		try {
			Map<Long, List<ArchiveTimeStamp>> archiveTimeStampSequences = findHashTreeEntries(sigHash, docHash,
					timestampHash, orgId, connection);
			// Evidence records and signature IDs are appended in the same iteration, so index i of
			// both arrays belongs to the same over hash. Their overall order follows the HashMap.
			for (Map.Entry<Long, List<ArchiveTimeStamp>> entry : archiveTimeStampSequences.entrySet()) {
				signatureIds.add(entry.getKey());
				List<ArchiveTimeStamp> atsChain = entry.getValue();
				EvidenceRecord ers = new EvidenceRecord(atsChain.toArray(new ArchiveTimeStamp[0]));
				try {
					evidenceRecords.add(ers.encode());
				} catch (Exception e) {
					throw new StatusException(2005,
							"Could not encode the hash tree for the given signature hash: " + e.getMessage(), e);
				}
			}
		} catch (StatusException e) {
			// Status errors are reported in the response instead of being thrown, while SQL errors
			// still propagate.
			Logger.logInfo(e.getMessage());
			response.setStatusCode(e.getStatus());
			response.setStatusMsg(e.getMessage());
			return response;
		}
		Logger.logVerbose("Preparing the response containing " + evidenceRecords.size() + " evidence records.");
		response.setEvidenceRecords(evidenceRecords.toArray(new byte[0][]));
		response.setSignatureIds(signatureIds.toArray(new Long[0]));
		response.setStatusCode(0);
		response.setStatusMsg("OK");
		return response;
	}

	/**
	 * Searches the hash tree archive for the given hashes and builds the sequence of ArchiveTimeStamps for every
	 * matching entry.
	 * 
	 * @param sigHash
	 *            the hash value of the signature (may be null)
	 * @param docHash
	 *            the hash value of the document (may be null)
	 * @param timestampHash
	 *            the hash value of the time stamp (may be null)
	 * @param orgId
	 *            the ID of the organisation making this request
	 * @param connection
	 *            a valid SQL connection to the database
	 * @return the time stamp sequences from the hash tree archive, keyed by over hash ID
	 * @throws StatusException
	 *             when the searched hash value cannot be found in the database, or when its time stamp sequence
	 *             cannot be built.
	 */
	private final Map<Long, List<ArchiveTimeStamp>> findHashTreeEntries(byte[] sigHash, byte[] docHash,
			byte[] timestampHash, Long orgId, Connection connection) throws StatusException, SQLException {
		SignedDocHashDao hashDao = new SignedDocHashDao(this.context, session);
		SignedDocHash hashEntry = new SignedDocHash();
		hashEntry.setOrgId(orgId);
		if (null != sigHash) {
			Logger.logVerbose("Looking for signature hash " + HexUtil.toHex(sigHash));
			hashEntry.setSigHash(new BinaryData(sigHash));
		}
		if (null != docHash) {
			Logger.logVerbose("Looking for document hash " + HexUtil.toHex(docHash));
			hashEntry.setDocHash(new BinaryData(docHash));
		}
		if (null != timestampHash) {
			Logger.logVerbose("Looking for timestamp hash " + HexUtil.toHex(timestampHash));
			hashEntry.setTimestampHash(new BinaryData(timestampHash));
		}
		List<SignedDocHash> hashEntries = hashDao.findByExample(hashEntry, connection);
		int matchingCount = hashEntries.size();
		if (matchingCount == 0) {
			// The related hash table is only consulted when a signature hash was given and nothing
			// matched directly.
			Long relatedHashId = null==sigHash ? null : findRelatedHashId(sigHash, connection);
			if (null==relatedHashId)
				throw new StatusException(4037,
						"The searched hash could not be found in the hash tree archive.");
			hashEntry = new SignedDocHash();
			hashEntry.setId(relatedHashId);
			hashEntries = hashDao.findByExample(hashEntry, connection);
			if (1 != (matchingCount = hashEntries.size()))
				throw new StatusException("There is no SignedDocHash with ID " + relatedHashId
						+ " although there is an entry in SigRelatedHash referencing it.");
		}

		Map<Long, List<ArchiveTimeStamp>> timeStampChains = new HashMap<Long, List<ArchiveTimeStamp>>();
		for (int i = 0; i < matchingCount; i++) {
			// Matches are handled in list order, and only the last one is allowed to fail the
			// whole search.
			boolean lastInstance = i + 1 == matchingCount;
			hashEntry = hashEntries.get(i);
			Long overHashRef = hashEntry.getOverHashId();
			long overHashId;
			if (null==overHashRef) {
				// a missing overHashId is treated like the NULL overhash ID
				Logger.logWarning("OverhashID of signedDocHash " + hashEntry.getId()
						+ " is null. Should be SigDocOverHash.NULL_SIGDOCOVERHASHID.");
				overHashId = SigDocOverHash.NULL_OVERHASH_ID;
			}
			else
				overHashId = overHashRef;
			// An entry without an over hash has no time stamp yet. If it is the last match, 4048
			// is thrown even when earlier matches already produced chains.
			if (overHashId == SigDocOverHash.NULL_OVERHASH_ID) {
				String message = "Der gesuchte Hashwert wurde im Hashwert-Archiv "
						+ (matchingCount > 1 ? (matchingCount + " mal ") : "")
						+ "gefunden, aber es gibt" + (matchingCount > 1 ? " f\u00fcr die Fundstelle " + i : "")
						+ " noch keinen \u00dcberhashwert und damit auch keine \u00dcbersignatur (Zeitstempel).";
				if (lastInstance)
					throw new StatusException(4048, message);
				// else: skip instances that do not have a time stamp
				continue;
			}
			Logger.logVerbose("Getting the archive timestamp sequence for overhash ID " + overHashId);
			try {
				// Chains are keyed by over hash ID, so several matches under the same over hash
				// collapse to one chain.
				timeStampChains.put(overHashRef,
						buildArchiveTimeStampChain(overHashId, hashDao, orgId, connection));
			} catch (Exception e) {
				String message = "Could not build the archive timestamp sequence for overhash ID " + overHashId
						+ ": " + e.getMessage();
				Logger.logException(e, message);
				if (lastInstance) {
					if (e instanceof StatusException)
						throw (StatusException) e;
					throw new StatusException(115, message, e);
				}
				// else: Ignore problematic hash tree instances with the exception of the last one instance. 
			}
		}
		return timeStampChains;
	}

	/**
	 * Builds and returns the chain of ArchiveTimeStamps for an overhash.
	 * 
	 * @param overHashId
	 *            the primary key of the SigDocOverHash entity
	 * @param hashDao
	 *            a data access object for the archive's tables of hashes
	 * @param orgId
	 *            the ID of the organisation making this request
	 * @param connection
	 *            a valid SQL connection
	 * @return the list of archive time stamps for the overhash
	 * @throws StatusException
	 *             if the result of the database query cannot be processed
	 */
	private final List<ArchiveTimeStamp> buildArchiveTimeStampChain(long overHashId,
			SignedDocHashDao hashDao, Long orgId, Connection connection)
			throws StatusException, SQLException {
		HashTreeNode rootNode;
		try {
			rootNode = buildHashTree(overHashId, hashDao, connection);
			rootNode = extendHashTreeUp(overHashId, rootNode, hashDao, connection);
		} catch (Exception e) {
			throw new StatusException(115,
					"Data base inconsistent: " + e.getMessage(),
					e);
		}

		// search for the time stamp over the root's signature 
		SigDocOverSigDao overSigDao = new SigDocOverSigDao(context, session);
		SigDocOverSig overSigKey = new SigDocOverSig();
		// The over hash ID set by extendHashTreeUp identifies the root whose time stamp is
		// searched.
		overSigKey.setRootHashId(rootNode.getOverHashId());
		List<SigDocOverSig> signatures = overSigDao.findByExample(overSigKey, connection);
		int timeStampCount = signatures.size();
		if (timeStampCount < 1)
			throw new StatusException(4037,
					"There is no archive time stamp for the searched hash value in the hash tree archive yet.");
		if (timeStampCount > 1)
			throw new StatusException(115,
					"There are " + timeStampCount
							+ " archive time stamps for the searched hash value in the hash tree archive yet.");

		List<SigDocOverSig> parentChain;
		try {
			parentChain = getParentOverSignatureChain(signatures.get(0), connection);
		} catch (Exception e) {
			throw new StatusException(115,
					"Archive time stamp chain could not be retrieved: " + e.getMessage(), e);
		}
		int chainLength = parentChain.size();
		List<ArchiveTimeStamp> timeStampSequence = new ArrayList<ArchiveTimeStamp>();
		byte[] nextMessageDigest = null;
		for (int i = 0; i < chainLength; i++) {
			// Only the first time stamp carries the hash tree. Each later one renews the time
			// stamp before it.
			HashTreeNode hashInput = i == 0 ? rootNode : null;
			byte[] tsData = parentChain.get(i).getContent();
			TimeStampInfo ts;
			try {
				ts = new TimeStampInfo(new ByteArrayInputStream(tsData));
			} catch (Exception e) {
				throw new StatusException(2016,
						"Cound not parse a time stamp over the hash tree for the given signature hash: "
								+ e.getMessage(),
						e);
			}
			// The hash of the last time stamp is looked up as a signature hash, because a time
			// stamp can itself be stored as a hash tree entry. A match extends the chain with that
			// entry's sequence.
			if (i == chainLength - 1) {
				Sha256Digest digestor = new Sha256Digest();
				digestor.update(tsData);
				nextMessageDigest = digestor.digest();
			}
			timeStampSequence.add(new ArchiveTimeStamp(hashInput, ts));
		}
		Logger.logVerbose("Looking for a hash tree entry for the timestamp with SHA-256 hash "
				+ HexUtil.toHex(nextMessageDigest) + ".");
		Map<Long, List<ArchiveTimeStamp>> furtherChain;
		try {
			// This recursion ends when the last time stamp has no entry (4037). Any other failure
			// is passed on.
			furtherChain = findHashTreeEntries(nextMessageDigest, null, null, orgId, connection);
		} catch (StatusException e) {
			if (e.getStatus() != 4037)
				throw e;
			Logger.logVerbose(
					"There is no ArchiveTimeStampChains for the hash tree entry for the timestamp with SHA-256 hash "
							+ HexUtil.toHex(nextMessageDigest) + ".");
			furtherChain = null;
		}
		int sequenceCount = null == furtherChain ? 0 : furtherChain.size();
		if (sequenceCount > 0) {
			// More than one continuation would make the chain ambiguous, so it is rejected.
			if (sequenceCount > 1)
				throw new StatusException(
						"There are " + sequenceCount
								+ " ArchiveTimeStampChains for the hash tree entry for the timestamp with SHA-256 hash "
								+ HexUtil.toHex(nextMessageDigest) + ".");
			List<ArchiveTimeStamp> furtherSequence = furtherChain.values().iterator().next();
			timeStampSequence.addAll(furtherSequence);
			Logger.logTrace("Added " + furtherSequence.size()
					+ " ArchiveTimeStamps for the hash tree entry of the timestamp with SHA-256 hash "
					+ HexUtil.toHex(nextMessageDigest) + ".");
		}
		return timeStampSequence;
	}

	/**
	 * Returns the chain of parent over signatures starting from the signature supplied and following the parent IDs
	 * until a signature without parent is reached.
	 * 
	 * @param overSig
	 *            the signature to start with
	 * @param connection
	 *            a valid SQL data connection
	 * @return the list of signatures, starting with the supplied one
	 * @throws SQLException
	 *             if any data base select fails
	 * @throws StatusException
	 *             if a parent signature is missing or found several times.
	 */
	private final List<SigDocOverSig> getParentOverSignatureChain(SigDocOverSig overSig, Connection connection)
			throws SQLException, StatusException {
		SigDocOverSigDao sigDao = new SigDocOverSigDao(this.context, this.session);
		List<SigDocOverSig> signatureSequence = new ArrayList<SigDocOverSig>();
		SigDocOverSig signature = overSig, nextSignature = signature;
		signatureSequence.add(signature);
		Long previousId;
		// The list starts with the supplied signature and ends with the first one whose parent ID
		// is null.
		while (null!=(previousId=signature.getParentId())) {
			nextSignature = new SigDocOverSig();
			nextSignature.setId(previousId);
			List<SigDocOverSig> resultSet = sigDao.findByExample(nextSignature, connection);
			if (resultSet.isEmpty())
				throw new StatusException(
						"Referenced parent over-signature not found in the long term hash archive. ID="
								+ previousId);
			if (resultSet.size() > 1)
				throw new StatusException(
						"Referenced parent over-signature found several times in the long term hash archive. ID="
								+ previousId);
			signature = resultSet.get(0);
			signatureSequence.add(signature);
		}
		return signatureSequence;
	}

	/**
	 * Builds up a hash tree using relational data base tables.
	 * 
	 * @param hashId
	 *            ID of the overhash whose SignedDocHash entries form the leaves of the tree
	 * @param signedHashDao
	 *            the data access object for the SignedDocHash table
	 * @param connection
	 *            a valid SQL connection to the data base
	 * @return a hash tree over the signature hashes
	 * @throws StatusException
	 *             if no SignedDocHash entries are found for the supplied ID or if they are not in ascending order
	 * @throws SQLException
	 *             if the SQL query fails or the result cannot be processed
	 * @throws BoException
	 *             if the data base query fails
	 */
	private final HashTreeNode buildHashTree(long hashId, SignedDocHashDao signedHashDao, Connection connection)
			throws StatusException, SQLException, BoException {
		SignedDocHash singleRow = new SignedDocHash();
		singleRow.setOverHashId(hashId);
		// The ID order fixes the order of the leaves. The loop below rejects rows that arrive out
		// of order.
		singleRow.setOrderBy("SignedDocHashID ASC");
		List<SignedDocHash> leafEntries = signedHashDao.findByExample(singleRow, connection);
		if (leafEntries.isEmpty())
			throw new StatusException("No SignedDocHashes found with overHashId " + hashId
					+ " in the long term hash archive.");

		// process all signedDocHash rows
		List<HashNode> leafHashes = Collections.synchronizedList(new LinkedList<HashNode>());
		SigRelatedHashDao relatedHashDao = new SigRelatedHashDao(this.context, this.session);
		Map<Long, LinkedList<SigRelatedHash>> hashRefMap = buildRelatedHashMap(leafEntries, relatedHashDao, connection);

		Long lastId = null;
		for (SignedDocHash signature : leafEntries) {
			// Each row contributes, in this order, its signature hash, document hash, related
			// hashes and time stamp hash. Absent ones are left out.
			Long signedDocHashId = signature.getId();
			if (lastId != null && signedDocHashId != null && lastId.intValue() >= signedDocHashId.intValue())
				throw new StatusException(
						"The hash tree cannot be exported, because the signature hashes delivered by the data base are not in ascending order. ID "
								+ signedDocHashId + " followed after ID " + lastId
								+ ". Maybe a SignedDocHash was removed from the data base or the orderby did not work.");
			lastId = signedDocHashId;

			// add the hashes of each record as leaves
			leafHashes.add(new HashLeafNode(signature.getSigHash().getValue(), null, Asn1ObjectId.of(Asn1ObjectId.SHA256)));
			BinaryData docHashValue = signature.getDocHash();
			if (null != docHashValue)
				leafHashes.add(new HashLeafNode(docHashValue.getValue(), null, Asn1ObjectId.of(Asn1ObjectId.SHA256)));

			Collection<SigRelatedHash> relatedHashes;
			// A null map means the ID range was too large, so the related hashes are read per row.
			if (null == hashRefMap)
				relatedHashes = relatedHashDao.findByDocHashId(signature.getId(), connection);
			else
				relatedHashes = hashRefMap.get(signature.getId());
			if (null != relatedHashes)
				for (SigRelatedHash relatedHashSet : relatedHashes)
					leafHashes.add(new HashLeafNode(relatedHashSet.getRelatedHash().getValue(), null,
							Asn1ObjectId.of(Asn1ObjectId.SHA256)));

			BinaryData timestampHashValue = signature.getTimestampHash();
			if (null != timestampHashValue)
				leafHashes.add(new HashLeafNode(timestampHashValue.getValue(), null, Asn1ObjectId.of(Asn1ObjectId.SHA256)));
		}

		return new HashTreeNode(leafHashes, null, Asn1ObjectId.of(Asn1ObjectId.SHA256));
	}

	/**
	 * Reads the data base structures to add references to upper level hash nodes to a hash tree.
	 * 
	 * @param hashId
	 *            ID of the overhash the tree was built for
	 * @param treeRoot
	 *            a hash tree over the signature hash
	 * @param signedHashDao
	 *            a data access object for the SignedDocHash table
	 * @param connection
	 *            a valid SQL connection to the data base
	 * @return the hash tree now referencing higher level (merkle tree sense) nodes
	 * @throws StatusException
	 *             if the overhashes are inconsistent
	 * @throws SQLException
	 *             if the SQL query fails or the result cannot be processed
	 */
	private final HashTreeNode extendHashTreeUp(long hashId, HashTreeNode treeRoot, SignedDocHashDao signedHashDao,
			Connection connection) throws SQLException, StatusException {
		Long overHashId = Long.valueOf(hashId);
		SigDocOverHashDao overHashDao = new SigDocOverHashDao(this.context, this.session);
		while (true) {
			SigDocOverHash singleRow = new SigDocOverHash();
			singleRow.setId(overHashId);
			Logger.logVerbose("Retrieving overhash " + overHashId);
			List<SigDocOverHash> upperLevelNodes = overHashDao.findByExample(singleRow, connection);
			if (upperLevelNodes.isEmpty())
				throw new StatusException(
						"Referenced over-hash not found in the long term hash archive. ID=" + overHashId);
			if (upperLevelNodes.size() > 1)
				throw new StatusException(
						"Referenced over-hash found several times in the long term hash archive. ID=" + overHashId);
			SigDocOverHash currentNode = upperLevelNodes.get(0);
			Long parentId = currentNode.getParentId();
			if (parentId == null) {
				List<SigDocOverHash> rootNodes = new ArrayList<SigDocOverHash>();
				rootNodes.add(currentNode); // currentNode is a root node
				// The root's over hash ID is recorded on the tree. buildArchiveTimeStampChain uses
				// it to find the time stamp over the root.
				treeRoot.addOverHash(overHashId);
				return treeRoot;
			} else {
				SigDocOverHash parentNode = new SigDocOverHash();
				parentNode.setParentId(parentId);
				// find all children of the parentNode
				parentNode.setOrderBy("SigDocOverHashID ASC");
				List<SigDocOverHash> intermediateNodes = overHashDao.findByExample(parentNode, connection);
				if (intermediateNodes.isEmpty())
					throw new StatusException(
							"Signature over-hash " + overHashId + " just disappeared from the long term hash archive.");
				List<HashNode> children = new LinkedList<HashNode>();
				Long lastId = null, nextId;
				// check the order and use the subtree already built for the current overhash
				for (SigDocOverHash intermediateNode : intermediateNodes) {
					nextId = intermediateNode.getId();
					if (lastId != null && nextId != null) {
						if (lastId.intValue() >= nextId.intValue())
							throw new StatusException(
									"The hash tree cannot be exported, because the overhashes delivered by the data base are not in ascending order. ID "
											+ nextId + " followed after ID " + lastId
											+ ". Maybe an OverHash was removed from the data base or the orderby did not work.");
						Logger.logFine("Order of SigDocOverHash is correct, " + lastId + " followed by " + nextId);
					}
					lastId = nextId;
					HashNode branchNode;
					// The sibling with the current over hash ID is replaced by the subtree built
					// so far. All other siblings contribute only their stored hash.
					if (nextId.intValue() == overHashId.intValue())
						branchNode = treeRoot;
					else
						branchNode = new HashLeafNode(intermediateNode.getHash().getValue(), null,
								Asn1ObjectId.of(Asn1ObjectId.SHA256));
					children.add(branchNode);
				}
				// assemble a branch
				treeRoot = new HashTreeNode(children, null, Asn1ObjectId.of(Asn1ObjectId.SHA256));
				// This moves one level up. The loop ends when an over hash without a parent is
				// reached.
				overHashId = parentId;
			}
		}
	}

	/**
	 * Retrieves all SigRelatedHash entries for the given list of SignedDocHash entries with a single query, unless
	 * the range of IDs is too large.
	 * 
	 * @param leafEntries a list of entries from the SignedDocHash table
	 * @param relatedHashDao data access object for SQL access to the SigRelatedHash table
	 * @param connection a valid SQL connection to the database
	 * 
	 * @return a map that maps every entry from the SignedDocHash table to the related entities from the SigRelatedHash
	 *         table, or null if the range of IDs is too large
	 */
	private static Map<Long, LinkedList<SigRelatedHash>> buildRelatedHashMap(Collection<SignedDocHash> leafEntries,
			SigRelatedHashDao relatedHashDao, Connection connection)
					throws SQLException, BoException, QbePatternConditionException, AnnotationFieldException {
		// For example, IDs 10 and 60020 give a range of 60010, which is above the limit, so null
		// is returned and buildHashTree queries per row. IDs 10 to 40000 are fetched in one range
		// query.
		long minId = Integer.MAX_VALUE, maxId = 0;
		for (SignedDocHash leafEntry : leafEntries) {
			long id = leafEntry.getId();
			if (id < minId)
				minId = id;
			if (id > maxId)
				maxId = id;
		}

		String logString = "The SigRelatedHash entries for the SignedDocHashes in the range from " + minId + " to " + maxId + " will ";

		// set an upper limit for the range for which all related hashes are retrieved from the DB at once:
		final long upperLimit = 50000L;
		
		// For larger ranges, the related hashes are selected for each SignedDocHash separately.
		if (maxId - minId > upperLimit) {
			Logger.logVerbose(logString + "not be selected at once, since the range is too large. Instead, selects for single values will follow.");
			return null;
		}
		else Logger.logVerbose(logString + "be selected at once.");
		
		// The range query covers every ID between min and max, including rows that belong to other
		// over hashes. buildHashTree only looks up its own IDs.
		Map<Long, LinkedList<SigRelatedHash>> hashRefMap = relatedHashDao.groupByDocHashIdRange(minId, maxId,
				connection);
		Logger.logVerbose("Retrieved " + hashRefMap.size() + " SigRelatedHash entries.");
		return hashRefMap;
	}

	/**
	 * Counts the hashes that belong to an organisation within the requested time interval.
	 * 
	 * @param connection
	 *            a valid SQL connection
	 * @param request
	 *            collected arguments
	 * @return a HashCountResponse containing the number of hashes put in the archive for the given organisation
	 * @throws SQLException
	 *             if the data base contains an inconsistent time stamp chain or a query fails
	 * @throws StatusException
	 *             if the data base access fails
	 * @throws BoException
	 *             if part of the SQL I/O fails
	 * @throws QbePatternConditionException
	 *             if a query condition cannot be processed
	 * @throws AnnotationFieldException
	 *             if annotations cannot be processed
	 */
	public HashCountResponse countOrgSigHashes(Connection connection, OrgSigHashCountRequest request)
			throws AnnotationFieldException, QbePatternConditionException, BoException, StatusException, SQLException {
		HashCountResponse serviceResponse = new HashCountResponse();
		if (null == request) {
			serviceResponse.setStatusCode(105);
			serviceResponse.setStatusMsg(
					"missing object welroren.secpki.bo.ReqGetOrgSigHashCount in request");
			return serviceResponse;
		}
		Long orgId = request.getOrgId();
		if (null==orgId) {
			serviceResponse.setStatusCode(105);
			serviceResponse.setStatusMsg("missing org ID in request object");
			return serviceResponse;
		}
		long orgIdValue = orgId;
		// The lower bound is moved one day later. A fromDate on day d only includes over hashes
		// from day d+1 on.
		Date fromDate = DateUtils.addDays(request.getFromDate(), 1);
		Date toDate = request.getToDate();
		SigDocOverHashDao overHashDao = new SigDocOverHashDao(context, session);
		SigDocOverSigDao overSigDao = new SigDocOverSigDao(context, session);
		SigDocOverHash selectKey = new SigDocOverHash();
		selectKey.setOrgId(orgIdValue);
		// Only over hashes of type 1 are summed.
		selectKey.setType(1);
		selectKey.addDateFilter("datecreated", 10, toDate, fromDate);
		List<SigDocOverHash> overHashes = overHashDao.findByExample(selectKey, connection);
		int countValue = 0;
		long totalValue = 0;
		for (SigDocOverHash childNode : overHashes) {
			totalValue += computeOverHashTotal(childNode, connection);
		}

		if (request.isIncludeSignatures()) {
			SigDocOverSig selectOverSigKey = new SigDocOverSig();
			selectOverSigKey.addDateFilter("datecreated", 6, toDate);
			selectOverSigKey.addDateFilter("datecreated", 8, fromDate);
			SigDocOverSig rootSig = new SigDocOverSig();
			rootSig.setId(Long.valueOf(1));
			rootSig.setReferenceId(Long.valueOf(1));
			rootSig.setRootHashId(Long.valueOf(1));
			selectOverSigKey.setCondition(rootSig);
			List<SigDocOverSig> overSigs = overSigDao.findByExample(selectOverSigKey, connection);
			if (!overSigs.isEmpty()) {
				// Each parent ID is mapped to the over signature that names it as parent. This
				// lets a chain be followed from a signature to the one stamped over it.
				Map<Long, SigDocOverSig> successorMap = new HashMap<Long, SigDocOverSig>(overSigs.size());
				for (SigDocOverSig overSig : overSigs) {
					Long key = overSig.getParentId();
					if (null != key)
						successorMap.put(key, overSig);
				}
				for (SigDocOverSig intermediateOverSig : overSigs) {
					// follow the time stamp chain until a signature refers to a root hash
					int k = 1;
					Long rootHashId;
					SigDocOverSig firstSig;
					// The walk stops at the first signature that carries a root hash ID. A
					// signature with no root hash and no successor means a broken chain.
					for (firstSig = intermediateOverSig; null == (rootHashId = firstSig
							.getRootHashId()); firstSig = successorMap.get(firstSig.getId())) {
						if (null==successorMap.get(firstSig.getId()))
							throw new SQLException(
									"An inconsistent time stamp chain has been found: over signature " + firstSig.getId()
											+ " does not refer to a root overhash but is not the oversignature for any other oversignature.");
						// More than 100 steps are taken as a loop, so a genuine chain longer than
						// that is rejected as well.
						if (++k > 100)
							throw new SQLException(
									"An inconsistent time stamp chain has been found. It contains a loop. Over signature "
											+ firstSig.getId() + " points to the successor with ID "
											+ firstSig.getParentId() + ".");
					}

					// check, wether it refers to a root, which our org had put in the archive
					SigDocOverHash rootHash = new SigDocOverHash();
					rootHash.setId(rootHashId);
					List<SigDocOverHash> rootNodes = overHashDao.findByExample(rootHash, connection);
					int size = rootNodes.size();
					if (1 != size)
						throw new SQLException("A time stamp references the root hash " + rootHashId
								+ ", but this hash was found " + size + " in SecPKI's data base.");
					// Only chains whose root over hash belongs to the requested organisation are
					// counted.
					if (rootNodes.get(0).getOrgId() == orgIdValue)
						countValue++;
				}
			}
		}
		// fill serviceResponse
		serviceResponse.setCount(countValue);
		serviceResponse.setTotal(totalValue);
		serviceResponse.setStatusCode(0);
		serviceResponse.setStatusMsg("OK");
		return serviceResponse;
	}

	/**
	 * Puts a signature into the long term hash archive of the session's organisation, in a hash tree
	 * with an archive time stamp of the over-signature time stamp server of the settings
	 * (secappserver.oversig.timestampserver.url): a hash tree over the SHA-256 hash of the signature,
	 * whose root the server stamps, is imported as an evidence record. A signature that the archive
	 * holds in a hash tree already is left as it is; without building the tree at verification
	 * (secappserver.hasharchive.buildtreeatverify) nothing is stored.
	 *
	 * @param signature
	 *            the signature, or the signed PDF document
	 * @param connection
	 *            SQL connection
	 * @return true if the archive holds the signature in a time stamped hash tree
	 * @throws StatusException
	 *             if the time stamp cannot be had or the archive entries cannot be stored
	 */
	public boolean archiveSignature(byte[] signature, Connection connection)
			throws StatusException, SQLException, BoException, ParseException {
		Long[] overHashIds = findSignedDocHashIds(signature, session.getSessionOrgId(), connection);
		if (null != overHashIds && overHashIds.length > 0)
			return true;
		if (!context.getConfig().isHashArchiveBuildTreeAtVerify())
			return false;
		Sha256Digest digest = new Sha256Digest();
		digest.update(signature);
		byte[] sigHash = digest.digest();
		List<HashNode> leaves = new ArrayList<HashNode>();
		HashTreeNode hashTree = new HashTreeNode(leaves, null, Asn1ObjectId.of(Asn1ObjectId.SHA256));
		leaves.add(new HashLeafNode(sigHash, hashTree, Asn1ObjectId.of(Asn1ObjectId.SHA256)));
		TimeStampToken timeStamp = new SignatureService(context, session).requestTimestamp(null,
				hashTree.computeHashes().getBinaryHash());
		ArchiveTimeStamp archiveTimeStamp = new ArchiveTimeStamp(hashTree, new TimeStampInfo(timeStamp));
		importEvidenceRecord(new EvidenceRecord(new ArchiveTimeStamp[] { archiveTimeStamp }), connection);
		Logger.logInfo("Signature with SHA-256 hash " + HexUtil.toHex(sigHash) + " put into the long term hash archive.");
		return true;
	}

	/**
	 * Imports an evidence record's root hash tree as well as all its archive time stamps into the merkle tree based
	 * long term archive.
	 * 
	 * @param validator
	 *            an ArchiveTimeStampValidator that at least contains a hash tree and a time stamp of the evidence record
	 * @param connection
	 *            a valid SQL connection to the data base
	 * @throws StatusException
	 *             if either the data base is damaged or an in-memory check fails
	 * @throws BoException
	 *             if one of the BusinessLogic methods called to edit the data base fail.
	 * @throws SQLException
	 *             if one SQL related task fails.
	 * @throws ParseException
	 *             if the validation of a time stamp fails to parse data
	 */
	public void importEvidenceRecord(ArchiveTimeStampValidator validator, Connection connection)
			throws StatusException, BoException, SQLException, ParseException {
		Long orgId = session.getSessionOrgId();

		// get all root signatures from the database for comparison
		SigDocOverSigDao overSigDao = new SigDocOverSigDao(this.context, this.session);
		// Every over signature in the archive, for all organisations, is loaded and keyed by the
		// SHA-256 of its content, so memory grows with the table.
		List<SigDocOverSig> existingSignatures = overSigDao.findByExample(new SigDocOverSig(), connection);
		int signatureCount = existingSignatures.size();
		Map<BinaryData, SigDocOverSig> existingBinarySignatures = new HashMap<BinaryData, SigDocOverSig>(signatureCount);
		for (SigDocOverSig signature : existingSignatures) {
			Sha256Digest digestGenerator = new Sha256Digest();
			digestGenerator.update(signature.getContent());
			existingBinarySignatures.put(new BinaryData(digestGenerator.digest()), signature);
		}

		CertChainValidator2 validationParams = context.getCertValidator(connection).getChainValidator(orgId, connection);
		int tspTimeTolerance = context.getConfig().getOversigTSPServerFutureTimetolerance();

		ArchiveTimeStamp[] timeStamps = validator.getTimeStamps();
		int signCount = null == timeStamps ? 0 : timeStamps.length;
		for (int sigIndex = 0; sigIndex < signCount; sigIndex++) {
			// The time stamp is validated before its hash tree or any row for it is written.
			validator.importTimeStamp(sigIndex, validationParams, tspTimeTolerance); // validate the time stamp

			ArchiveTimeStamp ats = timeStamps[sigIndex];
			HashNode hashTreeRoot = ats.getHashTree();
			Long parentOverHashId;
			if (null == hashTreeRoot) {
				Logger.logVerbose("The ArchiveTimeStamp  " + sigIndex
						+ " from imported evidence record does not contain a reduced hash tree.");
				parentOverHashId = null;
			} else {
				Logger.logVerbose("Get over hashes from imported hash tree with root hash at ArchiveTimeStamp "
						+ sigIndex + ".");
				Integer recordId = validator.getId();
				// The root is imported with type getHeight() - 2, and each level below gets one
				// less. So with getHeight() 3, the root becomes type 1, its children type 0, and
				// their children, at -1, become SignedDocHash rows.
				parentOverHashId = importHashTreeNode(hashTreeRoot, hashTreeRoot.getHeight() - 2,
						orgId, recordId, null, connection);
			}

			TimeStampInfo ts = ats.getTimestampInfo();
			if (null == ts)
				throw new StatusException(
						"Archive time stamp from imported hash tree has no time stamp data.");
			byte[] tsData = ts.getEncoded();
			if (null == tsData)
				throw new StatusException(
						"Archive time stamp from imported hash tree has no encoded data.");
			Sha256Digest digestGenerator = new Sha256Digest();
			digestGenerator.update(tsData);
			byte[] sigDigest = digestGenerator.digest();
			// An already stored time stamp is skipped entirely, including the reference update on
			// the time stamp it covers.
			SigDocOverSig existingSignature = existingBinarySignatures.get(new BinaryData(sigDigest));
			if (null != existingSignature) {
				Logger.logVerbose("Archive time stamp " + sigIndex
						+ " from imported hash tree already exists in the database.");
				continue;
			}
			// import of non-existent time stamp

			// get the time stamp's algorithm identifier
			AlgorithmIdentifier algorithm = null;
			TimeStampInfo stampInfo = ats.getTimestampInfo();
			if (null == stampInfo)
				throw new StatusException(
						"Archive time stamp " + sigIndex + " from imported hash tree has no time stamp data.");
			algorithm = stampInfo.getDigestAlgorithm();
			if (null == algorithm)
				algorithm = ats.getAlgorithm();
			if (null == algorithm)
				throw new StatusException("Archive time stamp " + sigIndex + " from evidence record has no algorithm identifier.");
			Integer timestampType;
			// Only SHA-256 and SHA-1 identifiers built with AsnNull.NULL parameters are accepted
			// as time stamp type. Any other identifier aborts the import.
			if (algorithm.equals(new AlgorithmIdentifier(Asn1ObjectId.of(Asn1ObjectId.SHA256), AsnNull.NULL)))
				timestampType = EvidenceRecord.TIMESTAMP_SHA256;
			else if (algorithm.equals(new AlgorithmIdentifier(Asn1ObjectId.of(Asn1ObjectId.SHA1), AsnNull.NULL)))
				timestampType = EvidenceRecord.TIMESTAMP_SHA1;
			else throw new StatusException("Algorithm identifier " + algorithm
					+ " from archive time stamp " + sigIndex + " is not supported.");
			// find the previous time stamp this one refers to if there is no hash tree
			SigDocOverSig stampedSignature = null;
			// Without a reduced hash tree, the time stamp renews an earlier one. That earlier one
			// is found by its message imprint among the SHA-256 keys of the existing time stamps.
			if (null == parentOverHashId) {
				Asn1ObjectId algorithmOid = stampInfo.getAlgorithmIdentifier().getAlgorithm();
				if (!algorithmOid.matches(Asn1ObjectId.SHA256) && !algorithmOid.matches(Asn1ObjectId.SHA384)
						&& !algorithmOid.matches(Asn1ObjectId.SHA512)
						&& !algorithmOid.matches(Asn1ObjectId.SHA3_256)
						&& !algorithmOid.matches(Asn1ObjectId.SHA3_384)
						&& !algorithmOid.matches(Asn1ObjectId.SHA3_512))
					throw new StatusException(
							"The hash tree import only supports SHA-256, SHA-384, SHA-512, SHA3-256, SHA3-384 and SHA3-512 timestamps, not "
									+ stampInfo.getAlgorithmIdentifier());
				stampedSignature = existingBinarySignatures.get(new BinaryData(stampInfo.getMessageImprint()));
				if (null == stampedSignature)
					throw new StatusException("The archive time stamp " + sigIndex
							+ " from the imported hash tree refers to a previous archive time stamp having the hashed message "
							+ HexUtil.toHex(stampInfo.getMessageImprint())
							+ ". However, no such timestamp could be found in SecPKI's database.");
			}
			// insert the time stamp into the over signature table
			SigDocOverSig signatureDocument = new SigDocOverSig();
			signatureDocument.setAlgorithmRef(timestampType);
			signatureDocument.setRootHashId(parentOverHashId);
			signatureDocument.setContent(tsData);
			signatureDocument.setCreatedAt(stampInfo.getGenTime());
			overSigDao.upsertBo(signatureDocument, connection);
			Long signatureId = signatureDocument.getId();
			Logger.logVerbose("Imported archive time stamp " + sigIndex + " created at " + stampInfo.getGenTime() + " from hash tree for "
					+ (null != stampedSignature ? "over sig " + stampedSignature.getId() : "root hash " + parentOverHashId)
					+ " and assigned ID " + signatureId + ". The SHA-256 hash over this timestamp is " + HexUtil.toHex(sigDigest) + ".");
			// The new time stamp is added at once so that a later time stamp of the same record
			// can find it by its message imprint. The time stamps therefore have to arrive in
			// chain order.
			existingBinarySignatures.put(new BinaryData(sigDigest), signatureDocument);
			if (null != stampedSignature) {
				SigDocOverSig pk = new SigDocOverSig(); // primary key of the previous time stamp
				pk.setId(stampedSignature.getId());
				SigDocOverSig update = new SigDocOverSig();
				update.setReferenceId(signatureId);
				// This links the renewed time stamp to the new one. Anything other than exactly
				// one changed row aborts the import.
				long updateCount = overSigDao.replaceBo(update, pk, connection);
				if (1 != updateCount)
					throw new StatusException(
							"The SQL update of SigDocOverSig " + stampedSignature.getId()
									+ " to set a reference to SigDocOverSig " + signatureId
									+ " should have changed exactly one row but it has changed " + updateCount
									+ " rows instead.");
			}
		}
	}

	/**
	 * Imports a hash tree node into the long term hash archive.
	 * 
	 * @param node
	 *            the node to be imported
	 * @param height
	 *            the height of the node in the hash tree; below 0 the node is stored as SignedDocHash entry
	 * @param orgId
	 *            the organisation ID of the new entries
	 * @param algorithmRef
	 *            the algorithm reference of the new overhashes
	 * @param parentOverHashId
	 *            the parent of the node to insert or null for root hash
	 * @param connection
	 *            a valid SQL connection
	 * @return the ID of the new or existing overhash, or null for SignedDocHash entries
	 * @throws StatusException
	 *             if a data base query fails, if a data base entry that may be reused is ambiguous or if this entry does not fit
	 * @throws SQLException
	 *             if a data base query fails
	 * @throws BoException
	 *             if one of the BusinessLogic methods called to edit the data base fail.
	 */
	private final Long importHashTreeNode(HashNode node, int height, Long orgId, Integer algorithmRef,
			Long parentOverHashId, Connection connection) throws BoException, StatusException, SQLException {
		if (height < 0) {
			// insert a SignedDocHash entry
			Objects.requireNonNull(parentOverHashId,
					"SignedDocHash entries cannot be inserted without an overhashId during the hash tree import.");
			// Nodes below height 0 must be HashLeafNode, otherwise the cast fails.
			HashLeafNode leafNode = (HashLeafNode) node;
			// Inactive leaves are not stored, but they still count in the parent's child count.
			if (leafNode.isActive()) {
				byte[] sigHash = leafNode.getHash();
				byte[] docHash = leafNode.getPrevHash();
				byte[] tstHash = leafNode.getNextHash();
				byte[][] relatedHashes = leafNode.getChildHashes();
				Integer position = leafNode.getPosition();
				// The leaf's position becomes the dmsDocId, or 1 when absent. Duplicates are
				// stored under the next type ID rather than dropped.
				storeHashTreeEntry(sigHash, docHash, tstHash, relatedHashes, orgId,
						null == position ? 1L : position.intValue(), false, true, parentOverHashId, connection);
			}
			return null;
		}
		// Nodes that are neither HashTreeNode nor HashLeafNode fail the cast.
		byte[] overHashData = node instanceof HashTreeNode ? ((HashTreeNode) node).getRelevantOverHash()
				: ((HashLeafNode) node).getHash();
		SigDocOverHashDao overHashDao = new SigDocOverHashDao(this.context, this.session);
		int overHashChildCount = node.getChildCount();
		// count the number of over hash entries with the same hash value and content
		SigDocOverHash selectKey = new SigDocOverHash();
		selectKey.setHash(new BinaryData(overHashData));
		selectKey.setParentId(parentOverHashId);
		selectKey.setType(height);
		selectKey.setAlgorithmRef(algorithmRef);
		selectKey.setOrgId(orgId);
		List<SigDocOverHash> existingOverHashes = overHashDao.findByExample(selectKey, connection);
		int existingOverHashCount = existingOverHashes.size();
		Long currentOverHashId;
		boolean partiallySkipSignedDocHashImport;
		// Exactly one match on hash, parent, type, algorithm reference and organisation is reused.
		// No match, or several matches for a node without children, leads to a new row.
		if (existingOverHashCount == 1) {
			// there is just one overhash in the database which matches this one - use it
			Logger.logVerbose(
					"There are 1 instances of the overhash " + HexUtil.toHex(overHashData)
							+ " from the imported hash tree in data base already. Skipping the import of this overhash.");
			currentOverHashId = existingOverHashes.get(0).getId();
			partiallySkipSignedDocHashImport = true;
		} 
		else {
			if (existingOverHashCount > 1 && 0 < overHashChildCount) {
				// several matching overhashes for a node with children: the subtree cannot be assigned
				throw new StatusException("There are " + existingOverHashCount + " instances of the overhash "
						+ HexUtil.toHex(overHashData)
						+ " from the imported hash tree in data base already. It is unclear to which of them the imported subtree should be assigned.");
			}
			SigDocOverHash currentOverHash = new SigDocOverHash();
			currentOverHash.setOrgId(orgId);
			currentOverHash.setAlgorithmRef(algorithmRef);
			currentOverHash.setType(height);
			currentOverHash.setParentId(parentOverHashId);
			currentOverHash.setHash(new BinaryData(overHashData));
			overHashDao.upsertBo(currentOverHash, connection);
			currentOverHashId = currentOverHash.getId();
			if (null == currentOverHashId)
				throw new StatusException("Over hash has been inserted into data base without an ID.");
			Logger.logVerbose("Inserted over hash " + HexUtil.toHex(overHashData) + " for parent overhash "
					+ parentOverHashId + " and assigned ID " + currentOverHashId + ".");
			partiallySkipSignedDocHashImport = false;
		}
		// recurse into deeper levels of the hash tree
		if (0 < overHashChildCount) {
			boolean importSignedDocHashes;
			// A reused over hash of type 0 that already has SignedDocHash rows skips its leaves.
			// storeHashTreeEntry is called with duplicateOnConflict, so it would otherwise store
			// every leaf again under the next type ID.
			if (partiallySkipSignedDocHashImport && height == 0) {
				SignedDocHash leafNodeKey = new SignedDocHash();
				leafNodeKey.setOverHashId(currentOverHashId);
				SignedDocHashDao hashDao = new SignedDocHashDao(this.context, this.session);
				long signedDocHashEntries = hashDao.countRows(leafNodeKey, connection);
				if (signedDocHashEntries > 0) {
					importSignedDocHashes = false;
					Logger.logVerbose(
							"The " + signedDocHashEntries + " SignedDocHash entries for overhash " + currentOverHashId
							+ " already exist in the database. Skipping their import.");
				} else importSignedDocHashes = true;
			} else importSignedDocHashes = true;

			if (importSignedDocHashes) {
				Enumeration iterator = node.children();
				while (iterator.hasMoreElements()) {
					HashNode child = (HashNode) iterator.nextElement();
					// Children go one level down, so at height 0 they arrive at -1 and are stored
					// as SignedDocHash rows.
					importHashTreeNode(child, height - 1, orgId, algorithmRef, currentOverHashId, connection);
				}
				Logger.logVerbose("Inserted or skipped " + overHashChildCount + " hashes corresponding to over hash "
						+ currentOverHashId + ".");
			}
		}
		return currentOverHashId;
	}

	/**
	 * Marker class.
	 */
	private class HashArchiveMarker {
	}

	/**
	 * Lock class.
	 */
	class HashArchiveLock {
	}

	/**
	 * Implementation of the SoftKeyToken.CertificateSource interface for the over signature time stamp server
	 * certificate.
	 */
	public static class TimestampCertOptions implements SoftKeyToken.CertificateSource {
		private GeneralOptions certFileOptions;
		private int certFileName;
		
		/**
		 * Returns the name of the property containing the location of the time stamp certificate.
		 * 
		 * @param certFileSqn
		 *            the index of the certificate: only 0 is supported
		 * @return the property name, or null for any other index
		 */
		@Override
		public String getPropertyName(int certFileSqn) {
			// Only index 0 has a property, and every other index yields null.
			return certFileSqn == 0 ? GeneralOptions.getOversigTimestampServerCertFilePropName(certFileName) : null;
		}

		/**
		 * Returns the file name of the time stamp certificate.
		 * 
		 * @param certFileSqn
		 *            the index of the certificate: only 0 is supported
		 * @return the file name of the certificate file, or null for any other index
		 */
		@Override
		public String getCertificateFileName(int certFileSqn) {
			return certFileSqn == 0 ? certFileOptions.getOversigTimeStampServerCertFilename(certFileName) : null;
		}
	}

}
