package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An evidence record (RFC 4998): a chain of archive time stamps that proves that data existed at
 * the time of the first one. The first archive time stamp holds the hash of the data in its
 * (reduced) hash tree; every later one holds the hash of the time stamp before it.
 *
 * <pre>
 * EvidenceRecord ::= SEQUENCE {
 *   version                   INTEGER { v1(1) },
 *   digestAlgorithms          SEQUENCE OF AlgorithmIdentifier,
 *   cryptoInfos               [0] CryptoInfos OPTIONAL,
 *   encryptionInfo            [1] EncryptionInfo OPTIONAL,
 *   archiveTimeStampSequence  ArchiveTimeStampSequence }
 * ArchiveTimeStampSequence ::= SEQUENCE OF ArchiveTimeStampChain
 * ArchiveTimeStampChain    ::= SEQUENCE OF ArchiveTimeStamp
 * </pre>
 *
 * The archive time stamps of all chains are checked as one sequence in their order.
 */
public class EvidenceRecord extends ArchiveTimeStampValidator {

	/** Hash algorithm reference of a stored hash: SHA-1. */
	public static final int HASH_SHA1 = 1;
	/** Hash algorithm reference of a stored hash: SHA-256. */
	public static final int HASH_SHA256 = 2;
	/** Type of an archive time stamp over SHA-1 hashes. */
	public static final Integer TIMESTAMP_SHA1 = 1;
	/** Type of an archive time stamp over SHA-256 hashes. */
	public static final Integer TIMESTAMP_SHA256 = 2;

	/**
	 * Only version 1 is accepted when reading, and only version 1 is written.
	 */
	private static final BigInteger VERSION = BigInteger.ONE;

	/**
	 * Set only when reading. A record that has been read is encoded as its parsed sequence, so its
	 * digest algorithms, its optional parts and its split into chains are kept.
	 */
	private Asn1Sequence sequence;

	/**
	 * An evidence record of one chain of archive time stamps, the oldest first.
	 */
	public EvidenceRecord(ArchiveTimeStamp[] timeStamps) {
		// The array is copied so that later changes to the caller's array leave the chain as it
		// is. The stamps themselves are shared.
		this.timeStamps = timeStamps.clone();
	}

	/**
	 * Reads a DER encoded evidence record.
	 *
	 * @throws ParseException if it is no evidence record
	 * @throws IOException if it cannot be read
	 */
	public EvidenceRecord(InputStream in) throws ParseException, IOException {
		AsnObject root = Asn1Parser.read(in);
		if (!(root instanceof Asn1Sequence))
			throw new ParseException("An evidence record is an ASN.1 sequence.", 0);
		Asn1Sequence record = (Asn1Sequence) root;
		// Version, digest algorithms and the time stamp sequence give at least three elements. The
		// optional tagged parts come between them, so the sequence is taken from the last element.
		if (record.size() < 3 || !(record.getElement(0) instanceof AsnInteger))
			throw new ParseException("The evidence record has no version.", 0);
		BigInteger version = ((AsnInteger) record.getElement(0)).getBigInteger();
		if (!VERSION.equals(version))
			throw new ParseException("Evidence record version " + version + " is not supported.", 0);
		AsnObject last = record.getElement(record.size() - 1);
		if (!(last instanceof Asn1Sequence))
			throw new ParseException("The evidence record has no archive time stamp sequence.", 0);
		Asn1Sequence chains = (Asn1Sequence) last;
		List<ArchiveTimeStamp> stamps = new ArrayList<ArchiveTimeStamp>();
		// All chains are flattened in order into one list that is checked as a single sequence.
		for (int c = 0; c < chains.size(); c++) {
			if (!(chains.getElement(c) instanceof Asn1Sequence))
				throw new ParseException("Archive time stamp chain " + c + " of the evidence record is no sequence.", 0);
			Asn1Sequence chain = (Asn1Sequence) chains.getElement(c);
			for (int i = 0; i < chain.size(); i++) {
				if (!(chain.getElement(i) instanceof Asn1Sequence))
					throw new ParseException("Archive time stamp " + i + " of chain " + c + " is no sequence.", 0);
				stamps.add(new ArchiveTimeStamp((Asn1Sequence) chain.getElement(i)));
			}
		}
		// A record that is read therefore always has a first time stamp.
		if (stamps.isEmpty())
			throw new ParseException("The evidence record holds no archive time stamp.", 0);
		this.timeStamps = stamps.toArray(new ArchiveTimeStamp[0]);
		this.sequence = record;
	}

