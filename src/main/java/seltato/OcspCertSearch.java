/*
 * Builds a query-by-example object from REST request parameters and returns the keys of the
 * certificate/OCSP rows that match it. findMatchingKeys drives the flow. parseRevocationFilter
 * reads the two status parameters, and buildSearchCriteria turns the other parameters into
 * criteria on a CertOcspResp: date intervals, algorithm ids, key-usage flags, name-attribute joins
 * and sorting. OcspResponseImporter.findByExample then runs the query, and matchesRevocationFilter
 * drops rows whose revocation date does not fit the filter. Each key is "issuerId-serialNumber",
 * the shape parseCertOcspRespKey splits back into a CertOcspResp. Badly formed parameter values
 * raise ErrorCodeException with status 400 before any criteria object exists.
 */
package seltato;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import welroren.dave.bo.CertOcspResp;
import welroren.dave.bo.UsrCrtNameAttr;
import welroren.secpki.bo.TrustedCA;
import welroren.user.bo.UserId;

/**
 * Declares no fields, so every method works only on its arguments and on what the request and the
 * application context return. One search's state therefore lives entirely in local variables and
 * in the CertOcspResp objects built per call.
 */
public abstract class OcspCertSearch extends RestRequestHandler
{

    /**
     * Turns a key such as "42-0A1B" into a CertOcspResp with issuer id 42 and serial number
     * "0A1B", the same two fields findMatchingKeys sets when it reloads a single row by key. A
     * non-numeric issuer part makes Long.valueOf throw NumberFormatException, which is not caught
     * here and so reaches the caller unwrapped rather than as a StatusException.
     */
    protected static CertOcspResp parseCertOcspRespKey(String certOcspRespKey) throws StatusException
    {
        // String.split takes a regular expression and drops trailing empty parts. So "42-" yields
        // one part and is rejected below, while "-5" yields an empty first part and then fails in
        // Long.valueOf.
        String[] certOcspRespKeyArr = certOcspRespKey.split("-");

        // Exactly one dash must separate the two parts. "42" (one part) and "42-0A-1B" (three
        // parts) both raise StatusException and name the offending key in the message.
        if (certOcspRespKeyArr == null || certOcspRespKeyArr.length != 2) {
            throw new StatusException("The REST call key '" + certOcspRespKey + "' to reference a row in the table CertOcspResp has no valid format.");
        }

        // Trimming lets a key written with spaces such as " 42 - 0A1B " still parse, giving 42 and
        // "0A1B".
        String ocspCertIssuerIdStr = certOcspRespKeyArr[0].trim();
        Objects.requireNonNull(ocspCertIssuerIdStr, "The ocspCertIDIssuerId component of the REST call key '" + certOcspRespKey + "' to reference a row in the table CertOcspResp is null.");
        String certSerialNumberStr = certOcspRespKeyArr[1].trim();
        Objects.requireNonNull(certSerialNumberStr, "The certSerialNum component of the REST call key '" + certOcspRespKey + "' to reference a row in the table CertOcspResp is null.");

        CertOcspResp certOcspResp = new CertOcspResp();
        // The issuer part must fit in a long. The serial part is stored as text and is not checked
        // for format.
        certOcspResp.setOcspCertIdIssuerId(Long.valueOf(ocspCertIssuerIdStr));
        certOcspResp.setCertSerialNumber(certSerialNumberStr);
        return certOcspResp;
    }
    
    
    /**
     * The values as template placeholders ("%key%" with the value as text). The named keys get an
     * empty text when the values lack them, e.g. an algorithm info left out for a missing
     * algorithm, so their placeholders disappear from the page.
     */
    protected Map<String, Object> putAlgorithmInfoDisplay(Map<String, Object> values, String[] keys)
    {
        // Wraps the helper's result in a new HashMap, so later puts by the caller go into this map
        // and not into the one toStringMapWithKeys returned. The values argument is not changed by
        // this method.
        return new HashMap<String, Object>(toStringMapWithKeys(values, keys));
    }

    /**
     * Picks the certificate class from the row's isAttribCert flag: attribute certificates are
     * built as AttributeCertificate, everything else as X509CertImpl, both from the stored
     * certificate bytes. Parse and I/O failures from either constructor pass straight to the
     * caller.
     */
    protected static AbstractCertificate toResponseEntity(CertOcspResp certOcspResp) throws ParseException, IOException {
	if (certOcspResp.isAttribCert()) {
            return new AttributeCertificate(certOcspResp.getCertificateBytes());
        }
        else {
            return new X509CertImpl(certOcspResp.getCertificateBytes());
        }
    }

    
    /**
     * Reads the two revocation parameters into a RevocationFilter. Absent parameters leave the
     * status id null and all three flags false. ocspCertStatus accepts any long and keeps it, and
     * 101 also sets revokedInCrlOrOcsp. crlCertStatus accepts only 102 (sets notListedInCrl) and
     * 103 (sets revokedInCrl). Each parameter is checked on its own, so
     * ocspCertStatus=101&crlCertStatus=103 parses fine into (101, true, true, false);
     * matchesRevocationFilter rejects that combination later.
     */
    protected static RevocationFilter parseRevocationFilter(HttpRequest3 req) throws ErrorCodeException 
    {
        boolean revokedInCrlOrOcsp = false;
        Long ocspCertStatusId = null;
        String ocspCertStatusIdStr = req.getParameter("ocspCertStatus");

        if (null != ocspCertStatusIdStr) {
            try {
                long statusId = Long.parseLong(ocspCertStatusIdStr);
                // The id 101 is stored in ocspCertStatusId as well as setting the flag.
                // buildSearchCriteria then keeps 101 out of the query criteria, so revoked rows
                // are selected by the later revocation check rather than by the status column.
                if (statusId == 101L) {
                   revokedInCrlOrOcsp = true;
                }
                ocspCertStatusId = statusId;
            }
            catch (NumberFormatException exx) {
                // A non-numeric status such as "abc" becomes a 400 error, and the parse exception
                // is kept as the cause.
                throw new ErrorCodeException("Could not parse the specified ocspCertStatus integer to filter certificates and OCSP responses: " + exx.getMessage(), 400, exx);
            }
        }
        
        boolean revokedInCrl = false;
        boolean notListedInCrl = false;
        String crlCertStatusStr = req.getParameter("crlCertStatus");

        if (null != crlCertStatusStr) {
            // Parsed in its own try block so that a non-numeric value and an unknown numeric value
            // produce two different 400 messages.
            long crlCertStatusId;
            try {
                crlCertStatusId = Long.parseLong(crlCertStatusStr);
            }
            catch (NumberFormatException exx) {
                throw new ErrorCodeException("Could not parse the specified crlCertStatus integer to filter certificates and OCSP responses: " + exx.getMessage(), 400, exx);
            }
            if (crlCertStatusId == 102L) {
                notListedInCrl = true;
            }
            else if (crlCertStatusId == 103L) {
                revokedInCrl = true;
            }
            else {
                // Any other number, for example 101 or 104, is refused here even though it would
                // be accepted for ocspCertStatus.
                throw new ErrorCodeException("The specified crlCertStatus has the invalid value " + crlCertStatusId + ".", 400);
            }
        }
        // Argument order is status id, then revokedInCrlOrOcsp, then revokedInCrl, then
        // notListedInCrl; swapping the last three would invert the filter.
        return new RevocationFilter(ocspCertStatusId, revokedInCrlOrOcsp, revokedInCrl, notListedInCrl);
    }

    
    /**
     * Returns true without any lookup when the filter needs no revocation check. Otherwise it asks
     * OcspResponseImporter.checkRevocationStatus for the certificate's revocation date and
     * compares it with the flags. revokedInCrlOrOcsp or revokedInCrl requires a date, and
     * notListedInCrl requires none. A StatusException from the check is logged and counts as no
     * match, so that row is dropped from the result rather than failing the whole search.
     */
    protected static boolean matchesRevocationFilter(CertOcspResp basicOcspResp, String certId, RevocationFilter revocationFilter, OcspResponseImporter ocspImporter, CertificateValidator validator, Long organizationId, Connection con) throws ErrorCodeException
    {
        boolean matches = true;
        if (revocationFilter.needsRevocationCheck()) {
            // The OCSP-or-CRL flag cannot be mixed with either CRL flag. For example
            // ocspCertStatus=101&crlCertStatus=102 ends here with status 500, once for the first
            // row that reaches this method.
            if (revocationFilter.isRevokedInCrlOrOcsp() && (revocationFilter.isRevokedInCrl() || revocationFilter.isNotListedInCrl())) {
                throw new ErrorCodeException("Illegal combination of revocation state parameters revokedInCrlOrOcsp=" + revocationFilter.isRevokedInCrlOrOcsp() + ", revokedInCrl=" + revocationFilter.isRevokedInCrl() + ", notListedInCrl=" + revocationFilter.isNotListedInCrl() + ".", 500);
            }
            Date revocationDate = null;
            try {
                // The fifth argument is true only when a CRL flag is set, so the check is told
                // whether the filter concerns CRLs. A null revocation date from the returned
                // status means no revocation was found.
                revocationDate = OcspResponseImporter.checkRevocationStatus(basicOcspResp, certId, validator, organizationId, (revocationFilter.isRevokedInCrl() || revocationFilter.isNotListedInCrl()), con).getRevocationDate();
                // Both "revoked" flags need only a non-null date. Example: a certificate with a
                // revocation date matches revokedInCrl=true and fails notListedInCrl=true.
                if (revocationFilter.isRevokedInCrlOrOcsp() || revocationFilter.isRevokedInCrl()) {
                    matches = null != revocationDate;    
                }
                else if (revocationFilter.isNotListedInCrl()){
                    matches = null == revocationDate;
                }
                else {
                    // Reached when a revocation check is needed but none of the three flags is
                    // set.
                    throw new ErrorCodeException("Illegal revocation state parameters revokedInCrlOrOcsp=" + revocationFilter.isRevokedInCrlOrOcsp() + ", revokedInCrl=" + revocationFilter.isRevokedInCrl() + ", notListedInCrl=" + revocationFilter.isNotListedInCrl() + ".", 500);
                }
            }
            catch (StatusException exx) {
                // The certificate id in the log line lets the dropped row be traced; the search
                // goes on with the next row.
                Logger.logError("No revocation time is known for the certificate  " + certId + " in the result set: " + exx.getMessage());
                matches = false;
            }
        }
        return matches;    
    }
    

