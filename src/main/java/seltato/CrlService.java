/*
 * Imports certificate revocation lists into the database and answers revocation queries from the
 * stored data. downloadCrls walks the CRL URLs stored for a trusted CA and fetches each one over
 * LDAP or HTTP through downloadCrl. The bytes go to importCrl, which parses the CRL, checks its
 * signature through verifyCrlSignature and writes a CRLHistory row. importCrl then stores new
 * RevokedCert entries, deletes released holds and marks matching CA and user certificates through
 * markRevokedCertificates. checkRevocation finds the issuer by a short hash key, picks the newest
 * stored CRL for the certificate's distribution points, checks that it is fresh and looks up the
 * serial number. Status 4004 from importCrl means the CRL is already stored, and both download
 * paths treat it as success.
 */
package seltato;

import java.io.File;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import welroren.secpki.bo.CRLHistory;
import welroren.secpki.bo.RevokedCert;
import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCACerts;
import welroren.secpki.bo.TrustedCAURL;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserCrtBelongsTo;
import welroren.user.bo.UserStatus;

/**
 * The inherited findByExample, insertBoList and deleteBo calls in this class all act on
 * RevokedCert records.
 */
public class CrlService extends BusinessLogic<RevokedCert> {

	public CrlService(final AppContext context, final SecAppServerThread secAppServerThread) {

		super(context, secAppServerThread);
	}

	@Override
	protected RevokedCert newBo() {
		return new RevokedCert();
	}

	/**
	 * Imports one encoded CRL and returns its nextUpdate, capped, or null. It resolves the URL
	 * row, maps trusted CA subjects to IDs, parses the CRL and verifies it unless
	 * userSelectedUntrustedFile is set. A byte-identical CRL already stored for the URL ID is
	 * rejected with 4004. It then writes a placeholder CRLHistory row to get an ID, diffs the
	 * revoked entries against those stored for the URL, rewrites the counts and applies the
	 * inserts and deletions. An empty array ends as a parse failure with status 4014.
	 */
	public Date importCrl(byte[] encodedCrl, final X509CertImpl signerCert,
			final boolean userSelectedUntrustedFile, final Long crlUrlId,

			final Long trustedCaID, final Connection con)

