/*
 * Queries and summarizes FIDO credential rows for registrations. findUnfinished and
 * findByDateCreated select rows whose credentialId is null. findByOrgAndRpId requires credentialId
 * to be set, and hasRegisteredDevices relies on it. The list and detail methods flatten
 * credentials into string-keyed maps. getDetails also renders the stored COSE public key as text
 * and reports whether metadata is found for the attestation object. findUnfinished and
 * findByCredentialId return null when nothing matches and throw IllegalStateException when more
 * than one row matches.
 */
package seltato;

import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.FidoCredential;
import welroren.mobile.bo.SecSignID;

public class FidoCredentialDao extends BusinessLogic<FidoCredential> {

    public FidoCredentialDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }
    @Override
    protected FidoCredential newBo() {
        return new FidoCredential();
    }


    public List<FidoCredential> findByDateCreated(Date dateCreated, Connection connection) throws AnnotationFieldException, QbePatternConditionException, BoException, SQLException {

        FidoCredential example = new FidoCredential();
        // Restricts the result to rows whose credentialId is null, the same filter findUnfinished
        // uses.
        example.setIsNullFields(new String[]{"credentialId"});

        // The date condition sits on a second example that is added with addAndPattern, alongside
        // the null credentialId filter on the main example.
        FidoCredential dateCreatedCondition = new FidoCredential();

        dateCreatedCondition.addCondition("dateCreated", 8, dateCreated);
        example.addAndPattern(dateCreatedCondition);

        return findByExample(example, connection);


    }

    /**
     * Looks up the pending registration for one SecSignID, relying party and challenge. All three
     * are set on the example together with the null credentialId filter.
     */
    public FidoCredential findUnfinished(Long secSignIdId, String rpId, String challenge, Connection connection ) throws SQLException {

        FidoCredential example = new FidoCredential();

        example.setSecSignIdId(secSignIdId);
        example.setRpId(rpId);
        example.setLastSentChallenge(challenge);

        example.setIsNullFields(new String[]{"credentialId"});
        List<FidoCredential> unfinishedCredential = findByExample(example, connection);

        // Zero matches, or a null list, give null. Two or more matches throw, with a message
        // listing the count and all three keys.
        if (unfinishedCredential == null || unfinishedCredential.isEmpty()) {
           return null;
        }
        else if (unfinishedCredential.size() != 1) {
            throw new IllegalStateException("There are " + unfinishedCredential.size() +
                    " unfinished fido registrations for SecSignIdId " + secSignIdId + " and rpId " +rpId + " and challenge " + challenge );
        }
        else {
            return unfinishedCredential.get(0);
        }


    }
    /**
     * The first argument is matched against secSignIdId. Both arguments are required, and only
     * rows with a credentialId set are returned.
     */
    @NotNull
    public List<FidoCredential> findByOrgAndRpId(Long secSignIdId, String rpId, Connection connection ) throws SQLException {
        if (secSignIdId == null) {
            throw new IllegalArgumentException("SecSignIdId is null");
        }

        if (rpId == null) {
            throw new IllegalArgumentException("RP ID is null");
        }

        FidoCredential example = new FidoCredential();
        example.setSecSignIdId(secSignIdId);
        example.setRpId(rpId);

        example.setIsNotNullFields(new String[]{"credentialId"});

        return findByExample(example, connection);

    }

    /**
     * Builds a map keyed by each credential's id string. The query orders by dateCreated ascending
     * and LinkedHashMap keeps insertion order, so iterating the result yields the oldest
     * credentials first. Every entry carries the caller's SecSignID string rather than one looked
     * up per row.
     */
    public Map<String, Object> listBySecSignId(SecSignID secSignID, Connection connection) throws SQLException {
        if (secSignID == null) {
            throw new IllegalArgumentException("SecSignID is null");
        }

        FidoCredential example = new FidoCredential();

        example.setSecSignIdId(secSignID.getId());

        example.setOrderBy("dateCreated ASC");

        List<FidoCredential> fidoCredentials = findByExample(example, connection);

        Map<String, Object> result = new LinkedHashMap<>();


        for (FidoCredential cred : fidoCredentials) {
            Map<String, Object> entry = new HashMap<>();

            entry.put("id", cred.getId());
            entry.put("dateCreated", cred.getDateCreated());
            entry.put("rpId", cred.getRpId());
            entry.put("credNickname", cred.getCredNickname());
            entry.put("vendorName", cred.getVendorName());
            entry.put("productName", cred.getProductName());
            entry.put("secsignid", secSignID.getSecSignId());

            result.put(cred.getId().toString(), entry);
        }

        return result;
    }

    /**
     * Works like listBySecSignId, but over all credentials flagged unfinished, and adds the last
     * sent challenge. The SecSignID string is fetched with one findById call per credential, so n
     * rows cost n extra lookups.
     */
    public Map<String, Object> mapUnfinished(Connection connection) throws SQLException, StatusException {
        SecSignIdBL secSignIdBL = new SecSignIdBL(context, session);

        FidoCredential example = new FidoCredential();

        example.setUnfinished(true);

        example.setOrderBy("dateCreated ASC");

        List<FidoCredential> fidoCredentials = findByExample(example, connection);

        Map<String, Object> result = new LinkedHashMap<>();


        for (FidoCredential cred : fidoCredentials) {
            Map<String, Object> entry = new HashMap<>();

            entry.put("id", cred.getId());
            entry.put("dateCreated", cred.getDateCreated());
            entry.put("rpId", cred.getRpId());
            entry.put("challenge", cred.getLastSentChallenge());
            entry.put("vendorName", cred.getVendorName());
            entry.put("productName", cred.getProductName());


            SecSignID parent = secSignIdBL.findById(cred.getSecSignIdId(), connection);

            entry.put("secsignid", parent.getSecSignId());

            result.put(cred.getId().toString(), entry);
        }

        return result;
    }


    /**
     * Returns a flat map of the credential's fields for a detail view. credentialId is required,
     * and the row is read with findById.
     */
    public Map<String, Object> getDetails(Long credentialId, Connection connection) throws SQLException, StatusException, CertException, AuthException2, ParseException, IOException {
        if (credentialId == null) {
            throw new IllegalArgumentException("FidoCredentialId is null");
        }



        FidoCredential cred = findById(credentialId, connection);



        Map<String, Object> result  = new HashMap<>();

        result.put("id", cred.getId());
        result.put("secSignIdId", cred.getSecSignIdId());
        result.put("dateCreated", cred.getDateCreated());
        result.put("dateLastAuth", cred.getDateLastAuth());
        result.put("userHandle", cred.getUserHandle());
        result.put("rpId", cred.getRpId());
        result.put("rpName", cred.getRpName());
        result.put("credNickname", cred.getCredNickname());

        // A stored COSE key is decoded from CBOR and formatted as text. Any failure is logged and
        // the raw stored value goes in its place, so the key is present in the result in every
        // branch.
        if (cred.getPublicKeyCose() != null) {
            try {
                String publicKeyCose = CborDecoder.format(CborDecoder.decode( cred.getPublicKeyCose() ));
                result.put("publicKeyCose", publicKeyCose);
            }
            catch (Exception e) {
                String msg = "Exception while converting public key to string: " + e;

                Logger.logWarning(msg);
                Logger.logException(e);

                result.put("publicKeyCose", cred.getPublicKeyCose());
            }
        }
        else {
            result.put("publicKeyCose", cred.getPublicKeyCose());
        }


        result.put("credentialId", cred.getCredentialId());
        result.put("rawAttObj", cred.getRawAttObj());
        result.put("vendorCountry", cred.getVendorCountry());
        result.put("vendorName", cred.getVendorName());
        result.put("deviceSubject", cred.getDeviceSubject());
        result.put("lastSentChlg", cred.getLastSentChallenge());
        result.put("productName", cred.getProductName());
        result.put("attType", cred.getAttType());
        result.put("attFormat", cred.getAttFormat());
        result.put("attVerified", cred.getAttVerified());
        result.put("authAttachment", cred.getAuthAttachment());
        result.put("userAgent", cred.getUserAgent() );

        // metaData is "inline" only when an attestation object exists and FidoMetadataService
        // finds an entry for it. Every other case gives "none".
        if (cred.getRawAttObj() != null) {
            if (FidoMetadataService.findByAttestationCertificate(cred.getRawAttObj(), false, connection) != null) {
                result.put("metaData", "inline");
            }
            else {
                result.put("metaData", "none");
            }

        }
        else {
            result.put("metaData", "none");
        }

        return result;
    }

    /**
     * Expects at most one row per credentialId: none gives null, and more than one throws
     * IllegalStateException.
     */
    public FidoCredential findByCredentialId(String credIdBase64, Connection connection) throws SQLException {
        if (credIdBase64 == null) {
            throw new IllegalArgumentException("CredentialId is null");
        }


        FidoCredential example = new FidoCredential();

        example.setCredentialId(credIdBase64);

        List<FidoCredential> fidoCredentials = findByExample(example, connection);

        if (fidoCredentials.isEmpty()) {
            return null;
        }
        else if (fidoCredentials.size() != 1) {
            throw new IllegalStateException("There are " + fidoCredentials.size() +  " fido credentials for credentialId " + credIdBase64 );
        }
        else {
            return fidoCredentials.get(0);
        }

    }

    /**
     * Returns all credentials whose last sent challenge equals the given one; this method enforces
     * no uniqueness.
     */
    public List<FidoCredential> findByChallenge(String lastSentChallenge, Connection connection) throws SQLException {
        if (lastSentChallenge == null) {
            throw new IllegalArgumentException("Challenge is null");
        }

        FidoCredential example = new FidoCredential();

        example.setLastSentChallenge(lastSentChallenge);

        return findByExample(example, connection);

    }

    /**
     * Unlike findUnfinished, this uses the unfinished flag on the example instead of the null
     * credentialId filter, and applies no other restriction.
     */
    public List<FidoCredential> findUnfinishedList( Connection connection ) throws SQLException {

        FidoCredential example = new FidoCredential();

        example.setUnfinished(true);

        return findByExample(example, connection);
    }


    /**
     * Checks if there is at least one finished registration of a FIDO device by the given SecSignID for the relying party of its base URL.
     *
     * @param secSignID The SecSignID the registrations are for.
     * @param connection The connection to be used for checking the database.
     * @return True, if there is a finished registration, and false otherwise.
     * @throws SQLException In case of faulty SQL connection.
     */
    public boolean hasRegisteredDevices( SecSignID secSignID, Connection connection ) throws SQLException {
        if (secSignID == null) {
            throw new IllegalArgumentException("SecSignID is null");
        }



        List<FidoCredential> registeredCredentials;

        try {

            // The org id of the SecSignID selects its configured base URL, and CrlUrl.rpIdFromUrl
            // turns that URL into the relying party id. findByOrgAndRpId then returns only
            // credentials that have a credentialId. A malformed base URL is rethrown as
            // IllegalStateException.
            registeredCredentials = findByOrgAndRpId(secSignID.getId(), CrlUrl.rpIdFromUrl(OrgConfigDao.getBaseUrl(secSignID.getOrgId())), connection);


            if ( registeredCredentials.isEmpty() ) {
                return false;
            }
            else {
                return true;
            }
        }
        catch (MalformedURLException e) {

            throw new IllegalStateException(
                    "Can't check if there are registered fido devices for SecSignID ID " + secSignID.getId() + " on the base url." , e);

        }




    }



}