	/**
	 * Evidence records are not stored under an id.
	 */
	@Override
	public Integer getId() {
		return null;
	}

	/**
	 * @return the DER encoding of the evidence record
	 */
	public byte[] encode() throws IOException {
		return buildSequence().getEncoded();
	}

	private Asn1Sequence buildSequence() throws IOException {
		if (sequence != null)
			return sequence;
		// This runs on every call for a record built from time stamps, because the result is not
		// stored.
		Asn1Sequence record = new Asn1Sequence(true);
		record.addElement(new AsnInteger(VERSION));
		Asn1Sequence digestAlgorithms = new Asn1Sequence(true);
		List<String> seen = new ArrayList<String>();
		for (ArchiveTimeStamp stamp : timeStamps) {
			// The stamp's own algorithm wins; otherwise the one in its time stamp info is used. A
			// stamp with neither adds nothing.
			AlgorithmIdentifier algorithm = stamp.getAlgorithm() != null ? stamp.getAlgorithm()
					: stamp.getTimestampInfo() == null ? null : stamp.getTimestampInfo().getDigestAlgorithm();
			// Deduplicated by OID, in order of first use, e.g. three SHA-256 stamps and one SHA-1
			// stamp give two entries.
			if (algorithm != null && !seen.contains(algorithm.getAlgorithm().toString())) {
				seen.add(algorithm.getAlgorithm().toString());
				digestAlgorithms.addElement(algorithm);
			}
		}
		record.addElement(digestAlgorithms);
		Asn1Sequence chains = new Asn1Sequence(true);
		// A record that is built always writes a single chain holding every stamp.
		Asn1Sequence chain = new Asn1Sequence(true);
		for (ArchiveTimeStamp stamp : timeStamps)
			chain.addElement(stamp);
		chains.addElement(chain);
		record.addElement(chains);
		return record;
	}

	@Override
	public void encodeTo(java.io.OutputStream out) throws IOException {
		buildSequence().encodeTo(out);
	}

	@Override
	public long getEncodedLength() {
		try {
			return buildSequence().getEncodedLength();
		} catch (IOException e) {
			// The overridden method declares no IOException, so an encoding failure reports length
			// 0.
			return 0;
		}
	}

	@Override
	public long getContentLength() {
		try {
			return buildSequence().getContentLength();
		} catch (IOException e) {
			return 0;
		}
	}

	@Override
	public String toIndentedString(String indent, boolean omitIndent) throws ParseException {
		try {
			return buildSequence().toIndentedString(indent, omitIndent);
		} catch (IOException e) {
			throw new ParseException("The evidence record cannot be encoded: " + e.getMessage(), 0);
		}
	}

	/**
	 * @return the time of the first archive time stamp, when the data is proven to have existed
	 */
	public Date getArchiveTimeStampDate() {
		TimeStampInfo first = timeStamps[0].getTimestampInfo();
		// Null when the first stamp has no time stamp info.
		return first == null ? null : first.getDate();
	}

	/**
	 * Whether the first archive time stamp covers the data: the hash of the data, with the digest
	 * of that time stamp, is a leaf of its hash tree or its message imprint.
	 */
	private boolean covers(byte[] data) throws ParseException {
		TimeStampInfo first = timeStamps[0].getTimestampInfo();
		AlgorithmIdentifier algorithm = timeStamps[0].getAlgorithm() != null ? timeStamps[0].getAlgorithm()
				: first.getDigestAlgorithm();
		Digest digest;
		try {
			digest = DigestFactory.create(algorithm.getAlgorithm());
		} catch (CertificateException2 e) {
			throw new ParseException("The digest algorithm of the evidence record is not supported: " + e.getMessage(), 0);
		}
		digest.update(data);
		byte[] hash = digest.digest();
		// With a hash tree the hash may be one of its leaves or the imprint itself. Without a
		// tree, only the imprint counts.
		if (timeStamps[0].getHashTree() != null)
			return getHashLookup(0).containsKey(new BinaryData(hash)) || first.verifyHash(hash);
		return first.verifyHash(hash);
	}