			throws SQLException, BoException, StatusException, QbePatternConditionException {
		String url;
		Long urlTrustedCaId;
		// Without a URL ID the CRL is labelled "unknown" in messages and urlTrustedCaId stays
		// null; that null is later passed both to verifyCrlSignature and to
		// markRevokedCertificates.
		if (null == crlUrlId) {
			url = "unknown";
			urlTrustedCaId = null;
		} else {
			// Check request to avoid pointless access to the data base
			final TrustedCAURLDao crlUrlManager = new TrustedCAURLDao(this.context, this.session);
			final TrustedCAURL crlUrl = new TrustedCAURL();
			crlUrl.setId(crlUrlId);
			// The lookup by ID must yield exactly one row; zero or several rows abort the import
			// before anything is written.
			final List<TrustedCAURL> result = crlUrlManager.findByExample(crlUrl, con);
			if (result.isEmpty())
				throw new StatusException("reqInsertCRL: No CRL URL with ID " + crlUrlId + " found in the data base");
			if (1 != result.size())
				throw new StatusException("reqInsertCRL: Found " + result.size()
						+ " CRL URLs with ID " + crlUrlId + " in the data base");
			final TrustedCAURL handle = result.get(0);
			url = handle.getUrl();
			// This trusted CA ID, not the trustedCaID parameter, decides in verifyCrlSignature
			// whether QC statements are checked, and selects the CA and user certificates in
			// markRevokedCertificates.
			urlTrustedCaId = handle.getTrustedCaId().longValue();
		}
		// Map the subject of every trusted CA certificate to its ID
		final TrustedCACertsDao crlSignerManager = new TrustedCACertsDao(this.context, this.session);
		final TrustedCACerts example = new TrustedCACerts();
		// Keyed by subject DN, so if two trusted CA certificates share a subject, the later one in
		// the result overwrites the earlier ID. Each value is a TrustedCACerts ID; it is stored as
		// RevokedCert.trustedCaId, and checkRevocation matches against it.
		final HashMap<DistinguishedName, Long> crlSigners = new HashMap<DistinguishedName, Long>();
		final List<TrustedCACerts> result = crlSignerManager.findByExample(example, con);
		if (result.isEmpty())
			Logger.logWarning("No trusted CA certificates were found in the database.");
		else for (TrustedCACerts trusted : result) {
			X509CertImpl trustedCert;
			try {
				trustedCert = new X509CertImpl(trusted.getCertificate());
			} catch (Exception e) {
				final String message="The trusted certificate with ID "+trusted.getId()+" could not be parsed due to "+e;
				// One unparsable trusted certificate aborts the whole import with status 301; it
				// is not skipped.
				throw new StatusException(301, message, e);
			}
			crlSigners.put(trustedCert.getSubject(), trusted.getId());
		}
		CertificateRevocationList crl;
		try {
			// Strip the PEM armour and decode the Base64 body
			if (encodedCrl[0] == '-') {
				final String message = new String(encodedCrl, StandardCharsets.UTF_8);
				final int beginIndex = message.indexOf('\n');
				if (beginIndex < 0)
					throw new ParseException("No linebreak found in PEM CRL", 0);
				String encoding = message.substring(beginIndex + 1);
				final int endIndex = encoding.indexOf("---");
				if (endIndex > 0) encoding = encoding.substring(0, endIndex);
				encodedCrl = Base64Codec.decode(encoding);
			}
			final AsnObject root = Asn1Parser.parse(encodedCrl);
			// The cast requires the top-level ASN.1 object to be a SEQUENCE; anything else throws
			// ClassCastException, which the catch below turns into status 4014.
			crl = new CertificateRevocationList((Asn1Sequence) root);
			Logger.logVerbose("CRL: CRL decoded");
		} catch (Exception e) {
			Logger.logException(e);
			// The bytes written are whatever encodedCrl held when parsing failed, which is the
			// decoded DER if the Base64 step had already succeeded.
			saveDebugCrl(encodedCrl, url);
			throw new StatusException(4014, "CRL from URL " + url
					+ " could not be parsed due to " + e);
		}
		final TbsCertList crlContent = crl.getTbsCrl();
		final DistinguishedName crlRootCA = crlContent.getIssuer();
		final String crlRootCaName = crlRootCA.toDisplayString();
		// With userSelectedUntrustedFile the signature and its certificate are not checked at all;
		// only this warning is logged.
		if (userSelectedUntrustedFile) Logger.logWarning("The CRL that claims to have a signature from "
				+ crlRootCaName + " will be imported without validation of its signature certificate!");
		else {
			final CertChainValidator2 verifier;
			try {
				// The chain validator is chosen by the trustedCaID parameter, while
				// verifyCrlSignature receives urlTrustedCaId for its trust center type lookup.
				verifier = this.context.getCertificateValidator(con).getChainValidator(trustedCaID, con);
			} catch (final Exception e) {
				throw new StatusException("reqInsertCRL: cannot get cert chain validator: " + e);
			}
			verifyCrlSignature(crl, verifier, signerCert, url, urlTrustedCaId, con);
		}

		Date nextUpdate;
		{
			// Calendar months count from zero, so 11 is December. A nextUpdate after 31 December
			// 9999 is clamped to 30 December 9999 at midnight; a date in the year 10000 would
			// become 9999-12-30. Dates up to the cap pass unchanged, and a CRL without nextUpdate
			// keeps null.
			nextUpdate = crlContent.getNextUpdate();
			if (null != nextUpdate) {
				final Calendar calendar = new GregorianCalendar();
				final Calendar max = new GregorianCalendar();
				calendar.setTime(nextUpdate);
				max.set(9999, 11, 31, 0, 0, 0);
				if (calendar.after(max)) calendar.set(9999, 11, 30, 0, 0, 0);
				nextUpdate = calendar.getTime();
			}
		}
		// The CRL number extension is optional. When it is absent, crlNumber is null, which
		// changes the duplicate test and leaves crlHash unset.
		final CRLNumber crlNumber = (CRLNumber) crlContent
				.getExtension(Asn1ObjectId.of(Asn1ObjectId.CRL_NUMBER));

		// The SHA-1 over the complete DER bytes identifies a CRL. The history lookup searches for
		// this hash together with the URL ID, which is kept in the record's crlNumber field.
		final Sha1Digest digest = new Sha1Digest();
		digest.update(encodedCrl);
		final BinaryData binCrlSource = new BinaryData(digest.digest());
		final CRLHistory historyExample = new CRLHistory();
		historyExample.setCrlSource(binCrlSource);
		historyExample.setCrlNumber(crlUrlId);
		final CRLHistoryDao crlHistoryManager = new CRLHistoryDao(this.context, this.session);
		final List<CRLHistory> crlList = crlHistoryManager.findByExample(historyExample, con);
		if (!crlList.isEmpty()) {
			// Example: the same file fetched twice from one URL gives the same hash. If its CRL
			// number equals the stored crlHash, or if it has no number and the stored row has a
			// thisUpdate, event 2608 is recorded and 4004 is thrown. A matching hash with a
			// different stored number falls through and is imported again.
			final CRLHistory existingCRL = crlList.get(0);
			// both hashes check the whole DER value of the CRL. If they are equal, we know, that that
			// the stored CRL is completely equal to the new one.
			if (binCrlSource.equals(existingCRL.getCrlSource())) {
				if (crlNumber != null) {
					final String crlNumberFromDB = existingCRL.getCrlHash();
					if (crlNumber.getNumber().equals(crlNumberFromDB)) {
						final String message = "CRL from URL " + url
								+ " issued by " + crlRootCaName + " with number "
								+ crlNumber.getNumber() + " already exists. Date of import was "
								+ existingCRL.getImportDate();
						getConnectionPool().recordEvent(con, 2608L, "Die Sperrliste existiert bereits. Die Seriennummer einer gespeicherten Sperrliste ist gleich der angeforderten", trustedCaID);
						throw new StatusException(4004, message);
					}
				} else if (null != existingCRL.getThisUpdate()) {
					final String message = "CRL from URL " + url + " issued by "
							+ crlRootCaName + " already exists. Date of import was "
							+ existingCRL.getImportDate();
					getConnectionPool().recordEvent(con, 2608L, "Die Sperrliste existiert bereits. Das Datum der Erstellung der angeforderten Sperrliste liegt vor dem Erstellungsdatum einer bereits gespeicherten Sperrliste.", trustedCaID);
					throw new StatusException(4004, message);
				}
			}
		}
		// This is looked up before the new history row is written. Afterwards, the newest row by
		// thisUpdate for this URL could be the new one itself, and its BLOB would then be cleared
		// at the end instead of the old one.
		CRLHistory existingCRL = null;
		// make a note of the previous CRL import so that its BLOB can be removed if configured
		if (null != crlUrlId) {
			final CRLHistory query = new CRLHistory();
			query.setCrlNumber(crlUrlId);
			query.setOrderBy("thisUpdate DESC");
			query.setLimit(1L);
			final List<CRLHistory> results = crlHistoryManager.findByExample(query, con);
			if (!results.isEmpty()) existingCRL = results.get(0);
		}
		// In the history row the URL ID goes into crlNumber and the CRL number extension into
		// crlHash; the duplicate queries here and checkRevocation both search on this placement.
		final CRLHistory crlHistory = new CRLHistory();
		crlHistory.setCrlSource(binCrlSource);
		if (crlNumber != null) crlHistory.setCrlHash(crlNumber.getNumber());
		crlHistory.setCrlNumber(crlUrlId);
		crlHistory.setNextUpdate(nextUpdate);
		crlHistory.setThisUpdate(crlContent.getThisUpdate());
		crlHistory.setImportDate(new Date());
		// Subsequently, crlHistory will be updated again with the correct values. In this step, we
		// just create a new record with a new ID. crlHistory is needed for the next step.
		crlHistory.setCrlCount(0);
		crlHistory.setCrlNewCount(0);
		crlHistory.setTrustedCaUrlId(0L);
		// If the process should break at this point, the application would not be able to percieve
		// the situation since the record above is incomplete.
		if (getDbConfig().isStoreCrlBlob()) crlHistory.setCrl(encodedCrl);
		// upsertBo gives the row the ID read on the next line; every RevokedCert built below
		// carries that ID.
		crlHistoryManager.upsertBo(crlHistory, con);
		final Long crlHistoryId = crlHistory.getId();
		List<RevokedCertificate> list;
		try {
			list = crlContent.getRevokedCertificates();
		} catch (ParseException e) {
			throw new StatusException("reqInsertCRL: Cannot read list of revoked certs: " + e, e);
		}
		// Holds only the entries not yet stored anywhere for the same CA certificate and serial
		// number; only these are batch-inserted.
		final List<RevokedCert> crls = new ArrayList<RevokedCert>();
		// for fast detection of duplicates
		final RevokedCert dummy = new RevokedCert();
		dummy.setCrlHistoryId(1L);
		dummy.setTrustedCaId(1L);
		dummy.setSerialNumber("");
		dummy.setRevocationDate(new Date(System.currentTimeMillis()));
		dummy.setReasonCode(1L);
		final RevokedCert query = new RevokedCert();
		query.setParent(dummy);
		final CRLHistory parentCriterion = new CRLHistory();
		final CRLHistory grandparentCriterion = new CRLHistory();
		grandparentCriterion.setParent(parentCriterion);
		if (null != crlUrlId) grandparentCriterion.setCrlNumber(crlUrlId);
		else grandparentCriterion.setNullColumns(new String[] { "trustedCAURLId" });
		// The join limits the loaded RevokedCert rows to those whose CRLHistory has the same URL
		// ID in crlNumber, or, without a URL ID, a null trustedCAURLId column. These rows are the
		// previous state for this URL.
		query.addJoin(grandparentCriterion, new String[] { "crlHistoryId" }, new String[] { "crlHistoryId" });
		final List<RevokedCert> dupeCheck = findByExample(query, con);
		// Membership tests on this set and on currentCRL use RevokedCert's equals and hashCode,
		// which decide whether a new entry counts as a stored one.
		final Set<RevokedCert> duplicates = new HashSet<RevokedCert>(dupeCheck);
		final Set<RevokedCert> currentCRL = new HashSet<RevokedCert>();
		// Kept outside the loop so that an entry's certificate issuer extension sets the issuer
		// for that entry and every following entry until the next such extension, as in indirect
		// CRLs. Entries before the first extension use the CRL issuer.
		DistinguishedName crlIssuer = crlRootCA;
		for (final RevokedCertificate revokedCert : list) {
			final CRLIssuer issuer = (CRLIssuer) revokedCert
					.getExtension(Asn1ObjectId.of(Asn1ObjectId.CRL_ISSUER));
			if (issuer != null) crlIssuer = issuer.getIssuerName();
			// Entries whose issuer subject matches no trusted CA certificate are skipped, so a CRL
			// from an issuer missing from the map contributes no entries.
			final Long crlRootCaId = crlSigners.get(crlIssuer);
			if (null == crlRootCaId) {
				Logger.logInfo("CRL contains a serial number for an unknown issuer '"
						+ crlIssuer.toDisplayString() + "'. Skipping this entry.");
				continue;
			}
			final RevokedCert rc = new RevokedCert();
			rc.setCrlHistoryId(crlHistoryId);
			// Serial numbers are stored in their toString form, the same form checkRevocation uses
			// for its lookup.
			rc.setSerialNumber(revokedCert.getSerialNumber().toString());
			rc.setRevocationDate(revokedCert.getRevocationDate());
			final InhibitAnyPolicy reasonCode = (InhibitAnyPolicy) revokedCert
					.getExtension(Asn1ObjectId.of(Asn1ObjectId.REASON_CODE));
			// Entries without a reason code extension are stored with reason 0.
			if (reasonCode != null) rc.setReasonCode(Long.valueOf(reasonCode.getValue()));
			else rc.setReasonCode(0L);
			rc.setTrustedCaId(crlRootCaId);
			currentCRL.add(rc);
		}
		// An entry already stored for this URL needs no work. If the same CA certificate and
		// serial are stored through another URL's CRL, the entry is only logged, and more than one
		// such row throws. Only entries found nowhere go into crls.
		for (final RevokedCert rc : currentCRL) {
			// is this certificate already stored in RevokedCert?
			if (!duplicates.contains(rc)) {
				final RevokedCert query2 = new RevokedCert();
				query2.setTrustedCaId(rc.getTrustedCaId());
				query2.setSerialNumber(rc.getSerialNumber());
				final List<RevokedCert> results = findByExample(query2, con);
				if (!results.isEmpty()) {
					if (1 != results.size())
						throw new StatusException("Found " + results.size() + " RevokedCerts with TrustedCACertId="
								+ rc.getTrustedCaId() + " and SN=" + rc.getSerialNumber());
					final RevokedCert result2 = results.get(0);
					Logger.logInfo("RevokedCert with TrustedCACertId="
							+ rc.getTrustedCaId() + " and SN=" + rc.getSerialNumber()
							+ " is already in the data base. Original source was the CRL with CRLHistoryID "
							+ result2.getCrlHistoryId());
				} else crls.add(rc);
			}
		}
		// find certificates that the new CRL does not list any more
		final List<RevokedCert> subtract = new ArrayList<RevokedCert>();
		// now use "duplicates" for another purpose
		if (null != crlUrlId) for (final RevokedCert rc : duplicates) {
			// Without a URL ID nothing is removed. A stored entry missing from the new CRL is
			// deleted only when its stored reason code is 6 (certificateHold); any other reason
			// keeps the certificate revoked.
			if (currentCRL.contains(rc)) continue;
			// If the revocation reason was "certificateHold", then the CA was allowed to issue a CRL
			// without it. Since the objects in duplicates have been read from the data base, the
			// revocation reason can be trusted.
			if (null != rc.getReasonCode() && 6 == rc.getReasonCode()) {
				Logger.logVerbose("The certificate with SN=" + rc.getSerialNumber()
						+ " issued by trusted CA ID=" + rc.getTrustedCaId() + " was set on hold on "
						+ rc.getRevocationDate() + " and is no longer on hold, because it is not contained in the new CRL.");
				subtract.add(rc);
			} else Logger.logTrace("The certificate with SN=" + rc.getSerialNumber()
					+ " issued by trusted CA ID=" + rc.getTrustedCaId()
					+ " was revoked on " + rc.getRevocationDate()
					+ " with reason code=" + rc.getReasonCode() +
					" . It is missing in the new CRL, which would only be allowed if the revocation"
					+ " reason had been certificateHold. The certificate remains revoked.");
		}
		// The fields are filled as written: crlCount gets the new entries, crlNewCount the
		// released holds, and trustedCaUrlId the total number of entries, including skipped ones.
		// For example, 500 entries with 20 new and 2 released holds give 20, 2 and 500.
		crlHistory.setCrlCount(crls.size());
		crlHistory.setCrlNewCount(subtract.size());
		// For fast access: number of total entries in this CRL.
		crlHistory.setTrustedCaUrlId((long) list.size());
		// Second write of the same history object, which now carries the ID from the first write
		// and the real counts.
		crlHistoryManager.insertBo(crlHistory, con);

		// if configured, store a hash over the CRL in the long term hash archive
		if (getDbConfig().isArchiveHashes()) {
			final HashArchiveStore store = new HashArchiveStore(context, session);
			final Sha256Digest hashCalculator = new Sha256Digest();
			hashCalculator.update(encodedCrl);
			final byte[] hash = hashCalculator.digest();
			try {
				// A failure to archive the SHA-256 hash is only logged, and the import goes on.
				store.storeSignedHash(hash, trustedCaID, 4L, con);
			} catch (Exception e) {
				Logger.logException(e);
				Logger.logWarning("Could not store the hash over the CRL in the long term hash archive: " + e.getMessage());
			}
		}
		Logger.logVerbose("CRL: Imported new CRL from URL " + url + " issued by " + crlRootCaName + " with " + crls.size() + " newly revoked certificates and " + subtract.size() + " certificates not revoked any longer.");
		// insert the new entries by using executeBatch
		if (crls.size() > 0) {
			boolean generatedKeys = false;
			int batchSize = 1000;
			Logger.logVerbose("CRL: Will use executeBatch() with batchsize " + batchSize + " to insert new crl.");
			// Inserted in JDBC batches of 1000 without reading generated keys; the later steps
			// match entries by serial number and CA ID, not by row ID.
			insertBoList(crls, generatedKeys, batchSize, con);
			// look in chunks for CA and user certificates in the db that the CRL revokes
			int csvSize = 30000;
			// Checks run in slices of 30000 entries. For 65000 new entries the offsets are 0,
			// 30000 and 60000, and the last slice holds 5000.
			for (int i = 0; i < crls.size(); i = i + csvSize) {
				Logger.logVerbose("Looking for revoked CA or SecPKI user certificates in the CRL beginning at offset " + i);
				// Errors inside are logged and swallowed, so the import still succeeds; each call
				// also commits the connection.
				markRevokedCertificates(urlTrustedCaId, crls, i, csvSize, con);
			}
		}

		// Only released certificateHold entries are deleted, after the new entries are in place.
		for (RevokedCert rc : subtract) {
			deleteBo(rc, con);
		}

		// Only the crl column is written, for the row found before this import, from a replacement
		// that has no BLOB set; the log line calls this removing the previous BLOB.
		if (getDbConfig().isDeletePreviousCrl() && null != existingCRL) {
			// the binary CRL of the previous history entry is no longer needed
			CRLHistory cleanupExample = new CRLHistory();
			cleanupExample.setId(existingCRL.getId());
			CRLHistory replacement = new CRLHistory();
			replacement.setUpdateFields(new String[] { "crl" });
			Logger.logInfo("Removing the previous CRL BLOB from the database.");
			crlHistoryManager.replaceBo(replacement, cleanupExample, con);
		}
		// Event 2609 reports the counts. The return value is the clamped nextUpdate, or null when
		// the CRL has none.
		getConnectionPool().recordEvent(con, 2609L, "Eine neue Sperrliste gespeichert. " + crls.size() + " neue zurueckgezogene Zertifikate gespeichert, " + subtract.size() + " Zertifikate von der Sperrliste entfernt.", trustedCaID);
		return nextUpdate;
	}

