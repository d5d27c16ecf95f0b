package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import welroren.dave.bo.CertOcspResp;
import welroren.dave.bo.CryptoAlg;

/**
 * Creates, stores, and reads cryptographic algorithm entries.
 * An entry specifies an algorithm OID and a bit length and is
 * stored in the database table CryptoAlg.
 */
public class CryptoAlgDao
        extends BusinessLogic<CryptoAlg> {

    /*
     * Constructor methods
     */
    /**
     * @param appContext
     * @param baseConnection
     */
    public CryptoAlgDao(AppContext appContext,
            SecAppServerThread baseConnection) {
        super(appContext, baseConnection);
    }

    @Override
    protected CryptoAlg newBo() {
        return new CryptoAlg();
    }


    /**
     * Search an entry in the database table CryptoAlg for the OID oid and
     * the bit length keyLength. If it is found, its ID is returned.
     * Otherwise, a new entry is created and its ID is returned.
     *
     * @param oid The OID of the cryptographic algorithm to look for.
     * @param keyLength The bit length of the key used with the algorithm,
     *        or null.
     * @param con The database connection to use.
     * @return The ID of the entry for oid and keyLength.
     * @throws DatabaseException2
     * @throws StatusException If several entries were found for the OID oid
     *         and keyLength.
     * @throws SQLException For any SQL error in the database access.
     */
    public Long findOrCreateAlgorithmId(String oid,
            Long keyLength, Connection con)
            throws StatusException, SQLException, DatabaseException2 {
        CryptoAlg searchAlg = new CryptoAlg();
        searchAlg.setOid(oid);
        searchAlg.setKeyLength(keyLength);
        // The lookup is by OID and key length together, so the same OID with different lengths
        // gets separate entries.
        List<CryptoAlg> resultset = findByExample(searchAlg, con);

        int lgth = resultset.size();
        Long algId;
        // More than one match is an error; none of the matches is picked.
        if (1 < lgth) {
            throw new StatusException("Found " + lgth
                    + " entries in the database table CryptoAlg"
                    + " for OID " + oid
                    + " and bit length " + keyLength + ".");
        }
        if (1 == lgth) {
            algId = resultset.get(0).getId();
            return algId;
        }
        CryptoAlg newEntry = new CryptoAlg();
        newEntry.setOid(oid);
        newEntry.setKeyLength(keyLength);
        // New entries start with no validity or evidence value dates.
        newEntry.setValidFrom((java.util.Date) null);
        newEntry.setValidUntil((java.util.Date) null);
        newEntry.setEvidenceValueUntil((java.util.Date) null);
        upsertBo(newEntry, con);
        algId = newEntry.getId();
        // upsertBo is expected to fill in the generated ID. A null ID throws NullPointerException.
        Objects.requireNonNull(algId,
                "The new entry in the database table CryptoAlg"
                + " for OID " + oid
                + " and bit length " + keyLength
                + " has the ID null.");
        return algId;
    }

    /**
     * Load all cryptographic algorithm entries from the database.
     *
     * @param con Used to connect to the database. The connection is not
     *   closed.
     * @return All algorithms of the database table CryptoAlg by their ID.
     * @throws SQLException If reading from the table CryptoAlg failed.
     */
    public Map<Long, CryptoAlg>
    loadAllById(Connection con)
    throws SQLException {

        // TreeMap keeps the entries ordered by ID. A repeated ID would keep the last row read.
        Map<Long, CryptoAlg> crtAlgById
        = new TreeMap<>();
        CryptoAlg rowPattern = new CryptoAlg();
        List<CryptoAlg> cryptoAccs
        = findByExample(rowPattern, con);
        // For each algorithm read from the database.
        for (CryptoAlg crtAlg: cryptoAccs) {
            Long crtAlgId = crtAlg.getId();
            // Add the cryptographic algorithm entry.
            crtAlgById.put(crtAlgId, crtAlg);
        }

        return crtAlgById;
    }

    /**
     * @return All algorithms of the database table CryptoAlg, ordered by their ID.
     * @throws SQLException If reading from the table CryptoAlg failed.
     */
    public CryptoAlg[] findAll(Connection con) throws SQLException {
        return loadAllById(con).values().toArray(new CryptoAlg[0]);
    }

    /**
     * Add search criteria to certOcspResp which select certificates or OCSP
     * responses using cryptographic algorithms whose evidenceValueUntil lies
     * within the given bounds.
     *
     * @param certOcspResp The search pattern to extend.
     * @param expirationDateGreaterEqual The lower bound of evidenceValueUntil,
     *        or null if there is none.
     * @param expirationDateLessEqual The upper bound of evidenceValueUntil,
     *        or null if there is none.
     * @param algRefersToCert Search the algorithms of certificates and their
     *        timestamps.
     * @param algRefersToOcspResp Search the algorithms of OCSP responses and
     *        their timestamps.
     * @throws StatusException If both flags are false or the criteria could
     *        not be built.
     */
    public static void buildSearchClauseForExpiringAlgorithms(
    		CertOcspResp certOcspResp,
    		Date expirationDateGreaterEqual,
            Date expirationDateLessEqual,
            boolean algRefersToCert,
            boolean algRefersToOcspResp)
    throws StatusException {
    	if (!algRefersToCert && !algRefersToOcspResp) {
    		throw new StatusException(
    				"algRefersToCert and algRefersToOcspResp cannot be both false in "
    		+ "buildSearchClauseForExpiringAlgorithms.");
    	}
        try {
	        // Selects the ID of the matching CryptoAlg entries.
	        CryptoAlg badCryptoAlgCrit = new CryptoAlg();
	        // Setting only the ID makes the ID the single selected column of the CryptoAlg
	        // criteria used by the code 12 filters below.
	        badCryptoAlgCrit.setId(Long.valueOf(1L));
	
	        CryptoAlg algCriteria = new CryptoAlg();
	        // Code 10 takes both bounds, 9 only the upper one and 7 only the lower one. With
	        // neither bound, no filter is added to the CryptoAlg criteria.
	        if (null != expirationDateLessEqual) {
	            if (null != expirationDateGreaterEqual) {
	            	algCriteria.addFilter(
	            			"evidenceValueUntil",
	            			10,
	            			expirationDateGreaterEqual,
	            			expirationDateLessEqual);
	            } else {
	            	algCriteria.addFilter(
	            			"evidenceValueUntil",
	            			9,
	            			expirationDateLessEqual);
	            }
	        } else if (null != expirationDateGreaterEqual) {
	        	algCriteria.addFilter(
	        			"evidenceValueUntil",
	        			7,
	        			expirationDateGreaterEqual);
	        }
	        algCriteria.setSelectedColumns(badCryptoAlgCrit);
	        algCriteria.setTableName("CryptoAlg");
	        CertOcspResp resultCrit = new CertOcspResp();
	        // resultCrit is attached as AND criteria of certOcspResp, and all the OR branches
	        // below are collected on it.
	        certOcspResp.setAndCriteria(resultCrit);
	        // Get the algorithms of all certificates with expired algorithms.
	        if (algRefersToCert) {
		        CertOcspResp certAlgCrit = new CertOcspResp();
		        certAlgCrit.addFilter(
	        			"certHashAlgId",
	        			12,
	        			algCriteria);
		        CertOcspResp certSigCrit = new CertOcspResp();
		        certSigCrit.addFilter(
	        			"certSigAlgId",
	        			12,
	        			algCriteria);
		        // Entries without a certificate timestamp match by the
		        // algorithms of the certificate itself.
		        certAlgCrit.addOrCriteria(certSigCrit);
		        CertOcspResp timestampFilterCrit = new CertOcspResp();
		        timestampFilterCrit.setNullColumns(new String[] { "certTspSigAlgId" } );
		        timestampFilterCrit.setAndCriteria(certAlgCrit);
		        resultCrit.addOrCriteria(timestampFilterCrit);
		        // This filter is put directly on resultCrit, while the other timestamp columns are
		        // added as OR criteria.
		        resultCrit.addFilter(
	        			"certTspSigAlgId",
	        			12,
	        			algCriteria);
		        CertOcspResp hashFilterCrit = new CertOcspResp();
		        hashFilterCrit.addFilter(
	        			"certTspHashAlgId",
	        			12,
	        			algCriteria);
		        resultCrit.addOrCriteria(hashFilterCrit);
		        CertOcspResp msgImpFilterCrit = new CertOcspResp();
		        msgImpFilterCrit.addFilter(
		        			"certTspMsgImpAlgId",
		        			12,
		        			algCriteria);
		        resultCrit.addOrCriteria(msgImpFilterCrit);
	        }
	        // Get the algorithms of all OCSP responses with expired algorithms.
	        if (algRefersToOcspResp) {
		        CertOcspResp ocspRespAlgCrit = new CertOcspResp();
		        ocspRespAlgCrit.addFilter(
	        			"ocspHashAlgId",
	        			12,
	        			algCriteria);
		        CertOcspResp ocspRespSigAlgCrit = new CertOcspResp();
		        ocspRespSigAlgCrit.addFilter(
	        			"ocspSigAlgId",
	        			12,
	        			algCriteria);
		        ocspRespAlgCrit.addOrCriteria(ocspRespSigAlgCrit);
		        CertOcspResp ocspRespCrtSigAlgCrit = new CertOcspResp();
		        ocspRespCrtSigAlgCrit.addFilter(
	        			"ocspCrtSigAlgId",
	        			12,
	        			algCriteria);
		        ocspRespAlgCrit.addOrCriteria(ocspRespCrtSigAlgCrit);
		        CertOcspResp ocspRespCrtHashAlgCrit = new CertOcspResp();
		        ocspRespCrtHashAlgCrit.addFilter(
	        			"ocspCrtHashAlgId",
	        			12,
	        			algCriteria);
		        ocspRespAlgCrit.addOrCriteria(ocspRespCrtHashAlgCrit);
		        // Entries without an OCSP response timestamp match by the
		        // algorithms of the OCSP response itself.
		        CertOcspResp ocspTspFilterCrit = new CertOcspResp();
		        ocspTspFilterCrit.setNullColumns(new String[] { "ocspTspSigAlgId" } );
		        ocspTspFilterCrit.setAndCriteria(ocspRespAlgCrit);
		        resultCrit.addOrCriteria(ocspTspFilterCrit);
		        // When the certificate branch has already put certTspSigAlgId directly on
		        // resultCrit, ocspTspSigAlgId is added as an OR criterion instead. Otherwise it
		        // takes that direct place.
		        if (algRefersToCert) {
		        	ocspTspFilterCrit = new CertOcspResp();
		        	ocspTspFilterCrit.addFilter(
	        				"ocspTspSigAlgId",
	        				12,
	        				algCriteria);
		        	resultCrit.addOrCriteria(ocspTspFilterCrit);
		        } else {
		        	resultCrit.addFilter(
	        				"ocspTspSigAlgId",
	        				12,
	        				algCriteria);
		        }
		        CertOcspResp hashFilterCrit = new CertOcspResp();
		        hashFilterCrit.addFilter(
		        			"ocspTspHashAlgId",
		        			12,
		        			algCriteria);
		        resultCrit.addOrCriteria(hashFilterCrit);
		        CertOcspResp msgImpFilterCrit = new CertOcspResp();
		        msgImpFilterCrit.addFilter(
	        				"ocspTspMsgImpAlgId",
	        				12,
	        				algCriteria);
		        resultCrit.addOrCriteria(msgImpFilterCrit);
	        }
        } catch (Exception ex) {
        	// Any failure while building the criteria is reported as a StatusException, the only
        	// checked exception the signature declares.
        	throw new StatusException(
        			"Could not build the select statement to filter "
        			+ "certificates and OCSP responses according to "
        			+ "their cryptographic algorithm expiration date: "
        			+ ex.getMessage(), ex);
        }

        return;
    }
}