	/**
	 * Validates the evidence records of a signature or a document: each record has to cover the
	 * signature (or, without one, the document) and all its archive time stamps have to be valid,
	 * each at the time of the next one and the last one now.
	 *
	 * @param records the evidence records
	 * @param signature (can be null) the signature the records cover
	 * @param signerIndex the signer whose validation needs the records, for the messages
	 * @param signatureHash (can be null) the hash of the signature, when it is not given itself
	 * @param document (can be null) the document the records cover when there is no signature
	 * @param documentHash (can be null) the hash of the document, when it is not given itself
	 * @param at (can be null) the time the last archive time stamp has to be valid at, now if null
	 * @param validator checks the chains of the time stamp certificates
	 * @param flags the flags of the algorithm check, passed to the time stamp checks
	 * @param report receives the messages
	 * @return the result of each record in their order, null if no record proves the existence of
	 *         the data
	 */
	public static EvidenceRecordResult[] validateRecords(EvidenceRecord[] records, byte[] signature, int signerIndex,
			byte[] signatureHash, byte[] document, byte[] documentHash, Date at, CertChainValidator2 validator, int flags,
			List<LogMessage> report) {
		EvidenceRecordResult[] results = new EvidenceRecordResult[records.length];
		boolean anyValid = false;
		for (int r = 0; r < records.length; r++) {
			results[r] = records[r].validate(signature, signerIndex, signatureHash, document, documentHash, at, validator,
					flags, report);
			// The result of every record is kept, valid or not.
			anyValid |= results[r].isValid();
		}
		// Null unless at least one record is valid, so an empty array also gives null.
		return anyValid ? results : null;
	}

	/**
	 * Like {@link #validateRecords}, with the last archive time stamp checked now; the hash given
	 * with the data stands for the document hash when that is null.
	 *
	 * @param hash (can be null) the hash given with the data
	 */
	public static EvidenceRecordResult[] validate(EvidenceRecord[] records, byte[] signature, int signerIndex,
			byte[] signatureHash, byte[] document, byte[] documentHash, byte[] hash, CertChainValidator2 validator,
			int flags, List<LogMessage> report) {
		// The document hash wins over the hash given with the data. A null time means the last
		// stamp is checked now.
		return validateRecords(records, signature, signerIndex, signatureHash, document,
				null != documentHash ? documentHash : hash, null, validator, flags, report);
	}

	private EvidenceRecordResult validate(byte[] signature, int signerIndex, byte[] signatureHash, byte[] document,
			byte[] documentHash, Date at, CertChainValidator2 validator, int flags, List<LogMessage> report) {
		Date archiveDate = getArchiveTimeStampDate();
		try {
			boolean covered = false;
			// The signature takes precedence, and the document is hashed only when there is no
			// signature.
			if (signature != null)
				covered = covers(signature);
			else if (document != null)
				covered = covers(document);
			TimeStampInfo first = timeStamps[0].getTimestampInfo();
			// The given hashes are compared as they are, without hashing them again.
			if (!covered && signatureHash != null)
				covered = first.verifyHash(signatureHash)
						|| (timeStamps[0].getHashTree() != null && getHashLookup(0).containsKey(new BinaryData(signatureHash)));
			if (!covered && documentHash != null)
				covered = first.verifyHash(documentHash)
						|| (timeStamps[0].getHashTree() != null && getHashLookup(0).containsKey(new BinaryData(documentHash)));
			if (!covered) {
				String text = "The evidence record does not cover the " + (signature != null ? "signature of signer " + signerIndex
						: "document") + ".";
				addMessage(report, text);
				return new EvidenceRecordResult(false, archiveDate, text, null);
			}
			// The first invalid stamp ends the check, and later stamps are not validated.
			for (int i = 0; i < timeStamps.length; i++) {
				ValidationResult result = validateTimeStamp(at, i, validator, flags, report, true);
				if (!result.isValid()) {
					String text = "Archive time stamp " + i + " of the evidence record is not valid"
							+ (result.getMessages().isEmpty() ? "." : ": " + String.join(" ", result.getMessages()));
					addMessage(report, text);
					return new EvidenceRecordResult(false, archiveDate, text, null);
				}
			}
			return new EvidenceRecordResult(true, archiveDate, null,
					"Valid evidence record of " + timeStamps.length + " archive time stamp(s)"
							+ (archiveDate == null ? "." : ",<br>archived at " + archiveDate + "."));
		} catch (ParseException e) {
			String text = "The evidence record cannot be validated: " + e.getMessage();
			addMessage(report, text);
			return new EvidenceRecordResult(false, archiveDate, text, null);
		}
	}

	/**
	 * Messages are marked fatal. A null report keeps the text only in the result.
	 */
	private static void addMessage(List<LogMessage> report, String text) {
		if (report == null)
			return;
		LogMessage message = new LogMessage(text, (String) null);
		message.setFatal(true);
		report.add(message);
	}
}