	/**
	 * Returns normally as soon as one candidate signer verifies the signature, validates at the
	 * CRL's thisUpdate and may sign CRLs. Candidates are the chain the validator finds for the
	 * issuer name and authority key identifier, then signerCert. A failing candidate is only
	 * logged unless it is the last, whose failure raises 4015 or 4003. Several key usage or
	 * Netscape cert type extensions abort at once. trustedCaId only serves the trust center type
	 * lookup.
	 */
	public void verifyCrlSignature(CertificateRevocationList crl, CertChainValidator2 verifier,
			X509CertImpl signerCert, String url, Long trustedCaId, Connection con) throws StatusException, SQLException {

		final TbsCertList crlContent = crl.getTbsCrl();
		final DistinguishedName crlRootCA = crlContent.getIssuer();
		final String crlRootCaName = crlRootCA.toDisplayString();
		final List<X509CertImpl> candidates = new ArrayList<X509CertImpl>();
		try {
			final AuthorityKeyIdentifier id = (AuthorityKeyIdentifier) crlContent
					.getExtension(Asn1ObjectId.of(Asn1ObjectId.AUTHORITY_KEY_IDENTIFIER));
			// Any failure of the chain lookup ends the check with a plain StatusException before
			// any signature is tried.
			candidates.addAll(Arrays.asList(verifier.getChain(crlRootCA, id)));
		} catch (Exception e) {
			throw new StatusException("reqInsertCRL: Cannot get cert from chain validator: " + e, e);
		}
		// Appended last, so a caller-supplied signer is the candidate whose failure is fatal.
		if (null != signerCert) candidates.add(signerCert);
		// Status 4003 here means there is no candidate at all: the validator found no chain and no
		// signerCert was given.
		if (candidates.isEmpty()) {
			final String message = "CRL from URL " + url + " is not issued by a trusted CA: " + crlRootCaName;
			throw new StatusException(4003, message);
		}
		for (final X509CertImpl candidate : candidates)
			Logger.logVerbose("Will check during the following loop whether the CRL was signed by certificate SN="
					+ candidate.getSerialNumber() + ", issued by "
					+ candidate.getIssuer().toDisplayString());
		// Do not check QcStatements of certificate if certificate is from an E2E trustcenter
		//because for this trustcenters no qc statements are included.
		final boolean isE2eTrustCenter;
		// A null URL is treated like an E2E trust center, so QC statements are then never checked.
		// Otherwise the TrustedCA with trustedCaId must exist exactly once, and its type decides.
		if(null == url) isE2eTrustCenter = true;
		else {
			final TrustCenterDetail helper = new TrustCenterDetail(this.context, this.session);
			final TrustedCA example = new TrustedCA();
			example.setId(trustedCaId);
			final List<TrustedCA> result = helper.findByExample(example, con);
			if (result.isEmpty()) throw new StatusException("reqInsertCRL: No TrustedCA found with ID " + trustedCaId);
			if (1 != result.size()) throw new StatusException("reqInsertCRL: Found " + result.size() + " TrustedCAs with ID " + trustedCaId);

			final TrustedCA trustcenter = result.get(0);
			final Long trustcenterType = trustcenter.getTypeId();

			// A TrustedCA without a type counts as not E2E.
			isE2eTrustCenter = (null == trustcenterType ? false : CaCertStore.isExtendedType(trustcenterType.intValue()));
		}
		for (int i = 0; i < candidates.size(); i++) {
			// True only for the final candidate. With three candidates, the first two may fail
			// with an info log; the third must pass or the method throws.
			final boolean mustSucceed = i == candidates.size() - 1;
			final X509CertImpl candidate = candidates.get(i);
			Logger.logVerbose("Will check now whether the CRL was signed by certificate SN="
					+ candidate.getSerialNumber() + ", issued by "
					+ candidate.getIssuer().toDisplayString());
			final Date now = new Date();
			// check the certificate usage only if the certificate is not from an E2E trust center
			final boolean checkCertificateUsage = !isE2eTrustCenter && (candidate.hasQcStatements());
			final String prefix = (checkCertificateUsage ? "" : MessageCatalog.getMessage(10270006)+" ");
			Logger.logVerbose(MessageCatalog.getMessage(13000086) + prefix + MessageCatalog.getMessage(13000087)
					+ prefix + MessageCatalog.getMessage(13000088));

			// signature verification with usage control
			boolean ok = false;
			String verificationError = null;
			try {
				// The log message list is discarded. An exception counts as a failed verification,
				// and its message is added to the error text.
				ok = crl.verify(candidate, now, checkCertificateUsage, new ArrayList<LogMessage>());
			} catch (Exception e) {
				Logger.logException(e);
				verificationError = "Cannot verify CRL: " + e.getMessage();
			}
			if (!ok) {
				String message = "Signature of CRL not valid. The CRL from URL " + url + " claims to be issued by " + crlRootCaName;
				if (null != verificationError) message += ": " + verificationError;
				if (mustSucceed) {
					Logger.logError("Failed CRL-signers certificate: " + candidate);
					throw new StatusException(4015, message);
				} else Logger.logInfo(message);
			} else {
				final List<String> msgErrors = new ArrayList<String>();
				final List<String> msgWarnings = new ArrayList<String>();

				final Date thisUpdate = crlContent.getThisUpdate();
				Logger.logVerbose("CRL last update and signature check date is " + thisUpdate);

				// The candidate's own chain is validated at the CRL's thisUpdate, not at the
				// current time used for the signature check above. Only a result of 1 is accepted.
				final int error = verifier.validateWithMessages(candidate, thisUpdate, msgErrors, msgWarnings, null,
						null, true, true, false, false);
				if (1 != error) {
					String message = "CRL from URL " + url + " was not signed by the tried certificate or not issued by a trusted CA: " + crlRootCaName;

					if (mustSucceed) {
						// For the last candidate the validator's warnings and errors are logged
						// before the 4003 failure; for earlier candidates they are dropped.
						for (String msg : msgWarnings) {
							Logger.logError("CRL: " + msg);
						}
						for (String msg : msgErrors) {
							Logger.logError("CRL: " + msg);
						}
						throw new StatusException(4003, message);
					} else Logger.logInfo(message);
				} else {
					// If there is a key usage extension, it must allow CRL signing
					final CertificateExtension[] keyUsageArray = candidate.getExtensions(Asn1ObjectId.of(Asn1ObjectId.KEY_USAGE));
					boolean acceptable = false;
					// A key usage extension, if present, must occur exactly once and must have the
					// CRL sign bit. Several of them abort at once with 4015, whatever candidates
					// remain.
					if (null != keyUsageArray) {
						if (1 != keyUsageArray.length) {
							String message = "CRL from URL " + url + " was signed by a certificate that contains several key usage extensions. " + crlRootCaName;
							Logger.logError(message + candidate);
							throw new StatusException(4015, message);
						}
						final KeyUsageExtension ext = (KeyUsageExtension) keyUsageArray[0];
						acceptable = ext.getCrlSign();
					} else {
						// CA certificates may use the Netscape Cert Type Extension instead
						final CertificateExtension[] netscapeArray = candidate.getExtensions(Asn1ObjectId.of(Asn1ObjectId.NETSCAPE_CERT_TYPE));
						if (netscapeArray != null) {
							if (1 != netscapeArray.length) {
								String message = "CRL from URL " + url + " was signed by a certificate that contains several Netscape cert type extensions." + crlRootCaName;
								Logger.logError(message + candidate);
								throw new StatusException(4015, message);
							}
							final NetscapeCertTypeExtension netscape = (NetscapeCertTypeExtension) netscapeArray[0];
							if (netscape.isCa()) acceptable = true;
						}
						// this CA certificate lacks the key usage extension although it signs CRLs
						if (!acceptable && candidate.isSchleswigHolsteinChamberCa()) {
							// Last fallback, for the one CA that the candidate's own check
							// recognises; it is accepted with a warning.
							Logger.logWarning("CRL signing certificate of Aerztekammer Schleswig-Holstein accepted for CRL signature even though it lacks the key usage extension.");
							acceptable = true;
						}
					}
					// The first acceptable candidate ends the method, and later candidates are
					// never tried.
					if (acceptable) return;
					String message = "CRL from URL " + url
							+ " was signed by a certificate that is not allowed to sign CRLs: " + crlRootCaName;
					if (mustSucceed) {
						Logger.logError(message + candidate);
						throw new StatusException(4015, message);
					} else Logger.logInfo(message);
				}
			}
		}
	}