    // Finds the keys of the certificates matching the request's filter
    protected String[] findMatchingKeys(HttpRequest3 req, Connection con) throws ErrorCodeException, StatusException, SQLException 
    {
        // The filter is parsed first because it decides whether the logged-in user and a validator
        // are needed, and because buildSearchCriteria needs it to leave status 101 out of the
        // query.
        RevocationFilter revocationFilter = parseRevocationFilter(req);
        
        // Get logged-in user
        Long organizationId = null;
        CertificateValidator validator = null;
        
        // The user, organization and validator are looked up only when revocation dates must be
        // checked. Without a check they stay null and matchesRevocationFilter never reads them.
        if (revocationFilter.needsRevocationCheck()) {
            UserId userId = AccessChecker.getLoggedInUser();
            // A missing user or organization id raises NullPointerException with this message, not
            // an ErrorCodeException, so it does not carry a 400 or 500 code.
            Objects.requireNonNull(userId, "Cannot find revocation dates from a CRL for the searched certificate details since the logged-in UserId is null.");
            organizationId = userId.getOrgId();
            Objects.requireNonNull(organizationId, "Cannot find revocation dates from a CRL for the searched certificate details since the logged-in UserId does not have an orgId.");
            validator = AppContext.getCurrent().getCertificateValidator(con);
        }
        
        // Passing true for applyPagination makes buildSearchCriteria skip reading the sort column.
        // The query gets no setOrderBy, and the marker fields on the sort criteria stay unset.
        CertOcspResp searchResult = buildSearchCriteria(req, revocationFilter, true);
        // Called once all criteria, joins and sort criteria are in place and before the object is
        // handed to findByExample.
        searchResult.prepareSelect();
        
        // One importer serves both the main query and every per-row reload inside the loop below.
        OcspResponseImporter ocspImporter= new OcspResponseImporter(AppContext.getCurrent(), getAuthContext());
        List<CertOcspResp> certOcspRespList = ocspImporter.findByExample(searchResult, con);
        
	List<String>certIdentifiers= new ArrayList<>();
        for (CertOcspResp certOcspResp: certOcspRespList) {
            CertOcspResp newcert;
            if (revocationFilter.needsRevocationCheck()) {
                // Reload the complete row of the certificate by its key
                CertOcspResp selectionCriteria2 = new CertOcspResp();
                selectionCriteria2.setOcspCertIdIssuerId(certOcspResp.getOcspCertIdIssuerId());
                selectionCriteria2.setCertSerialNumber(certOcspResp.getCertSerialNumber());
                List<CertOcspResp> certOcspRespList2 = ocspImporter.findByExample(selectionCriteria2, con);
                // The (issuer id, serial number) pair must identify exactly one row. Zero or
                // several rows abort the whole search with StatusException instead of skipping
                // that certificate.
                long nrFound2 = certOcspRespList2.size();
                if (nrFound2 != 1) {
                    throw new StatusException("The query for CertOcspResp for (CertSerialNumber,OcspCertIDIssuerId) = (" + certOcspResp.getCertSerialNumber() + "," + certOcspResp.getOcspCertIdIssuerId() + ") has returned " + nrFound2 + " results instead of exactly one.");
                }
                newcert = certOcspRespList2.get(0);
            }
            else {
                // Without a revocation check the search row is used as returned, since
                // matchesRevocationFilter then returns true without reading it.
                newcert = certOcspResp;
            }
            
            // The key is built from the search row, not the reloaded one. Issuer id 42 and serial
            // "0A1B" give "42-0A1B", the format parseCertOcspRespKey accepts.
            String certId = certOcspResp.getOcspCertIdIssuerId().toString() + "-" + certOcspResp.getCertSerialNumber();
            if (matchesRevocationFilter(newcert, certId, revocationFilter, ocspImporter, validator, organizationId, con)) {
                certIdentifiers.add(certId);
            }
        } 
        // The keys keep the order of the query result. When nothing matches, an empty array is
        // returned, not null.
        return certIdentifiers.toArray(new String[0]);
    } 
    
    