	/**
	 * Signals a failed import, as opposed to a failed download. downloadCrls stops at this type
	 * but only records a warning for a plain StatusException.
	 */
	private class CrlDownloadException extends StatusException {
		public CrlDownloadException(final String msg) {
			super(msg);
		}

		public CrlDownloadException(final int status, final String msg) {
			super(status, msg);
		}
	}

	/**
	 * Download and import all CRLs from the URLs stored for the given trustcenter.
	 * 
	 * @param req
	 *            request containing the trustcenter ID
	 * @return the response with status code, status message and the earliest next update date
	 */
	public SecPkiCrlResponse downloadCrls(final SecPkiCrlRequest req, final Long validatorCaId,
			final Connection con) throws SQLException, MalformedURLException {

		// Status 0 means at least one URL was imported or was already stored; otherwise the
		// response carries the status of the last failing URL. crlDate is the earliest nextUpdate
		// seen across all URLs.
		final SecPkiCrlResponse res = new SecPkiCrlResponse();
		if (null == req.getTrustedCaId()) {
			res.setStatusCode(105); // missing required parameter
			res.setStatusMsg("missing TrustedCAId in request");
			Logger.logInfo("missing TrustedCAId in request");
			return res;
		}

		// The TrustedCA name only serves messages. When no row is found, tcName stays null and the
		// messages read "null".
		final Long trustedCaId = req.getTrustedCaId().longValue();
		final TrustedCA nameHandle = new TrustedCA();
		nameHandle.setId(trustedCaId);
		nameHandle.setLimit(1L);
		final TrustCenterDetail nameHelper = new TrustCenterDetail(context, session);
		String tcName = null;
		final List<TrustedCA> tcList = nameHelper.findByExample(nameHandle, con);
		if (!tcList.isEmpty()) {
			final TrustedCA trustedCA = tcList.get(0);
			tcName = trustedCA.getName();
		}
		Logger.logVerbose("CRL: Will download CRLs for trustcenter " + tcName);

		final TrustedCAURL crlURL = new TrustedCAURL();
		crlURL.setTrustedCaId(trustedCaId);

		final TrustedCAURLDao crlDao = new TrustedCAURLDao(this.context, this.session);
		// Every URL row of this trusted CA is tried, in query order.
		final List<TrustedCAURL> urls = crlDao.findByExample(crlURL, con);

		if (urls.isEmpty()) {
			final String msg = "No CRL-URLs found for " + tcName + ": download of CRL not possible.";
			res.setStatusCode(4005);
			res.setStatusMsg(msg);
			Logger.logWarning("CRL: " + msg);
			return res;
		}

		final StringBuilder warnings = new StringBuilder();
		int warningCode = 0;
		boolean success = false;
		// keep the earliest next update of all downloaded CRLs
		Date crlDate = null;
		// Example: nextUpdates of the 10th, null (already stored) and the 5th give the 5th. A null
		// result is kept only while no date has been seen and is replaced by the first date that
		// follows.
		for (TrustedCAURL url : urls) {
			// A malformed stored URL throws MalformedURLException out of the method, which ends
			// the loop.
			final CrlUrl crlUrl = new CrlUrl(url.getUrl());

			try {
				final Date tempCrlDate = downloadCrl(validatorCaId, crlUrl, tcName, url.getId(), con);
				if (crlDate == null) {
					crlDate = tempCrlDate;
				} else if (tempCrlDate != null && tempCrlDate.before(crlDate)) {
					crlDate = tempCrlDate;
				}
				success = true;
			} catch (final CrlDownloadException e) {
				Logger.logException(e);
				res.setStatusCode(e.getStatus());
				res.setStatusMsg(e.getMessage());
				// return immediately. No more CRLs need to be downloaded.
				return res;
			} catch (final StatusException e) {
				Logger.logException(e);
				warnings.append(e.getMessage() + "\n");
				warningCode = e.getStatus();
			}
		}
		res.setCrlDate(crlDate);
		// Warnings are joined with newlines. With any success the status is still 0, and the text
		// says "Partly OK".
		if (warnings.length() > 0) warnings.append("\nFor more details please see SecPKI's log file.");
		if (success) {
			if (warnings.length() < 1) res.setStatusMsg("OK");
			else res.setStatusMsg("Partly OK. Some CRL-URLs could not be downloaded." + warnings);
			res.setStatusCode(0);
		} else {
			res.setStatusMsg("All URLs failed." + warnings);
			res.setStatusCode(warningCode);
		}
		return res;
	}

	/**
	 * download and import a CRL from an LDAP or HTTP URL.
	 * 
	 * @return null, if the CRL already exists. Otherwise the next CRL date is
	 *         returned.
	 * @throws StatusException
	 */
	public Date downloadCrl(final Long trustedCaID, final CrlUrl crlUrl, final String tcName, final Long crlUrlId, final Connection con) throws StatusException {

		// The scheme comparison ignores case; every scheme other than ldap goes to the HTTP path.
		if (crlUrl.getScheme().equalsIgnoreCase("ldap")) {
			Logger.logVerbose("CRL: Download from URL " + crlUrl);
			Logger.logVerbose("CRL: Opening LDAP connection to " + crlUrl.getHost() + " at port "
					+ crlUrl.getPort());
			LdapClient client;
			try {
				// Connection failures become status 4010; search and import errors propagate after
				// the finally block closes the client.
				client = new LdapClient(crlUrl, true, this.context);
			} catch (final Exception e) {
				throw new StatusException(4010, "Connection to server " + crlUrl.getHost()
						+ ":" + crlUrl.getPort() + " of trustcenter " + tcName + " refused", e);
			}
			try {
				final String attr = "certificateRevocationList;binary";
				String baseDN = crlUrl.getPath(); // complete path without trailing attr and query
				if (baseDN.startsWith("/")) baseDN = baseDN.substring(1);
				Logger.logVerbose("CRL: Download CRL from DN \"" + baseDN + "\", attribute \"" + attr + "\"");
				final List<SearchResultEntry> results = client.search(baseDN, new String[] { attr }, 0, 3, 600);
				return importLdapCrl(trustedCaID, results, baseDN, attr, tcName, crlUrlId, con);
			} finally {
				client.close();
			}
		}

		Logger.logVerbose("CRL: Opening HTTP connection to " + crlUrl.getHost() + " at port "
				+ crlUrl.getPort());
		final String query = crlUrl.getQuery();
		Logger.logVerbose("CRL: Download CRL from path " + crlUrl.getPath()
				+ (query != null ? "?" + query : ""));

		// The full URL, including any query, is passed to the HTTP download.
		return importHttpCrl(trustedCaID, crlUrl.getFullUrl(), tcName, crlUrlId, con);
	}

	/**
	 * import a CRL provided by the results of an ldap search
	 * 
	 * @param results
	 * @param searchBaseDn
	 *            used for error messages
	 * @param tcName
	 *            used for error messages
	 * @return CRL date of the just inserted CRL or null if the CRL already exists in the database
	 * @throws StatusException
	 */
	private final Date importLdapCrl(final Long trustedCaID, final List<SearchResultEntry> results,
			final String searchBaseDn, final String attr, final String tcName, final Long crlUrlId,
			final Connection con) throws StatusException, CrlDownloadException {

		// Exactly one search entry with exactly one attribute value is accepted. Each other case
		// throws a plain StatusException, which downloadCrls treats as a warning.
		if (null == results) {
			Logger.logError("CRL: No crl found at " + searchBaseDn + " for trustcenter " + tcName);
			throw new StatusException(4012, "No crl found at " + searchBaseDn + " for trustcenter " + tcName);
		}
		if (1 != results.size()) {
			final String message = "CRL: Found " + results.size() + " LDAP entries with CRLs within base DN \""
					+ searchBaseDn + "\" for trustcenter " + tcName;
			Logger.logError(message);
			throw new StatusException(4012, message);
		}
		final SearchResultEntry result = results.get(0);
		final List<byte[]> attributes = result.getValues(attr);

		if (null == attributes) throw new StatusException("No CRLs found at in DN \"" + result.getDn()
				+ "\"for trustcenter " + tcName);
		if (1 != attributes.size()) throw new StatusException("Found " + attributes.size()
				+ " CRLS in DN \"" + result.getDn() + "\"for trustcenter " + tcName);

		try {
			// Passed without a signer and with signature checking on, so the CRL must verify
			// through the validator's chain.
			return importCrl(attributes.get(0), null, false, crlUrlId, trustedCaID, con);
		} catch (final StatusException e) {
			// if the CRL already exists, return successfully
			if (4004 == e.getStatus()) {
				// Status 4004 from importCrl means the CRL is already stored. null is returned,
				// and downloadCrls counts that as success.
				Logger.logException(e);
				return null;
			}
			Logger.logWarning("CRL: " + e.getMessage());
			// Other failures are rethrown as CrlDownloadException, keeping the status, which makes
			// downloadCrls stop.
			throw new CrlDownloadException(e.getStatus(), "Insertion of CRL from LDAP server failed: " + e.getMessage());
		} catch (final Exception e) {
			Logger.logException(e);
			throw new CrlDownloadException("Insertion of CRL from LDAP server failed: " + e.getMessage());
		}
	}

	private final Date importHttpCrl(final Long trustedCaID, final String url, final String tcName, final Long crlUrlId, final Connection con) throws StatusException, CrlDownloadException {

		// A missing URL or null content raises a plain StatusException (4006 or 4012), which
		// downloadCrls records as a warning.
		if (null == url) {
			Logger.logWarning("CRL: No URL found: download crl from trustcenter " + tcName + " not possible.");
			throw new StatusException(4006, "No URL found: download crl from trustcenter " + tcName + " not possible.");
		}
		final byte[] encodedCrl;
		try {
			encodedCrl = HttpRequest.httpGet(url, getDbConfig().isUseJdkUrlConnection(), this.context.getProxyConfig(),
					this.context.getConnectTimeout(), this.context.getReadTimeout(), false).getContent();
		} catch (Exception e) {
			final String message = "CRL: No CRL found at: " + url + " for trustcenter " + tcName + ": " + e.getMessage();
			Logger.logWarning(message);
			throw new StatusException(4012, message, e);
		}
		if (null == encodedCrl) {
			final String message = "CRL: No crl found at: " + url + " for trustcenter " + tcName;
			Logger.logWarning(message);
			throw new StatusException(4012, message);
		}
		try {
			return importCrl(encodedCrl, null, false, crlUrlId, trustedCaID, con);
		} catch (final StatusException e) {
			// if the CRL already exists, return successfully
			if (4004 == e.getStatus()) {
				return null;
			}
			// A rejected CRL is saved as CRL_from_, then the trust center name with spaces turned
			// into underscores, then the yyyy-MM-dd day and .crl. A second failure on the same day
			// uses the same file name. A failed save only changes the log text.
			final SimpleDateFormat fdate = new SimpleDateFormat("yyyy-MM-dd");
			String filename = "CRL_from_" + StringUtils.replace(tcName, " ", "_") + "_" + fdate.format(new Date()) + ".crl";
			String fileMessage;
			try {
				File outputFile = new File(this.context.getDebugDir(), filename);
				SecureFileUtil.writeFileTo(outputFile, encodedCrl);
				fileMessage = " Saved untrusted CRL '" + filename + "' to debug dir.";
			} catch (Exception e2) {
				fileMessage = " Could not save untrusted CRL '" + filename + "' to debug dir: " + e2.getMessage();
			}
			Logger.logWarning("CRL: " + e.getMessage() + fileMessage);
			Logger.logException(e);
			throw new CrlDownloadException(e.getStatus(), "Insertion of CRL from " + url + " failed: " + e.getMessage());
		} catch (final Exception e) {
			Logger.logException(e);
			throw new CrlDownloadException("Insertion of CRL from " + url + " has failed: " + e.getMessage());
		}
	}