    /**
     * The sort direction used when the request names none: certificates and OCSP responses are
     * listed in ascending order.
     */
    protected boolean readSortAsc()
    {
        // The value only serves as the fallback passed to getSortAsc in buildSearchCriteria; a
        // subclass can override this method to change the default direction.
        return true;
    }

    /**
     * Reads every filter parameter, converts it and fails with a 400 ErrorCodeException on the
     * first bad value, all before any CertOcspResp exists. Missing parameters stay null, or false
     * for the two primitive evidence flags. Inside the try block the values are copied onto a new
     * CertOcspResp, along with name-attribute joins, the optional evidence-expiry clause, ordering
     * and sort criteria. Any exception there, including the ErrorCodeException thrown for the
     * evidence-expiry flags, is wrapped into a StatusException by the catch at the end.
     */
    protected CertOcspResp buildSearchCriteria(HttpRequest3 req, RevocationFilter revocationFilter, boolean applyPagination) throws ErrorCodeException, StatusException 
    {
        // WHERE criteria
        String certSerialNumber= req.getParameter("certSerialNumber");
        // Every Begin/End date pair is parsed the same way through parseDate. Either bound may be
        // missing, and which bounds are present decides the criterion built further down.
        String certValidNotAfterBegin = req.getParameter("certValidNotAfterBegin");
        Date certValidNotAfterBeginDate = null;
        if (null != certValidNotAfterBegin) {
            try {
                certValidNotAfterBeginDate = parseDate(certValidNotAfterBegin);
            }
            catch (ParseException px) {
                throw new ErrorCodeException("Could not parse the specified certValidNotAfterBegin date to filter certificates and OCSP responses: " + px.getMessage(), 400, px);
            }
        }
        String certValidNotAfterEnd = req.getParameter("certValidNotAfterEnd");
        Date certValidNotAfterEndDate = null;
        if (null != certValidNotAfterEnd) {
            try {
                certValidNotAfterEndDate = parseDate(certValidNotAfterEnd);
            }
            catch (ParseException px) {
                throw new ErrorCodeException("Could not parse the specified certValidNotAfterEnd date to filter certificates and OCSP responses: " + px.getMessage(), 400, px);
            }
        }
        String certValidNotBeforeBegin = req.getParameter("certValidNotBeforeBegin");
        Date certValidNotBeforeBeginDate = null;
        if (null != certValidNotBeforeBegin) {
            try {
                certValidNotBeforeBeginDate = parseDate(certValidNotBeforeBegin);
            }
            catch (ParseException px) {
                throw new ErrorCodeException("Could not parse the specified certValidNotBeforeBegin date to filter certificates and OCSP responses: " + px.getMessage(), 400, px);
            }
        }
        String certValidNotBeforeEnd = req.getParameter("certValidNotBeforeEnd");
        Date certValidNotBeforeEndDate = null;
        if (null != certValidNotBeforeEnd) {
            try {
                certValidNotBeforeEndDate = parseDate(certValidNotBeforeEnd);
            }
            catch (ParseException px) {
                throw new ErrorCodeException("Could not parse the specified certValidNotBeforeEnd date to filter certificates and OCSP responses: " + px.getMessage(), 400, px);
            }
        }
        // The public key hex text is passed on unchanged; it is neither validated nor
        // case-normalised here.
        String certPubKeyHex = req.getParameter("certPubKeyHex");

        // The algorithm ids must each be a long. Text such as "SHA256" is refused with 400 and the
        // parameter named in the message.
        String certPubKeyAlgIdStr = req.getParameter("certPubKeyAlgId");
        Long certPubKeyAlgId = null;
        if (null != certPubKeyAlgIdStr) {
            try {
                certPubKeyAlgId = Long.valueOf(certPubKeyAlgIdStr);
            }
            catch (NumberFormatException ex) {
                throw new ErrorCodeException("Could not parse the specified certPubKeyAlgId integer to filter certificates and OCSP responses: " + ex.getMessage(), 400, ex);
            }
        }

        String certSigAlgIdStr = req.getParameter("certSigAlgId");
        Long certSigAlgId = null;
        if (null != certSigAlgIdStr) {
            try {
                certSigAlgId = Long.valueOf(certSigAlgIdStr);
            }
            catch (NumberFormatException ex) {
                throw new ErrorCodeException("Could not parse the specified certSigAlgId integer to filter certificates and OCSP responses: " + ex.getMessage(), 400, ex);
            }
        }

        String certHashAlgIdStr = req.getParameter("certHashAlgId");
        Long certHashAlgId = null;
        if (null != certHashAlgIdStr) {
            try {
                certHashAlgId = Long.valueOf(certHashAlgIdStr);
            }
            catch (NumberFormatException ex) {
                throw new ErrorCodeException("Could not parse the specified certHashAlgId integer to filter certificates and OCSP responses: " + ex.getMessage(), 400, ex);
            }
        }
        
        String cryptAlgEvidenceExpireBegin = req.getParameter("cryptAlgEvidenceExpireBegin");
        Date cryptAlgEvidenceExpireBeginDate = null;
        if (null != cryptAlgEvidenceExpireBegin) {
            try {
                cryptAlgEvidenceExpireBeginDate = parseDate(cryptAlgEvidenceExpireBegin);
            }
            catch (ParseException px) {
                throw new ErrorCodeException("Could not parse the specified cryptAlgEvidenceExpireBegin date to filter certificates and OCSP responses: " + px.getMessage(), 400, px);
            }
        }
        String cryptAlgEvidenceExpireEnd = req.getParameter("cryptAlgEvidenceExpireEnd");
        Date cryptAlgEvidenceExpireEndDate = null;
        if (null != cryptAlgEvidenceExpireEnd) {
            try {
                cryptAlgEvidenceExpireEndDate = parseDate(cryptAlgEvidenceExpireEnd);
            }
            catch (ParseException px) {
                throw new ErrorCodeException("Could not parse the specified cryptAlgEvidenceExpireEnd date to filter certificates and OCSP responses: " + px.getMessage(), 400, px);
            }
        }
        // Primitive flag, so an absent parameter and any text other than "true" mean the same
        // thing: false.
        boolean cryptAlgEvidenceExpireRefersToCert = false;
        String cryptAlgEvidenceExpireRefersToCertStr = req.getParameter("cryptAlgEvidenceExpireRefersToCert");
        if (null != cryptAlgEvidenceExpireRefersToCertStr) {
            try {
                // Boolean.parseBoolean returns true only for "true" in any letter case and false
                // for everything else, so "yes" or "1" silently count as false.
                cryptAlgEvidenceExpireRefersToCert = Boolean.parseBoolean(cryptAlgEvidenceExpireRefersToCertStr);
            }
            catch (NumberFormatException ex) {
                throw new ErrorCodeException("Could not parse the specified cryptAlgEvidenceExpireRefersToCert boolean to filter certificates and OCSP responses: " + ex.getMessage(), 400, ex);
            }
        }
        boolean cryptAlgEvidenceExpireRefersToOcsp = false;
        String cryptAlgEvidenceExpireRefersToOcspStr = req.getParameter("cryptAlgEvidenceExpireRefersToOcsp");
        if (null != cryptAlgEvidenceExpireRefersToOcspStr) {
            try {
                cryptAlgEvidenceExpireRefersToOcsp = Boolean.parseBoolean(cryptAlgEvidenceExpireRefersToOcspStr);
            }
            catch (NumberFormatException ex) {
                throw new ErrorCodeException("Could not parse the specified cryptAlgEvidenceExpireRefersToOcsp boolean to filter certificates and OCSP responses: " + ex.getMessage(), 400, ex);
            }
        }

        String trustedCaIdStr = req.getParameter("trustedCAId");
        Long trustedCaId = null;
        if (null != trustedCaIdStr) {
            try {
                trustedCaId = Long.valueOf(trustedCaIdStr);
            }
            catch (NumberFormatException ex) {
                throw new ErrorCodeException("Could not parse the specified trustedCAId integer to filter certificates and OCSP responses: " + ex.getMessage(), 400, ex);
            }
        }

        // Unlike the two evidence flags above, these stay null when absent, so a missing key-usage
        // flag differs from an explicit false.
        Boolean isAttribCert = parseOptionalBoolean(req, "isAttribCert");
        Boolean isKuDigSig = parseOptionalBoolean(req, "isCrtKUDigSig");
        Boolean isKuNonRep = parseOptionalBoolean(req, "isCrtKUNonRep");
        Boolean isKuKeyEnc = parseOptionalBoolean(req, "isCrtKUKeyEnc");
        Boolean isKuDataEnc = parseOptionalBoolean(req, "isCrtKUDataEnc");
        Boolean isKuKeyAgr = parseOptionalBoolean(req, "isCrtKUKeyAgr");
        Boolean isKuKeyCertSign = parseOptionalBoolean(req, "isCrtKUKeyCertSign");
        Boolean isKuCrlSign = parseOptionalBoolean(req, "isCrtKUCrlSign");
        Boolean isKuEncipherOnly = parseOptionalBoolean(req, "isCrtKUEncipherOnly");
        Boolean isKuDecipherOnly = parseOptionalBoolean(req, "isCrtKUDecipherOnly");
        Boolean isKuTspSign = parseOptionalBoolean(req, "isCrtKUTspSign");
        Boolean isKuOcspSign = parseOptionalBoolean(req, "isCrtKUOcspSign");
        Boolean isKuTslSign = parseOptionalBoolean(req, "isCrtKUTslSign");
        Boolean isKuTlsClientAuth = parseOptionalBoolean(req, "isCrtKUTlsClientAuth");
        Boolean isKuEmailSig = parseOptionalBoolean(req, "isCrtKUEmailSig");

        Boolean isRootCert = parseOptionalBoolean(req, "isRootCert");
        
        String baseCertSerialNum = req.getParameter("baseCertSerialNum");
        String baseOcspCrtIDIssIdStr = req.getParameter("baseOcspCrtIDIssId");
        Long baseOcspCrtIDIssId = null;
        if (null != baseOcspCrtIDIssIdStr) {
            try {
                baseOcspCrtIDIssId = Long.valueOf(baseOcspCrtIDIssIdStr);
            }
            catch (NumberFormatException ex) {
                throw new ErrorCodeException("Could not parse the specified baseOcspCrtIDIssId integer to filter certificates and OCSP responses: " + ex.getMessage(), 400, ex);
            }
        }
        
        Boolean isOcspRespSigned = null;
        String isOcspRespSignedStr = req.getParameter("isOcspRespSigned");
        if (null != isOcspRespSignedStr) {
            try {
                // Boolean.valueOf follows the same rule: "TRUE" gives true and "1" gives false.
                isOcspRespSigned = Boolean.valueOf(isOcspRespSignedStr);
            }
            catch (NumberFormatException ex) {
                throw new ErrorCodeException("Could not parse the specified isOcspRespSigned boolean to filter certificates and OCSP responses: " + ex.getMessage(), 400, ex);
            }
        }
        
        Boolean hasOcspResp = null;
        String hasOcspRespStr = req.getParameter("hasOcspResp");
        if (null != hasOcspRespStr) {
            try {
                hasOcspResp = Boolean.valueOf(hasOcspRespStr);
            }
            catch (NumberFormatException ex) {
                throw new ErrorCodeException("Could not parse the specified hasOcspResp boolean to filter certificates and OCSP responses: " + ex.getMessage(), 400, ex);
            }
        }
        
        String ocspThisUpdateBegin = req.getParameter("ocspThisUpdateBegin");
        Date ocspThisUpdateBeginDate = null;
        if (null != ocspThisUpdateBegin) {
            try {
                ocspThisUpdateBeginDate = parseDate(ocspThisUpdateBegin);
            }
            catch (ParseException px) {
                throw new ErrorCodeException("Could not parse the specified ocspThisUpdateBegin date to filter certificates and OCSP responses: " + px.getMessage(), 400, px);
            }
        }
        String ocspThisUpdateEnd = req.getParameter("ocspThisUpdateEnd");
        Date ocspThisUpdateEndDate = null;
        if (null != ocspThisUpdateEnd) {
            try {
                ocspThisUpdateEndDate = parseDate(ocspThisUpdateEnd);
            }
            catch (ParseException px) {
                throw new ErrorCodeException("Could not parse the specified ocspThisUpdateEnd date to filter certificates and OCSP responses: " + px.getMessage(), 400, px);
            }
        }
        
        String ocspNextUpdateBegin = req.getParameter("ocspNextUpdateBegin");
        Date ocspNextUpdateBeginDate = null;
        if (null != ocspNextUpdateBegin) {
            try {
                ocspNextUpdateBeginDate = parseDate(ocspNextUpdateBegin);
            }
            catch (ParseException px) {
                throw new ErrorCodeException("Could not parse the specified ocspNextUpdateBegin date to filter certificates and OCSP responses: " + px.getMessage(), 400, px);
            }
        }
        String ocspNextUpdateEnd = req.getParameter("ocspNextUpdateEnd");
        Date ocspNextUpdateEndDate = null;
        if (null != ocspNextUpdateEnd) {
            try {
                ocspNextUpdateEndDate = parseDate(ocspNextUpdateEnd);
            }
            catch (ParseException px) {
                throw new ErrorCodeException("Could not parse the specified ocspNextUpdateEnd date to filter certificates and OCSP responses: " + px.getMessage(), 400, px);
            }
        }
        
        String ocspProducedAtBegin = req.getParameter("ocspProducedAtBegin");
        Date ocspProducedAtBeginDate = null;
        if (null != ocspProducedAtBegin) {
            try {
                ocspProducedAtBeginDate = parseDate(ocspProducedAtBegin);
            }
            catch (ParseException px) {
                throw new ErrorCodeException("Could not parse the specified ocspProducedAtBegin date to filter certificates and OCSP responses: " + px.getMessage(), 400, px);
            }
        }
        String ocspProducedAtEnd = req.getParameter("ocspProducedAtEnd");
        Date ocspProducedAtEndDate = null;
        if (null != ocspProducedAtEnd) {
            try {
                ocspProducedAtEndDate = parseDate(ocspProducedAtEnd);
            }
            catch (ParseException px) {
                throw new ErrorCodeException("Could not parse the specified ocspProducedAtEnd date to filter certificates and OCSP responses: " + px.getMessage(), 400, px);
            }
        }
        
        String ocspRevocationTimeBegin = req.getParameter("ocspRevocationTimeBegin");
        Date ocspRevocationTimeBeginDate = null;
        if (null != ocspRevocationTimeBegin) {
            try {
                ocspRevocationTimeBeginDate = parseDate(ocspRevocationTimeBegin);
            }
            catch (ParseException px) {
                throw new ErrorCodeException("Could not parse the specified ocspRevocationTimeBegin date to filter certificates and OCSP responses: " + px.getMessage(), 400, px);
            }
        }
        String ocspRevocationTimeEnd = req.getParameter("ocspRevocationTimeEnd");
        Date ocspRevocationTimeEndDate = null;
        if (null != ocspRevocationTimeEnd) {
            try {
                ocspRevocationTimeEndDate = parseDate(ocspRevocationTimeEnd);
            }
            catch (ParseException px) {
                throw new ErrorCodeException("Could not parse the specified ocspRevocationTimeEnd date to filter certificates and OCSP responses: " + px.getMessage(), 400, px);
            }
        }
        
        String ocspSigAlgIdStr = req.getParameter("ocspSigAlgId");
        Long ocspSigAlgId = null;
        if (null != ocspSigAlgIdStr) {
            try {
                ocspSigAlgId = Long.valueOf(ocspSigAlgIdStr);
            }
            catch (NumberFormatException ex) {
                throw new ErrorCodeException("Could not parse the specified ocspSigAlgId integer to filter certificates and OCSP responses: " + ex.getMessage(), 400, ex);
            }
        }

        String ocspHashAlgIdStr = req.getParameter("ocspHashAlgId");
        Long ocspHashAlgId = null;
        if (null != ocspHashAlgIdStr) {
            try {
                ocspHashAlgId = Long.valueOf(ocspHashAlgIdStr);
            }
            catch (NumberFormatException ex) {
                throw new ErrorCodeException("Could not parse the specified ocspHashAlgId integer to filter certificates and OCSP responses: " + ex.getMessage(), 400, ex);
            }
        }
        
        String ocspCrtSigAlgIdStr = req.getParameter("ocspCrtSigAlgId");
        Long ocspCrtSigAlgId = null;
        if (null != ocspCrtSigAlgIdStr) {
            try {
                ocspCrtSigAlgId = Long.valueOf(ocspCrtSigAlgIdStr);
            }
            catch (NumberFormatException ex) {
                throw new ErrorCodeException("Could not parse the specified ocspCrtSigAlgId integer to filter certificates and OCSP responses: " + ex.getMessage(), 400, ex);
            }
        }

        String ocspCrtHashAlgIdStr = req.getParameter("ocspCrtHashAlgId");
        Long ocspCrtHashAlgId = null;
        if (null != ocspCrtHashAlgIdStr) {
            try {
                ocspCrtHashAlgId = Long.valueOf(ocspCrtHashAlgIdStr);
            }
            catch (NumberFormatException ex) {
                throw new ErrorCodeException("Could not parse the specified ocspCrtHashAlgId integer to filter certificates and OCSP responses: " + ex.getMessage(), 400, ex);
            }
        }
        
        
        String certTspSigAlgIdStr = req.getParameter("certTspSigAlgId");
        Long certTspSigAlgId = null;
        if (null != certTspSigAlgIdStr) {
            try {
                certTspSigAlgId = Long.valueOf(certTspSigAlgIdStr);
            }
            catch (NumberFormatException ex) {
                throw new ErrorCodeException("Could not parse the specified certTspSigAlgId integer to filter certificates and OCSP responses: " + ex.getMessage(), 400, ex);
            }
        }

        String certTspHashAlgIdStr = req.getParameter("certTspHashAlgId");
        Long certTspHashAlgId = null;
        if (null != certTspHashAlgIdStr) {
            try {
                certTspHashAlgId = Long.valueOf(certTspHashAlgIdStr);
            }
            catch (NumberFormatException ex) {
                throw new ErrorCodeException("Could not parse the specified certTspHashAlgId integer to filter certificates and OCSP responses: " + ex.getMessage(), 400, ex);
            }
        }
        
        String certTspMsgImpAlgIdStr = req.getParameter("certTspMsgImpAlgId");
        Long certTspMsgImpAlgId = null;
        if (null != certTspMsgImpAlgIdStr) {
            try {
                certTspMsgImpAlgId = Long.valueOf(certTspMsgImpAlgIdStr);
            }
            catch (NumberFormatException ex) {
                throw new ErrorCodeException("Could not parse the specified certTspMsgImpAlgId integer to filter certificates and OCSP responses: " + ex.getMessage(), 400, ex);
            }
        }
        
        String ocspTspSigAlgIdStr = req.getParameter("ocspTspSigAlgId");
        Long ocspTspSigAlgId = null;
        if (null != ocspTspSigAlgIdStr) {
            try {
                ocspTspSigAlgId = Long.valueOf(ocspTspSigAlgIdStr);
            }
            catch (NumberFormatException ex) {
                throw new ErrorCodeException("Could not parse the specified ocspTspSigAlgId integer to filter certificates and OCSP responses: " + ex.getMessage(), 400, ex);
            }
        }
        

        String ocspTspHashAlgIdStr = req.getParameter("ocspTspHashAlgId");
        Long ocspTspHashAlgId = null;
        if (null != ocspTspHashAlgIdStr) {
            try {
                ocspTspHashAlgId = Long.valueOf(ocspTspHashAlgIdStr);
            }
            catch (NumberFormatException ex) {
                throw new ErrorCodeException("Could not parse the specified ocspTspHashAlgId integer to filter certificates and OCSP responses: " + ex.getMessage(), 400, ex);
            }
        }
        
        
        String ocspTspMsgImpAlgIdStr = req.getParameter("ocspTspMsgImpAlgId");
        Long ocspTspMsgImpAlgId = null;
        if (null != ocspTspMsgImpAlgIdStr) {
            try {
                ocspTspMsgImpAlgId = Long.valueOf(ocspTspMsgImpAlgIdStr);
            }
            catch (NumberFormatException ex) {
                throw new ErrorCodeException("Could not parse the specified ocspTspMsgImpAlgId integer to filter certificates and OCSP responses: " + ex.getMessage(), 400, ex);
            }
        }
        
        String ocspRevocationReasonIdStr = req.getParameter("ocspRevocationReasonId");
        Long ocspRevocationReasonId = null;
        if (null != ocspRevocationReasonIdStr) {
            // The revocation reason id must be numeric, like the other id filters; it is later
            // stored with setOcspRevocationReasonId.
            try {
                ocspRevocationReasonId = Long.valueOf(ocspRevocationReasonIdStr);
            }
            catch (NumberFormatException ex) {
                throw new ErrorCodeException("Could not parse the specified ocspRevocationReasonId integer to filter certificates and OCSP responses: " + ex.getMessage(), 400, ex);
            }
        }
        
        Boolean isExportable = null;
        String isExportableStr = req.getParameter("isExportable");
        if (null != isExportableStr) {
            try {
                isExportable = Boolean.valueOf(isExportableStr);
            }
            catch (NumberFormatException ex) {
                throw new ErrorCodeException("Could not parse the specified isExportable boolean to filter certificates and OCSP responses: " + ex.getMessage(), 400, ex);
            }
        }
        
        
        // --- Sorting ---
        
        // certSerialNumber is the default ordering column        
        String sortColumn = null;
        // The sort column is read only without pagination. With applyPagination true, as
        // findMatchingKeys passes it, sortColumn stays null and both ordering blocks below are
        // skipped.
        if (!applyPagination) {
            sortColumn = getSortByColumn("certSerialNumber");
        }
        
        // The direction is always computed, with readSortAsc as the default, but it takes effect
        // only when a sort column was read.
        boolean sortAscending = getSortAsc(readSortAsc());

        // The same Value/Oid/TypeId/RefersToBaseCert parameters are parsed twice. The first list
        // keeps entries for the searched certificate, and the second keeps entries for its base
        // certificate.
        List<UsrCrtNameAttr> nameAttrsList = parseNameAttributes(req, false);
        List<UsrCrtNameAttr> baseCertNameAttrsList = parseNameAttributes(req, true);

        CertOcspResp searchResult = new CertOcspResp();
        try {
            // A null serial number is stored as is when the parameter is absent.
            searchResult.setCertSerialNumber(certSerialNumber);
            // Certificate expiration date interval
            if (null != certValidNotAfterEndDate) {
                if (null != certValidNotAfterBeginDate) {
		    searchResult.addDateRange(
                        "certValidNotAfter", 
                        10,
                        certValidNotAfterBeginDate, 
                        certValidNotAfterEndDate
                    );
                }
                else {
                    searchResult.addDateCriterion(
                            "certValidNotAfter", 
                            9,
                            certValidNotAfterEndDate
                    );
                }
            }
            else if (null != certValidNotAfterBeginDate) {
                searchResult.addDateCriterion(
                        "certValidNotAfter", 
                        7,
                        certValidNotAfterBeginDate
                );
            }
            
            // Certificate validity interval
            if (null != certValidNotBeforeEndDate) {
                // Same three-way choice as for certValidNotAfter, applied to the
                // certValidNotBefore column.
                if (null != certValidNotBeforeBeginDate) {
                   searchResult.addDateRange(
                        "certValidNotBefore", 
                        10,
                        certValidNotBeforeBeginDate, 
                        certValidNotBeforeEndDate
                    );
                }
                else {
                    searchResult.addDateCriterion(
                            "certValidNotBefore", 
                            9,
                            certValidNotBeforeEndDate
                    );
                }
            }
            else if (null != certValidNotBeforeBeginDate) {
                searchResult.addDateCriterion(
                        "certValidNotBefore", 
                        7,
                        certValidNotBeforeBeginDate
                );
            }
            
            
            // Certificate criteria
            
            searchResult.setCertPubKeyHex(certPubKeyHex);
            // Null ids and flags are passed to the setters as they are.
            searchResult.setCertPubKeyAlgId(certPubKeyAlgId);
            searchResult.setCertSigAlgId(certSigAlgId);
            searchResult.setCertHashAlgId(certHashAlgId);
            searchResult.setTrustedCaId(trustedCaId);
            searchResult.setAttribCert(isAttribCert);
            searchResult.setKuDigSig(isKuDigSig);
            searchResult.setKuNonRep(isKuNonRep);
            searchResult.setKuKeyEnc(isKuKeyEnc);
            searchResult.setKuDataEnc(isKuDataEnc);
            searchResult.setKuKeyAgr(isKuKeyAgr);
            searchResult.setKuKeyCertSign(isKuKeyCertSign);
            searchResult.setKuCrlSign(isKuCrlSign);
            searchResult.setKuEncipherOnly(isKuEncipherOnly);
            searchResult.setKuDecipherOnly(isKuDecipherOnly);
            searchResult.setKuTspSign(isKuTspSign);
            searchResult.setKuOcspSign(isKuOcspSign);
            searchResult.setKuTslSign(isKuTslSign);
            searchResult.setKuTlsClientAuth(isKuTlsClientAuth);
            searchResult.setKuEmailSig(isKuEmailSig);
            searchResult.setRootCert(isRootCert);
            searchResult.setBaseCertSerialNum(baseCertSerialNum);
            searchResult.setBaseOcspCrtIdIssId(baseOcspCrtIDIssId);
            
            // Certificate revocation status according to OCSP
            // The value 101 indicates that the OCSP response indicates that it is revoked.
            Long ocspCertStatus = revocationFilter.getOcspCertStatus();
            // Only the OCSP status can reach the query; the CRL flags never do. Example:
            // ocspCertStatus=5 sets status 5 on the criteria, while 101 sets nothing here and
            // leaves the selection to the revocation check in findMatchingKeys.
            if (ocspCertStatus != null && ocspCertStatus.intValue() != 101) {
                searchResult.setOcspCertStatus(ocspCertStatus);
            }
            
            // OCSP response parameters
            
            // OCSP response "thisUpdate" interval
            if (null != ocspThisUpdateEndDate) {
                // The thisUpdate, nextUpdate, producedAt and revocationTime intervals all use the
                // same 10/9/7 choice as the certificate dates.
                if (null != ocspThisUpdateBeginDate) {
		    searchResult.addDateRange(
                        "ocspThisUpdate", 
                        10,
                        ocspThisUpdateBeginDate, 
                        ocspThisUpdateEndDate
                    );
                }
                else {
                    searchResult.addDateCriterion(
                            "ocspThisUpdate", 
                            9,
                            ocspThisUpdateEndDate
                    );
                }
            }
            else if (null != ocspThisUpdateBeginDate) {
                searchResult.addDateCriterion(
                        "ocspThisUpdate", 
                        7,
                        ocspThisUpdateBeginDate
                );
            }
            
            // OCSP response "nextUpdate" interval
            if (null != ocspNextUpdateEndDate) {
                if (null != ocspNextUpdateBeginDate) {
                   searchResult.addDateRange(
                        "ocspNextUpdate", 
                        10,
                        ocspNextUpdateBeginDate, 
                        ocspNextUpdateEndDate
                    );
                }
                else {
                    searchResult.addDateCriterion(
                            "ocspNextUpdate", 
                            9,
                            ocspNextUpdateEndDate
                    );
                }
            }
            else if (null != ocspNextUpdateBeginDate) {
                searchResult.addDateCriterion(
                        "ocspNextUpdate", 
                        7,
                        ocspNextUpdateBeginDate
                );
            }
            
            // OCSP response "producedAt" interval
            if (null != ocspProducedAtEndDate) {
                if (null != ocspProducedAtBeginDate) {
                   searchResult.addDateRange(
                        "ocspProducedAt", 
                        10,
                        ocspProducedAtBeginDate, 
                        ocspProducedAtEndDate
                    );
                }
                else {
                    searchResult.addDateCriterion(
                            "ocspProducedAt", 
                            9,
                            ocspProducedAtEndDate
                    );
                }
            }
            else if (null != ocspProducedAtBeginDate) {
                searchResult.addDateCriterion(
                        "ocspProducedAt", 
                        7,
                        ocspProducedAtBeginDate
                );
            }
            
            // OCSP response "revocationTime" interval
            if (null != ocspRevocationTimeEndDate) {
                if (null != ocspRevocationTimeBeginDate) {
                   searchResult.addDateRange(
                        "ocspRevocationTime", 
                        10,
                        ocspRevocationTimeBeginDate, 
                        ocspRevocationTimeEndDate
                    );
                }
                else {
                    searchResult.addDateCriterion(
                            "ocspRevocationTime", 
                            9,
                            ocspRevocationTimeEndDate
                    );
                }
            }
            else if (null != ocspRevocationTimeBeginDate) {
                searchResult.addDateCriterion(
                        "ocspRevocationTime", 
                        7,
                        ocspRevocationTimeBeginDate
                );
            }
            
            // The OCSP, CRT and TSP algorithm ids and the reason id are copied straight from the
            // parsed parameters, null when absent.
            searchResult.setOcspSigAlgId(ocspSigAlgId);
            searchResult.setOcspHashAlgId(ocspHashAlgId);
            searchResult.setOcspCrtSigAlgId(ocspCrtSigAlgId);
            searchResult.setOcspCrtHashAlgId(ocspCrtHashAlgId);
            searchResult.setCertTspSigAlgId(certTspSigAlgId);
            searchResult.setCertTspHashAlgId(certTspHashAlgId);
            searchResult.setCertTspMsgImpAlgId(certTspMsgImpAlgId);
            searchResult.setOcspTspSigAlgId(ocspTspSigAlgId);
            searchResult.setOcspTspHashAlgId(ocspTspHashAlgId);
            searchResult.setOcspTspMsgImpAlgId(ocspTspMsgImpAlgId);
            searchResult.setOcspRevocationReasonId(ocspRevocationReasonId);
            searchResult.setExportable(isExportable);
            
            // hasOcspResp=true includes the "OcspProducedAt" attribute, false excludes it, and an
            // absent parameter does neither.
            if (null != hasOcspResp) {
                String [] attrsToFetchExplicitely= { "OcspProducedAt"};
                if (hasOcspResp.booleanValue()) {
                    searchResult.includeAttributes(attrsToFetchExplicitely);
                }
                else {
                    searchResult.excludeAttributes(attrsToFetchExplicitely);
                }
            }
            
            // isOcspRespSigned works the same way on the "ocspResp" attribute.
            if (null != isOcspRespSigned) {
                String [] attrsToFetchExplicitely= { "ocspResp"};
                if (isOcspRespSigned.booleanValue()) {
                    searchResult.includeAttributes(attrsToFetchExplicitely);
                }
                else {
                    searchResult.excludeAttributes(attrsToFetchExplicitely);
                }
            }
            
            for (UsrCrtNameAttr uca: nameAttrsList) {
                UsrCrtNameAttr newUca= new UsrCrtNameAttr();
                // Each attribute gets its own fresh linked UsrCrtNameAttr before joining, so no
                // two join entries share a linked object.
                uca.setLinkedAttr(newUca);
                // Joins on the row's own serial number and issuer id, so these attributes are
                // matched against the searched certificate.
                searchResult.joinAttribute(
                    uca,
                    new String [] {"certSerialNumber", "ocspCertIDIssuerId"},
                    new String [] {"certSerialNumber", "ocspCertIDIssuerId"}
                );
            }
	
            for (UsrCrtNameAttr uca: baseCertNameAttrsList) {
                UsrCrtNameAttr newUca= new UsrCrtNameAttr();
                uca.setLinkedAttr(newUca);
                // Joins the row's base-certificate key (baseCertSerialNum, baseOcspCrtIDIssId) to
                // the attribute's certificate key, so these attributes are matched against the
                // base certificate instead.
                searchResult.joinAttribute(
                    uca,
                    new String [] {"baseCertSerialNum", "baseOcspCrtIDIssId"},
                    new String [] {"certSerialNumber", "ocspCertIDIssuerId"}
                );
            }

            // Evidence value expire date interval
            if (null != cryptAlgEvidenceExpireEndDate || null != cryptAlgEvidenceExpireBeginDate) {
                // An evidence expiry interval with only one bound is enough to trigger this, but
                // at least one of the two RefersTo flags must be true. For example, a begin date
                // with both flags false ends at the exception below, which the catch then wraps
                // into a StatusException.
                if (cryptAlgEvidenceExpireRefersToCert || cryptAlgEvidenceExpireRefersToOcsp) {
                    CryptoAlgDao.buildSearchClauseForExpiringAlgorithms(searchResult, cryptAlgEvidenceExpireBeginDate, cryptAlgEvidenceExpireEndDate, cryptAlgEvidenceExpireRefersToCert, cryptAlgEvidenceExpireRefersToOcsp);
                }
                else {
                    throw new ErrorCodeException("If an evidence value expiration date interval was specified then it also has to be specified whether it refers to the certificate (and its timestamp) or to the OCSP response (and its timestamp) or both of them.", 400);    
                }
            }
            
            // The column name from the request becomes the start of the ORDER BY text. For
            // example, ocspThisUpdate sorted descending gives "ocspThisUpdate DESC".
            if (null != sortColumn) {
                // Sorting by the CA sorts by the CA's name
                String orderByClause;
                if ("trustedCAId".equalsIgnoreCase(sortColumn)) {
                    orderByClause = "b.name";
                }
                else {
                    orderByClause = sortColumn;
                }
                // The direction keyword is appended to whichever expression was chosen, including
                // "b.name" for the CA case.
                searchResult.setOrderBy(orderByClause + " " + (sortAscending ? "ASC" : "DESC"));		
            }
        
            // Criteria object for the sort columns
            CertOcspResp sortCriteria = new CertOcspResp();
            // This part is set even if no specific sorted search is applied.
            sortCriteria.setCertSerialNumber("");
            sortCriteria.setOcspCertIdIssuerId(1L);
            if (null != sortColumn) {
		// Mark the column named by the ordering column name
		if ("certValidNotAfter".equalsIgnoreCase(sortColumn)) {
                    sortCriteria.setSortCertNotAfter(new Date());
                }
                else if ("certValidNotBefore".equalsIgnoreCase(sortColumn)) {
                    sortCriteria.setSortCertNotBefore(new Date());
                }
		else if ("trustedCAId".equalsIgnoreCase(sortColumn)) {
                    // Sorting by CA adds a join on trustedCaId to a TrustedCA whose parent CA has
                    // its name set. The join goes onto the search criteria itself and not onto
                    // sortCriteria, unlike the other sort columns.
                    TrustedCA visibleOfSearchedCert = new TrustedCA();
                    TrustedCA parentCaOfSearchedCert = new TrustedCA();
                    parentCaOfSearchedCert.setName("");
                    visibleOfSearchedCert.setParentCa(parentCaOfSearchedCert);
                    searchResult.joinAttribute(
                        visibleOfSearchedCert,
                        new String [] {"trustedCaId"},
                        new String [] {"trustedCaId"}
                    );
                }
		else if ("ocspCertStatus".equalsIgnoreCase(sortColumn)) {
                    sortCriteria.setOcspCertStatus(1L);
                }
                else if ("ocspThisUpdate".equalsIgnoreCase(sortColumn)) {
                    sortCriteria.setSortOcspThisUpdate(new Date());
                }
                else if ("ocspNextUpdate".equalsIgnoreCase(sortColumn)) {
                    sortCriteria.setSortOcspNextUpdate(new Date());
                }
                else if ("ocspProducedAt".equalsIgnoreCase(sortColumn)) {
                    sortCriteria.setSortOcspProducedAt(new Date());
                }
                else if ("ocspRevocationTime".equalsIgnoreCase(sortColumn)) {
                    sortCriteria.setSortOcspRevocationTime(new Date());
                }
                else if ("ocspRevocationReason".equalsIgnoreCase(sortColumn)) {
                    sortCriteria.setOcspRevocationReasonId(1L);
                }
                else if ("isAttribCert".equalsIgnoreCase(sortColumn)) {
                    sortCriteria.setAttribCert(Boolean.FALSE);
                }
                else if ("baseCertSerialNum".equalsIgnoreCase(sortColumn)) {
                    sortCriteria.setBaseCertSerialNum("");
                }
            }
            // Attached after every marker is set, so the sort criteria are complete when the
            // search object is returned.
            searchResult.setSortCriteria(sortCriteria);
        }
        catch (Exception ex) {
            // Wrapping keeps the original exception as the cause, but it turns any status code it
            // carried into a StatusException.
            throw new StatusException("Could not assemble the SQL selection to build the filtered list of certificates and OCSP responses: " + ex.getMessage(), ex);
        }
        return searchResult;
    }

    
     /**
      * Returns null when the parameter is absent. Otherwise Boolean.valueOf maps "true" in any
      * case to true and all other text to false, so "TRUE" gives true and "1" gives false.
      */
     private static Boolean parseOptionalBoolean(HttpRequest3 req, String searchCriterionName) throws ErrorCodeException {
        Boolean result = null;
        String str = req.getParameter(searchCriterionName);
        if (null != str) {
            try {
                result = Boolean.valueOf(str);
            }
            catch (NumberFormatException ex) {
                throw new ErrorCodeException("Could not parse the specified " + searchCriterionName + " boolean to filter certificates and OCSP responses: " + ex.getMessage(), 400, ex);
            }
        }
        return result;
    }
    