	/**
	 * get the CRL information from the database, no online check
	 * 
	 * @param certCheckRequest
	 *            the CertifcateCheckRequest containing the the necessary data for doing the CRL
	 *            check.
	 * @param chain
	 *            the certificate chain of the certificate which has to be checked
	 * @param certID
	 *            the index of the certificates in the chain to be checked
	 * @param trustedCAID
	 * @return true if certificate is revoked
	 * @throws StatusException
	 * @throws RevocationCheckException
	 * @throws QbePatternConditionException
	 */
	public boolean checkRevocation(final CertificateCheckRequest certCheckRequest,
			final List<AbstractCertificate> chain, final int certID, final Long trustedCAID,
			final Connection con)
			throws StatusException, RevocationCheckException, QbePatternConditionException {

		// Returns true only when the serial number is stored in RevokedCert for one of the issuer
		// candidates. With allowSignerCheck, the stored CRL is first selected and checked for
		// freshness, and its data goes into a CrlInfo attached to the request. Without it, only
		// the serial lookup runs.
		final boolean allowSignerCheck = certCheckRequest.isAllowSignerCheck();
		boolean crlRevoked = false;
		// the issuer certificate at certID + 1 is required
		if (null != chain && chain.size() > certID + 1) try {
			// Runs only when the chain holds an issuer at certID + 1; the else branch at the end
			// handles a null or shorter chain with 4016.
			final TrustedCACertsDao trustedCAManager = new TrustedCACertsDao(this.context, this.session);
			// the key is built from the 4 left-most bytes of the SHA-1 hash over the encoded
			// subject of the issuing certificate at certID+1 in chain
			final byte[] publicKeyEncoded = ((X509CertImpl) chain.get(certID + 1)).getSubject().getEncoded();
			final Sha1Digest sha1 = new Sha1Digest();
			sha1.update(publicKeyEncoded);
			final byte[] sha1Bytes = sha1.digest();
			// Packs the first four digest bytes big-endian. Bytes 9A 12 34 56 give 0x9A123456, a
			// negative int. Byte 0 needs no mask because the shift by 24 drops its sign-extended
			// bits.
			final int serialKey = sha1Bytes[0] << 24 | (sha1Bytes[1] & 0xFF) << 16
					| (sha1Bytes[2] & 0xFF) << 8 | sha1Bytes[3] & 0xFF;
			// find the trusted CA where serialKey matches
			final TrustedCACerts trustedCAExample = new TrustedCACerts();
			trustedCAExample.setSerialKey(serialKey);
			// The key is short, so several certificates can match; all of them become issuer
			// candidates for the serial lookup below.
			final List<TrustedCACerts> trustedCAList = trustedCAManager.findByExample(
					trustedCAExample, con);
			if (trustedCAList.isEmpty()) {
				final String message = "Es konnte keine Ueberpruefung der Sperrlisten vorgenommen werden. Der Aussteller des Zertifikates ist unbekannt.";
				Logger.logWarning(message);
				getConnectionPool().recordEvent(con, 2610L, message, trustedCAID);
				throw new StatusException(4003, message);
			}
			// The CrlInfo is attached before any check, so the request carries it even when a
			// later step throws.
			final CrlInfo crlInfo = new CrlInfo();
			certCheckRequest.addAttribute(crlInfo);
			final AbstractCertificate certToBeChecked = chain.get(certID);
			if (allowSignerCheck) {
				final TrustedCAURLDao crlUrlManager = new TrustedCAURLDao(this.context, this.session);
				// rootCaUrlCriterion will hold all found URLs in the form of
				// (urlx OR urly)
				CRLHistory rootCaUrlCriterion = null;
				// In the case of missing CRL distribution points, we need this list for a good
				// exception message
				final ArrayList<String> crlUrlList = new ArrayList<String>();
				final CertificateExtension[] crlDpsArray = certToBeChecked
						.getExtensions(Asn1ObjectId.of(Asn1ObjectId.CRL_DISTRIBUTION_POINTS));
				if (crlDpsArray != null) {
					for (final CertificateExtension element : crlDpsArray) {
						final CRLDistributionPoints crlDps = (CRLDistributionPoints) element;
						final String[] certURLs = crlDps.getDistributionPointUris();
						for (int i = 0; i < certURLs.length; i++) {
							String url = certURLs[i];
							Logger.logVerbose((i + 1) + ". CRL distribution URI of the certificate to be checked: " + url);
							crlUrlList.add(url);
							final TrustedCAURL crlUrlExample = new TrustedCAURL();
							// LDAP URIs are normalised: spaces are trimmed and ", " becomes ",".
							// The URI is then decoded without its trailer, and a differing form
							// with the trailer is added as an alternative match. An unparsable
							// LDAP URI is skipped with a warning.
							if (url.startsWith("ldap")) {
								url = StringUtils.trimSpaces(url);
								// some CAs use ", " as a seperator in distribution points
								url = StringUtils.replace(url, ", ", ",");
								CrlUrl ldapURL;
								try {
									ldapURL = new CrlUrl(url);
								} catch (final MalformedURLException e1) {
									Logger.logWarning("Certificate to be checked contains an invalid CRL download URL '"
											+ certURLs[i] + "': " + e1.getMessage());
									continue;
								}
								final String urlWithoutTrailer = ldapURL.getDecodedUrl(false, false);
								Logger.logVerbose("LDAP CRL URL decoded without trailer: "
										+ urlWithoutTrailer);
								String urlWithTrailer=ldapURL.getDecodedUrl(true, false);
								if(!urlWithTrailer.equals(urlWithoutTrailer)) {
									final TrustedCAURL alternative = new TrustedCAURL();
									alternative.setUrl(urlWithTrailer);
									crlUrlExample.addAlternative(alternative);
								}
								url=urlWithoutTrailer;
							}
							crlUrlExample.setUrl(url);
							if (url.startsWith("http")) {
								final TrustedCAURL alternative = new TrustedCAURL();
								alternative.setUrl("https" + url.substring(4));
								crlUrlExample.addAlternative(alternative);
							}
							if (url.endsWith(".crl")) {
								final String derUrl = url.substring(0, url.length() - 4) + ".der.crl";
								final TrustedCAURL additional = new TrustedCAURL();
								additional.setUrl(derUrl);
								crlUrlExample.addAlternative(additional);
								if (derUrl.startsWith("http")) {
									final TrustedCAURL httpsAdditional = new TrustedCAURL();
									httpsAdditional.setUrl("https" + derUrl.substring(4));
									crlUrlExample.addAlternative(httpsAdditional);
								}
							}
							final List<TrustedCAURL> urlMatches = crlUrlManager.findByExample(
									crlUrlExample, con);
							// URIs with no stored URL row are skipped; two or more rows for one
							// URI abort with 4016.
							if (urlMatches.isEmpty()) continue;
							if (1 != urlMatches.size()) {
								final String message = "Found " + urlMatches.size()
										+ " entries in table TrustedCAURL for URL " + url;
								Logger.logError(message);
								getConnectionPool().recordEvent(con, 2610L, message, trustedCAID);
								throw new StatusException(4016, message);
							}
							// Each matched URL ID is OR-ed into one CRLHistory criterion on
							// crlNumber, the field where importCrl stores the URL ID.
							final TrustedCAURL crlUrl = urlMatches.get(0);
							// add the ID of the found URL to the query
							if (null == rootCaUrlCriterion) {
								rootCaUrlCriterion = new CRLHistory();
								rootCaUrlCriterion.setCrlNumber(crlUrl.getId()); 
							} else {
								CRLHistory untestedAlternative = new CRLHistory();
								untestedAlternative.setCrlNumber(crlUrl.getId());
								rootCaUrlCriterion.addAlternative(untestedAlternative);
							}
						}
					}
					// Distribution points were present, but none matches a stored URL. The
					// exception carries the collected URIs.
					if (null == rootCaUrlCriterion) {
						// No crl has been downloaded yet
						final String message = "The certificate cannot be checked for revocation using revocation lists since no CRL has been downloaded yet from any of the CRL distribution points specified in the checked certificate.";
						Logger.logWarning(message);
						getConnectionPool().recordEvent(con, 2610L, message, trustedCAID);
						throw new RevocationCheckException(4016, message, crlUrlList);
					}
				}
				// All candidates must belong to the same trusted CA. Its ID selects the latest
				// history row when the certificate has no distribution point extension.
				final Long rootCAID = trustedCAList.get(0).getTrustedCaId();
				for (int i = 1; i < trustedCAList.size(); ++i)
					if (!(trustedCAList.get(i).getTrustedCaId().equals(rootCAID))) {
						final String message = "The certificate cannot be checked for revocation using revocation lists since possible issuer certificates of different trustcenters have been found in the database.";
						Logger.logWarning(message);
						getConnectionPool().recordEvent(con, 2610L, message, trustedCAID);
						throw new StatusException(4016, message);
					}
				final CRLHistoryDao crlManager = new CRLHistoryDao(this.context, this.session);
				CRLHistory crlHandle = null;
				// rootCaUrlCriterion == null, if the certificate lacks Crl Distribution Points
				if (rootCaUrlCriterion != null) {
					// With matched distribution points, the newest row by thisUpdate over those
					// URLs is used; without the extension, findLatestHistory picks one for the
					// trusted CA.
					rootCaUrlCriterion.setOrderBy("thisUpdate DESC");
					rootCaUrlCriterion.setLimit(1L);
					final List<CRLHistory> resultList = crlManager.findByExample(rootCaUrlCriterion, con);
					if (!resultList.isEmpty()) crlHandle = resultList.get(0);
				} else crlHandle = crlManager.findLatestHistory(rootCAID.intValue(), con);
				if (null == crlHandle) {
					final String message = "The certificate cannot be checked for revocation using revocation lists since no CRL has been downloaded yet for this trustcenter or from any of the CRL distribution points specified in the checked certificate.";
					Logger.logWarning(message);
					getConnectionPool().recordEvent(con, 2610L, message, trustedCAID);
					throw new RevocationCheckException(4016, message, crlUrlList);
				}

				// Example: a nextUpdate of 12:00 with a 30-minute grace period is accepted until
				// 12:30; a grace of 0 or less adds nothing. A CRL without nextUpdate is never
				// treated as stale.
				if (crlHandle.getNextUpdate() != null) {
					// accept grace period when checking the nextUpdate timestamp
					int mins = getDbConfig().getGracePeriodMinutes();
					Date next = crlHandle.getNextUpdate();
					GregorianCalendar test = new GregorianCalendar();
					test.setTime(next);
					if (mins > 0) {
						test.add(Calendar.MINUTE, mins);
					}
					final DateFormat formatter = DateFormat.getDateTimeInstance();
					if (test.getTime().before(new Date())) {
						final String message = "The certificate cannot be checked for revocation using revocation lists since the available CRL in the database has thisUpdate="
								+ formatter.format(crlHandle.getThisUpdate()) + " whereas a new CRL has been announced for nextUpdate="
								+ formatter.format(next) + ". A new CRL has to be downloaded.";
						Logger.logWarning(message);
						getConnectionPool().recordEvent(con, 2610L, message, trustedCAID);
						throw new RevocationCheckException(4017, message, crlUrlList);
					} else {
						Logger.logVerbose("CRL with thisUpdate=" + formatter.format(crlHandle.getThisUpdate())
								+ " is up to date, because nextUpdate=" + formatter.format(crlHandle.getNextUpdate()) + " + grace " + mins + " minutes");
					}
				}
				// add the data of the used CRL to the output
				crlInfo.setNotBefore(crlHandle.getThisUpdate());
				crlInfo.setNotAfter(crlHandle.getNextUpdate());
				Logger.logVerbose("CRL check shall " + (certCheckRequest.isReturnCompleteCrl() ? "" : "not") + " return the complete used CRL");
				// The stored BLOB may be null when BLOB storage is off or a later import cleared
				// it; null is then returned with a warning.
				if (certCheckRequest.isReturnCompleteCrl()) {
					if (null == crlHandle.getCrl()) Logger.logWarning("CRL check shall return the complete used CRL but it is null in the database.");
					crlInfo.setEncoded(crlHandle.getCrl());
				}
				// crlInfo's thisUpdate receives the history row's import date; the CRL's own
				// thisUpdate went into notBefore.
				crlInfo.setThisUpdate(crlHandle.getImportDate());
			}
			if (trustedCAList.size() < 1) {
				final String message = "CRL check not possible since no issuer certificate for the certificate to check could be found.";
				Logger.logError(message);
				getConnectionPool().recordEvent(con, 2610L, message, trustedCAID);
				throw new StatusException(4016, message);
			}
			// look for the serial number revoked by any of the possible issuer certificates
			final RevokedCert revokedCertExample = new RevokedCert();
			// Matches the serial string together with any of the candidate trusted CA certificate
			// IDs, the same IDs importCrl stored as trustedCaId.
			revokedCertExample.setSerialNumber(certToBeChecked.getSerialNumber().toString());
			boolean firstCondition = true;
			{
				final RevokedCert next = new RevokedCert();
				revokedCertExample.setNextCondition(next);
				// The first candidate fills the condition itself, and each further one is OR-ed to
				// it: serial AND (ca1 OR ca2 ...).
				for (TrustedCACerts trustedCA : trustedCAList) {
					if (firstCondition) {
						firstCondition = false;
						next.setTrustedCaId(trustedCA.getId());
					} else {
						final RevokedCert orCondition = new RevokedCert();
						orCondition.setTrustedCaId(trustedCA.getId());
						next.addOrCondition(orCondition);
					}
				}
			}
			final List<RevokedCert> revokedCertList = findByExample(revokedCertExample, con);
			if (!revokedCertList.isEmpty()) {
				final RevokedCert foundRevokedCert = revokedCertList.get(0);
				Logger.logInfo("Checked certificate is revoked on "
						+ foundRevokedCert.getRevocationDate() + ". SN="
						+ certToBeChecked.getSerialNumber().toString() + ", CACertId="
						+ foundRevokedCert.getTrustedCaId() + ".");
				crlRevoked = true;
				// The fields are filled as written: the revocation date goes into nextUpdate and
				// the reason code into crlNumber of the CrlInfo.
				crlInfo.setNextUpdate(foundRevokedCert.getRevocationDate());
				crlInfo.setCrlNumber(foundRevokedCert.getReasonCode());
			}
		} catch (final SQLException e) {
			// Only SQLException is converted here, into 4016 with event 2610; other exceptions
			// leave the method as they are.
			final String message = "Es konnte keine Ueberpruefung der Sperrlisten vorgenommen werden. Es trat folgender Fehler auf: " + e;
			Logger.logError(message);
			getConnectionPool().recordEvent(con, 2610L, message, trustedCAID);
			throw new StatusException(4016, message);
		}
		else {
			// Reached when the chain is null or has no element at certID + 1.
			final String message = "CRL check not possible since no issuer certificate was given.";
			Logger.logWarning(message);
			getConnectionPool().recordEvent(con, 2610L, message, trustedCAID);
			throw new StatusException(4016, message);
		}
		return crlRevoked;
	}