    /*
     * Parses the user certificate name attribute search criteria from the request parameters
     * Value, Oid, TypeId and RefersToBaseCert, each a comma separated list optionally enclosed in brackets.
     */
    private static List<UsrCrtNameAttr> parseNameAttributes(HttpRequest3 req, boolean searchInBaseCert) throws ErrorCodeException 
    {
	// The list is returned empty when no name-attribute parameters are given, so callers can loop
	// over it without a null check.
	LinkedList<UsrCrtNameAttr> nameAttrsList = new LinkedList<>();	
        
	String valueStr = req.getParameter("Value");
        String[] value = null;
        if (valueStr != null) {
            // At most one leading "[" and one trailing "]" are stripped, each on its own, so
            // "[CN,O]" and "CN,O]" both become "CN,O" before splitting on commas.
            if (valueStr.startsWith("[")) {
                valueStr = valueStr.substring(1);
            }
            if (valueStr.endsWith("]")) {
                valueStr = valueStr.substring(0, valueStr.length() - 1);
            }
            value = StringUtils.split(valueStr, ',', false);
        }

	String oidStr = req.getParameter("Oid");
        String[] oid = null;
        if (oidStr != null) {
            if (oidStr.startsWith("[")) {
                oidStr = oidStr.substring(1);
            }
            if (oidStr.endsWith("]")) {
                oidStr = oidStr.substring(0, oidStr.length() - 1);
            }
            oid = StringUtils.split(oidStr, ',', false);
        }
        
	String typeIdStr = req.getParameter("TypeId");
        String[] typeId = null;
        if (typeIdStr != null) {
            if (typeIdStr.startsWith("[")) {
                typeIdStr = typeIdStr.substring(1);
            }
            if (typeIdStr.endsWith("]")) {
                typeIdStr = typeIdStr.substring(0, typeIdStr.length() - 1);
            }
            typeId = StringUtils.split(typeIdStr, ',', false);
        }
        
	String refersToBaseCertStr = req.getParameter("RefersToBaseCert");
        String[] refersToBaseCert = null;
        if (refersToBaseCertStr != null) {
            if (refersToBaseCertStr.startsWith("[")) {
                refersToBaseCertStr = refersToBaseCertStr.substring(1);
            }
            if (refersToBaseCertStr.endsWith("]")) {
                refersToBaseCertStr = refersToBaseCertStr.substring(0, refersToBaseCertStr.length() - 1);
            }
            refersToBaseCert = StringUtils.split(refersToBaseCertStr, ',', false);
        }
        
        
        // All four absent means no name filter, and an empty list is returned.
        if (value == null && oid == null && typeId == null && refersToBaseCert == null) {
            return nameAttrsList;
        }
        
        // The four arrays work as parallel columns, so supplying only some of them is a 400 error.
        if (value == null || oid == null || typeId == null || refersToBaseCert == null) {
            throw new ErrorCodeException("Could not parse the specified values to filter certificates and OCSP responses. One parameter array is null. ", 400);
        }
        // Entry j of each array describes one criterion, so all four arrays need the same length.
        // For example, two Values with one Oid is refused.
        if (value.length != oid.length || value.length != typeId.length || value.length != refersToBaseCert.length) {
            throw new ErrorCodeException("Could not parse the specified values to filter certificates and OCSP responses. One parameter has not enough values.", 400);
        }
	
        for (int j= 0; j < value.length; j++) {
            // Only "true" in any case selects the base certificate; any other text, such as "yes",
            // counts as the searched certificate.
            boolean searchBase = Boolean.parseBoolean(refersToBaseCert[j]);

            // Search only in the base or in the revoked certificate
            if (searchInBaseCert != searchBase) {
                continue;
            }
            
            Long nameType;
            try {
                // The name type id must be numeric. The 400 message names the bad text, such as
                // "CN".
                nameType = Long.valueOf(typeId[j]);
            }
            catch (NumberFormatException ex) {
                throw new ErrorCodeException("Could not parse the specified " + typeId[j] + " (integer) to filter certificates and OCSP responses: " + ex.getMessage(), 400, ex);
            }

            String oidStr2 = oid[j];
            // An empty OID entry becomes null, so the attribute carries no OID.
            if (oidStr2 != null && oidStr2.isEmpty()) {
                oidStr2 = null;
            }
            
            String nameValue = value[j];
            // Unlike the OID, each value is mandatory; an empty entry is a 400 error.
            if (null == nameValue || nameValue.isEmpty()) {
                throw new ErrorCodeException("Missing the parameter " + value[j] + " (string) to filter certificates and OCSP responses.", 400);
            }
    
            UsrCrtNameAttr usrCrtNameAttr = new UsrCrtNameAttr();
            usrCrtNameAttr.setNameTypeId(nameType);
            usrCrtNameAttr.setOid(oidStr2);
            
            try {
                // The value is upper-cased and wrapped in percent signs, so "alice" becomes
                // "%ALICE%". The codes 5 and 24 are passed to UsrCrtNameAttr as given, and a
                // failure in either call becomes a 400 error naming the value.
                usrCrtNameAttr.addCondition("value", 5, "%" + nameValue.toUpperCase() + "%");
		usrCrtNameAttr.setOrdering("value", 24);
            }
            catch (Exception ex) {
                throw new ErrorCodeException("The parameter value " + nameValue + " (string) to filter certificates and OCSP responses is not valid: " + ex.getMessage(), 400, ex);
            }
            nameAttrsList.add(usrCrtNameAttr);
            // One verbose log line is written for each criterion kept, saying whether it applies
            // to the base certificate.
            Logger.logVerbose("Search criterion: Name type = " + nameType + ", OID = " + oidStr2 + ", value = " + nameValue + " in the " + (searchInBaseCert ? " base certificate of " : "") + "searched certificate.");
	}
        // The list holds the kept criteria in request order.
        return nameAttrsList;
    }
    
}