	/**
	 * Check whether any certificate from a list of revoked certificates is in the data base. If so,
	 * mark it as revoked.
	 * 
	 * @param con
	 *            an open connection to the database
	 */
	private final void markRevokedCertificates(Long trustedCaId, final List<RevokedCert> crls, int offset, int sizeToCheck, final Connection con) {
		// Put the relevant RevokedCerts where we can easily find them
		final HashMap<String, RevokedCert> mapBySerialNumbers = new HashMap<String, RevokedCert>();

		// Processes crls from offset up to offset + sizeToCheck, clamped to the list size; with
		// 65000 entries and offset 60000 the slice ends at 65000. If a serial number repeats
		// within a slice, the map keeps only its last entry.
		final int onePastEnd = (offset + sizeToCheck < crls.size() ? offset + sizeToCheck : crls.size());
		for (int i = offset; i < onePastEnd; ++i) {
			RevokedCert persistedCrl = crls.get(i);
			mapBySerialNumbers.put(persistedCrl.getSerialNumber(), persistedCrl);
		}

		// Mark the not yet revoked CA certificates of the trustcenter that the CRL revokes
		try {
			// Everything up to the end sits in one try. Any failure, including one in the user
			// checks, is logged and ends the marking for this slice without failing the import.
			Logger.logVerbose("CRL: Start checking non revoked CA certificates for trustcenter with id " + trustedCaId);
			final TrustedCACertsDao trustedCaManager = new TrustedCACertsDao(this.context, this.session);
			final TrustedCACerts nonrevokedCAExample = new TrustedCACerts();
			nonrevokedCAExample.setTrustedCaId(trustedCaId);
			nonrevokedCAExample.setRestrictedFields(new String[] { "revocationDate" });
			final List<TrustedCACerts> nonrevokedCAList = trustedCaManager.findByExample(
					nonrevokedCAExample, con);

			if (!nonrevokedCAList.isEmpty()) {
				Logger.logVerbose("CRL: Will check " + nonrevokedCAList.size() + " CA certificates");
				for (int i = 0; i < nonrevokedCAList.size(); ++i) {
					TrustedCACerts trustedCA = nonrevokedCAList.get(i);
					// A serial hit alone is not enough. The entry's trustedCaId must name a
					// certificate in this same list whose subject equals this CA certificate's
					// issuer.
					RevokedCert handle = mapBySerialNumbers.get(trustedCA.getSerialNumber());
					if (null != handle) {
						Logger.logVerbose("A certificate with the CA certificate's serial number "
								+ trustedCA.getSerialNumber() + " was revoked. Now comparing the issuer's name.");
						// compare the distinct name
						for (int j = 0; j < nonrevokedCAList.size(); ++j) {
							TrustedCACerts temp = nonrevokedCAList.get(j);
							if (temp.getId().intValue() == handle.getTrustedCaId().intValue()) {
								// Unlike the parse just below, a failure parsing the issuer throws
								// to the outer catch, which ends all marking for this slice.
								X509CertImpl cert = new X509CertImpl(temp.getCertificate());
								X509CertImpl foundCert = null;
								try {
									foundCert = new X509CertImpl(trustedCA.getCertificate());
								} catch (final Exception e) {
									Logger.logException(e, "CA certificate with ID "
											+ trustedCA.getId() + " is not parsable. Cannot check it for revocation");
								}
								if (null != foundCert) {
									Logger.logVerbose("Comparing CA issuer "
											+ cert.getSubject().toDisplayString() + " to "
											+ foundCert.getIssuer().toDisplayString());
									if (foundCert.getIssuer().equals(cert.getSubject())) {
										final Date revocationDate = handle.getRevocationDate();
										final Long revocationReason = handle.getReasonCode();
										final String message = "Checked CA certificate of trustedCA " + trustedCaId
												+ " has been revoked at " + revocationDate
												+ " with reason code " + revocationReason + ". SN="
												+ foundCert.getSerialNumber().toString() + ", issuer=" + foundCert.getIssuer().toDisplayString();
										Logger.logInfo(message);
										trustedCA.setRevocationDate(revocationDate);
										trustedCA.setRevocationReason(revocationReason);
										// The revocation date and reason are written back to the
										// CA certificate row through insertBo, and a security
										// event is logged; break stops after the first issuer
										// match.
										trustedCaManager.insertBo(trustedCA, con);
										this.context.logSecurityEvent("CA certificate revoked", message + " due to a new CRL", true);
										break;
									}
								}
							}
						}
					}
				}
				// Commits the CA updates on the caller's connection before the user checks,
				// together with everything the import has written on it so far.
				this.context.commit(con);

				// Find pre-existing UserCertificates that match the serial numbers of revoked certificates
				// found in the CRL.
				Logger.logVerbose("CRL: Start checking user certificates for trustcenter with id " + trustedCaId);
				// The user checks sit inside the non-empty CA list branch, because the issuer
				// certificates are taken from that list.
				final UserCertificate nonRevokedCrt = new UserCertificate();
				nonRevokedCrt.setTrustedCAId(trustedCaId);
				final UserCertificateManager serviceCrt = new UserCertificateManager(this.context, this.session);
				final UserStatusService serviceUs = new UserStatusService(this.context, this.session);
				final List<UserCertificate> correspondingCerts = serviceCrt.findByExample(nonRevokedCrt, con);
				if (!correspondingCerts.isEmpty()) {
					Logger.logVerbose("CRL: Will check " + correspondingCerts.size() + " user certificates for revocation");
					for (int i = 0; i < correspondingCerts.size(); ++i) {
						UserCertificate certToBeDeleted = correspondingCerts.get(i);
						RevokedCert handle = mapBySerialNumbers.get(certToBeDeleted.getSerialNumber());
						if (null != handle) {
							Logger.logVerbose("A certificate with the user certificate's serial number "
									+ certToBeDeleted.getSerialNumber() + " was revoked. Now comparing the issuer's name.");
							// compare the distinct name
							for (int j = 0; j < nonrevokedCAList.size(); ++j) {
								TrustedCACerts temp = nonrevokedCAList.get(j);
								if (temp.getId().intValue() == handle.getTrustedCaId().intValue()) {
									X509CertImpl cert = new X509CertImpl(temp.getCertificate());
									AbstractCertificate foundCert = null;
									try {
										foundCert = new X509CertImpl(certToBeDeleted.getCertificate());
									} catch (final Exception ex1) {
										try {
											// A user certificate that does not parse as X.509 is
											// tried as an attribute certificate; if both fail, it
											// is skipped.
											foundCert = new AttributeCertificate(certToBeDeleted.getCertificate());
										} catch (final Exception ex2) {
											Logger.logException(ex1, "User certificate is neither an end entity nor an attribute certificate. Cannot check it for revocation");
											Logger.logException(ex2);
										}
									}
									if (null != foundCert) {
										Logger.logVerbose("Comparing issuer "
												+ cert.getSubject().toDisplayString() + " to "
												+ foundCert.getIssuer().toDisplayString());
										if (foundCert.getIssuer().equals(cert.getSubject())) {
											final String message = "Checked user certificate is revoked. SN="
													+ foundCert.getSerialNumber().toString() + ", issuer=" + foundCert.getIssuer().toDisplayString();
											Logger.logInfo(message);
											// lock all user IDs that own this certificate.
											UserCrtBelongsTo belongsToExample = new UserCrtBelongsTo();
											belongsToExample.setHashCertificate(certToBeDeleted.getId());
											List<UserCrtBelongsTo> results = serviceCrt.findByExample(belongsToExample, con);
											// With no owning user ID, a security event is logged
											// and the loop moves on to the next user certificate.
											if (results.isEmpty()) {
												String error = "Cannot lock the revoked user certificate SN=" + foundCert.getSerialNumber().toString() + ", issuer=" + foundCert.getIssuer().toDisplayString() + ", because no UserID for it is known in the data base.";
												Logger.logError(error);
												context.logSecurityEvent("UsedID must be locked, but cannot", error, false);
												continue;
											}
											for (UserCrtBelongsTo belongsto : results) {
												Long userId = belongsto.getUserIdId();
												// Each owning user is locked only when
												// shouldLockUser returns true for the certificate's
												// profile and the user's last status type is not
												// already 2; the new status type is 2.
												if (serviceUs.shouldLockUser(certToBeDeleted.getCertProfileId(), con)) {
													UserStatus us = serviceUs.getLastUserStatus(con, userId);
													if (2 != us.getUserStatusTypeId().intValue()) {
														serviceUs.changeUserStatus(con, us, 2L, "Sperrung des Zugangs, Grund: Zertifikat in CRL gelistet.", null, null);
														this.context.logSecurityEvent("UserID " + userId + " locked", message + " due to a new CRL", false);
													}
												}
												Logger.logVerbose("CRL: Revoke user certificate with serialnumber " + handle.getSerialNumber() + " due to CRL");
											}
											break;
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (final Exception e) {
			// even without this, everything that has been stored in the db is ok.
			Logger.logException(e, "Bereits bestehende Zertifikate konnten nicht mit einer CRL abgeglichen werden");
		}
	}
	
	private final void saveDebugCrl(final byte[] encodedCrl, final String url) {
		final File debugDirectory = (null == this.context.getDebugDir()) ? null : new File(this.context.getDebugDir());
		if(null==debugDirectory) return;
		final StringBuilder builder=new StringBuilder();
		// Keeping only letters and digits turns any URL into a usable file name fragment.
		for (int i = 0; i < url.length(); i++) {
			char ch = url.charAt(i);
			if(Character.isLetterOrDigit(ch)) builder.append(ch);
		}
		final String urlPart=builder.toString();
		final String filePrefix;
		try {
			final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
			filePrefix = "crl" + formatter.format(new Date()) + "-" + urlPart + "-";
			// createTempFile adds a unique part, so several failures within one second do not
			// overwrite each other.
			final File file = File.createTempFile(filePrefix, ".crl", debugDirectory);
			Logger.logVerbose("Writing a copy of the CRL to " + file.getAbsolutePath());
			final FileOutputStream output = new FileOutputStream(file);
			output.write(encodedCrl);
			output.close();
		} catch (final Exception e) {
			Logger.logWarning("Cannot store CRL in debug directory: " + e);
		}
	}
}
