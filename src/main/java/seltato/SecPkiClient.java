/*
 * Client for the SecPKI REST API, covering smartcard profiles, certificate profiles, ID profiles,
 * certificate issuance and smartcard registration and lookup. Each public call builds a URL under
 * baseUrl, sends it through sendRequest, which adds the bearer Authorization header, and passes
 * the body to parseJsonResponse, which fails on any errorcode or errormsg the server reports.
 * Private parse helpers then map JSON objects onto business objects, turning numbers sent as
 * strings into Long values and raising ParseException for any that are not integers. Transport
 * failures surface as StatusException, and malformed or error responses as ParseException. The
 * client holds only immutable configuration set in the constructor, and its calls share no other
 * state.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.SmartCrdCertProf;
import welroren.ca.certmanage.bo.Smartcard;
import welroren.ca.certmanage.bo.SmartcardProfile;
import welroren.user.bo.IdProfile;

/**
 * The SecPKI client to consume its HTTP Rest API.
 */
public class SecPkiClient {
    
    /**
     * Endpoint paths beginning with "/rest/" are appended to this prefix as-is, with nothing
     * inserted between them.
     */
    private String        baseUrl;
    private TlsSessionCache httpConfig;
    /**
     * When null, requests go out with no Authorization header.
     */
    private String        bearerToken;
    /**
     * Handed to every HttpRequest.httpRequest call, together with httpConfig.
     */
    boolean               validateCertificates;

    /**
     * Create the {@link SecPkiClient} to access SecPKI.
     * @param baseUrl The URL prefix to access the SecPKI HTTP API.
     * @param bearerToken Optional: The token to send as the bearer token in the
     * "Authorization" HTTP header.
     */
    public SecPkiClient(String baseUrl, TlsSessionCache httpConfig, String bearerToken, boolean validateCertificates) {
        this.baseUrl = baseUrl;
        this.httpConfig = httpConfig;
        this.bearerToken = bearerToken;
        this.validateCertificates = validateCertificates;
    }
    
    /**
     * Shared transport for every endpoint: merges the auth header into the caller's headers and
     * wraps any failure in a StatusException that carries the URL.
     */
    private final HttpResponse sendRequest(String url, String method, 
            Map<String,String> headers, byte[] body, String contentType,
            boolean cacheable) throws StatusException {
        Map<String,String> headers1 = headers;
        if (null != bearerToken) {
            // Collections.singletonMap is immutable, so it is used directly only when the caller
            // passed no headers and is otherwise copied into a new map.
            Map<String,String> authHeader = Collections.singletonMap("Authorization", "Bearer "+bearerToken);
            if (null == headers) {
                headers1 = authHeader;
            } else {
                // Copying into a fresh HashMap leaves the caller's map untouched, and because the
                // auth entry is put last it replaces any Authorization header the caller supplied.
                headers1 = new HashMap<>();
                headers1.putAll(headers);
                headers1.putAll(authHeader);
            }
        }
        try {
            return HttpRequest.httpRequest(url, method, headers1, body, contentType, 
                    cacheable, this.validateCertificates,
                    this.httpConfig, 0, Integer.MAX_VALUE,
                    null, false);
        } catch (Exception e) {
            throw new StatusException("Failed to send the request to SecPKI at '"+url+"' authenticated with a bearer token: "+e.getMessage(), 
                    e);
        }
    }
    
    /**
     * Lists the active smartcard profiles
     * (GET /rest/v1/SmartcardProfile/ActiveAssignedToUserOnly)
     * @return A Collection of {@link SmartcardProfile}.
     * @throws StatusException On errors.
     */
    public Collection<SmartcardProfile> listActiveSmartcardProfiles() throws StatusException, ParseException {
        // The response is a JSON object whose keys are arbitrary names and whose values are
        // profile objects, so the keys are read only to reach those values.
        String url = this.baseUrl + "/rest/v1/SmartcardProfile/ActiveAssignedToUserOnly";
        Map<String,String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        HttpResponse response;
        try {
            // sendRequest already wraps its own failures, so this catch wraps them again with a
            // message naming the endpoint.
            response = sendRequest(url, "GET", headers, null, "application/json",
                    false);
        } catch (Exception e) {
            throw new StatusException("SecPKI smartcard profile list request '"+url+"' failed: "+e.getMessage(), e);
        }
        JsonObject jSmartcardProfiles = parseJsonResponse(response);
        Collection<String> processNames = jSmartcardProfiles.keySet();
        Collection<SmartcardProfile> result = new ArrayList<>(processNames.size());
        for (String processName : processNames) {
            JsonObject j;
            try {
                // A value that is not a JSON object raises JsonTypeException, which becomes a
                // ParseException after the full response has been logged.
                j = jSmartcardProfiles.getObject(processName);
            } catch (JsonTypeException e) {
                Logger.logException(e, "SecPKI's smartcard profile list JSON response: " + jSmartcardProfiles);
                throw new ParseException("SecPKI's smartcard profile list JSON response contains an unsupported JSON Object type "
                        + e.getMessage(), 1);
            }
            // The full response is passed along only so that parse errors can be logged with their
            // context.
            result.add(parseSmartcardProfile(j, jSmartcardProfiles));
        }
        return result;
    }
    
    /**
     * Reads one smartcard profile object whose numeric fields arrive as strings; jResponse is used
     * only in log messages.
     */
    private static SmartcardProfile parseSmartcardProfile(JsonObject j, JsonObject jResponse)
            throws ParseException {
        String tokenLabel = j.getString("tokenlabel");
        String defaultSecOfficerPin = j.getString("defaultsecoficrpin");
        String profileName = j.getString("profilename");
        String strId = j.getString("id");
        Long id;
        try {
            // Long.valueOf also throws on null, so a missing "id" is reported as a non-integer ID
            // just like "abc" would be.
            id = Long.valueOf(strId);
        } catch (Exception e) {
            Logger.logException(e, "SecPKI's smartcard profile list JSON response: " + jResponse);
            throw new ParseException("SecPKI's smartcard profile list JSON response contains the smartcard profile ID '"+strId
                    +"' which is no integer: "+e.getMessage(), 1);
        }
        String strUserPinLen = j.getString("userpinlen");
        Long userPinLen;
        try {
            // As with the ID, a missing or non-numeric "userpinlen" fails the whole parse.
            userPinLen = Long.valueOf(strUserPinLen);
        } catch (Exception e) {
            Logger.logException(e, "SecPKI's smartcard profile list JSON response: " + jResponse);
            throw new ParseException("SecPKI's smartcard profile list JSON response contains the smartcard profile user PIN length '"+strUserPinLen
                    +"' which is no integer: "+e.getMessage(), 1);
        }
        String genRandomUserPin0 = j.getString("genrandomuserpin");
        // A missing flag counts as false, and Boolean.valueOf is true only for "true" in any
        // letter case, so "yes" or "1" also give false.
        Boolean genRandomUserPin = (null == genRandomUserPin0) ? Boolean.FALSE : Boolean.valueOf(genRandomUserPin0);
        SmartcardProfile bo = new SmartcardProfile();
        bo.setId(id);
        bo.setUserPinLen(userPinLen);
        bo.setTokenLabel(tokenLabel);
        bo.setProfileName(profileName);
        bo.setDefaultSecOfficerPin(defaultSecOfficerPin);
        bo.setGenRandomUserPin(genRandomUserPin);
        return bo;
    }
    
    /**
     * Lists the certificate profile relations of a smartcard profile
     * (GET /rest/v1/SmartcardProfile/id)
     * @param id Smartcard profile ID.
     * @return A Collection of {@link SmartCrdCertProf}.
     * @throws StatusException On errors.
     */
    public Collection<SmartCrdCertProf> getSmartcardCertProfiles(long id)
            throws StatusException, ParseException {
        // The numeric ID is appended as a path segment.
        String url = this.baseUrl + "/rest/v1/SmartcardProfile/" + id;
        Map<String,String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        HttpResponse response;
        try {
            response = sendRequest(url, "GET", headers, null, "application/json",
                    false);
        } catch (Exception e) {
            throw new StatusException("SecPKI smartcard profile details request '"+url+"' failed: "+e.getMessage(), e);
        }
        JsonObject jObject = parseJsonResponse(response);
        // The parse also builds each linked CertProfile, but only the relation objects, the map
        // keys, are returned here.
        return parseSmartcardCertProfiles(jObject, id).keySet();
    }
    
    /**
     * Maps each entry of the "sccertprofiles" object to a relation holding the labels and
     * certificate profile ID, paired with that profile's parsed details; id appears only in log
     * and error messages.
     */
    private static Map<SmartCrdCertProf,CertProfile> parseSmartcardCertProfiles(JsonObject jObject, long id) throws ParseException {
        JsonObject js;
        try {
            js = jObject.getObject("sccertprofiles");
        } catch (JsonTypeException e) {
            Logger.logException(e, "SecPKI's smartcard profile details '"+id+"' JSON response: " + jObject);
            throw new ParseException("SecPKI's smartcard profile details '"+id+"' JSON response contains an unsupported JSON Object type "
                    + e.getMessage(), 1);
        }
        // A response without the "sccertprofiles" object is rejected outright instead of giving an
        // empty result.
        if (null == js) throw new ParseException("Missing sccertprofiles in SecPKI's smartcard profile details '"+id+"' JSON response: " + jObject, 
                1);
        Collection<String> processNames = js.keySet();
        Map<SmartCrdCertProf,CertProfile> result = new HashMap<>(processNames.size());
        for (String processName : processNames) {
            JsonObject j;
            try {
                j = js.getObject(processName);
            } catch (JsonTypeException e) {
                Logger.logException(e, "SecPKI's smartcard profile details '"+id+"' JSON response: " + jObject);
                throw new ParseException("SecPKI's smartcard profile details '"+id+"' JSON response contains an unsupported JSON Object type in sccertprofiles "
                        + e.getMessage(), 1);
            }
            String certLabel = j.getString("certlabel");
            String keyLabel = j.getString("keylabel");
            String strCertProfileId = j.getString("certprofileid");
            Long certProfileId;
            try {
                // Long.valueOf throws on a missing value as well, so every relation must name an
                // integer certificate profile ID.
                certProfileId = Long.valueOf(strCertProfileId);
            } catch (Exception e) {
                Logger.logException(e, "SecPKI's smartcard profile details '"+id+"' JSON response: " + jObject);
                throw new ParseException("SecPKI's smartcard profile details '"+id+"' JSON response contains the certificate profile ID '"+strCertProfileId
                        +"' in sccertprofiles which is no integer: "+e.getMessage(), 1);
            }
            SmartCrdCertProf rel = new SmartCrdCertProf();
            rel.setCertLabel(certLabel);
            rel.setKeyLabel(keyLabel);
            rel.setCertProfileId(certProfileId);
            JsonObject jCertProf;
            try {
                jCertProf = j.getObject("certprofiledetails");
            } catch (JsonTypeException e) {
                Logger.logException(e, "SecPKI's smartcard profile details '"+id+"' JSON response: " + jObject);
                throw new ParseException("SecPKI's smartcard profile details '"+id+"' JSON response contains an unsupported JSON Object type in certprofiledetails "
                        + e.getMessage(), 1);
            }
            // The CertProfile takes its ID from the relation's certprofileid, because
            // parseCertProfile never reads an ID from the JSON.
            CertProfile certProfile = parseCertProfile(jCertProf, certProfileId.longValue());
            result.put(rel, certProfile);
        }
        return result;
    }
    
    /**
     * Get the {@link CertProfile} by the ID
     * (GET /rest/v1/CertProfile/id)
     * @param id The {@link CertProfile} ID
     * @return The {@link CertProfile}.
     * @throws StatusException On errors.
     */
    public CertProfile getCertProfile(long id)
            throws StatusException, ParseException {
        // Same request pattern as the smartcard profile lookup, with the profile ID as the last
        // path segment.
        String url = this.baseUrl + "/rest/v1/CertProfile/" + id;
        Map<String,String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        HttpResponse response;
        try {
            response = sendRequest(url, "GET", headers, null, "application/json",
                    false);
        } catch (Exception e) {
            throw new StatusException("SecPKI certificate profile details request '"+url+"' failed: "+e.getMessage(), e);
        }
        JsonObject jObject = parseJsonResponse(response);
        // The requested ID is passed in because the returned CertProfile's ID is set from this
        // argument, not from the response.
        return parseCertProfile(jObject, id);
    }
    
    /**
     * Builds a CertProfile from string fields, where each *Sel field and each other numeric field
     * goes through parseLongField and becomes null when absent.
     */
    private static CertProfile parseCertProfile(JsonObject j, long id)
            throws ParseException {
        CertProfile bo = new CertProfile();
        Long rsaKeyBits = parseLongField(j, "rsakeybits");
        String eccCurveOid = j.getString("ecccurveoid");
        // The key type must be unambiguous: "rsakeybits" = "2048" with no "ecccurveoid" gives an
        // RSA profile, a curve OID alone gives an ECC profile, and having neither or both fails.
        if (null == rsaKeyBits && null == eccCurveOid) throw new ParseException(
                "A certificate profile must contain either the number of RSA key bits or the ECC curve OID.",
                0);
        if (null != rsaKeyBits && null != eccCurveOid) throw new ParseException(
                "A certificate profile must contain either the number of RSA key bits or the ECC curve OID, not both of them.",
                0);
        bo.setRsaKeyBits(rsaKeyBits);
        bo.setEccCurveOid(eccCurveOid);
        bo.setProfileName(j.getString("profilename"));
        bo.setCustomer(j.getString("customer"));
        bo.setValidDays(parseLongField(j, "validdays"));
        bo.setHashAlgId(parseLongField(j,"hashalgid"));
        bo.setSerialNumberSel(parseLongField(j,"serialnumbersel"));
        bo.setCommonNameVal(j.getString("commonnameval"));
        bo.setCommonNameSel(parseLongField(j,"commonnamesel"));
        bo.setGivenNameVal(j.getString("givennameval"));
        bo.setGivenNameSel(parseLongField(j,"givennamesel"));
        bo.setSurnameVal(j.getString("surnameval"));
        bo.setSurnameSel(parseLongField(j,"surnamesel"));
        bo.setTitleVal(j.getString("titleval"));
        bo.setTitleSel(parseLongField(j,"titlesel"));
        bo.setCountryNameVal(j.getString("countrynameval"));
        bo.setCountryNameSel(parseLongField(j,"countrynamesel"));
        bo.setStateOrProvinceVal(j.getString("stateorprovinceval"));
        bo.setStateOrProvinceSel(parseLongField(j,"stateorprovincesel"));
        bo.setLocalityNameVal(j.getString("localitynameval"));
        bo.setLocalityNameSel(parseLongField(j,"localitynamesel"));
        bo.setStreetAddressVal(j.getString("streetaddressval"));
        bo.setStreetAddressSel(parseLongField(j,"streetaddresssel"));
        bo.setPostalCodeVal(j.getString("postalcodeval"));
        bo.setPostalCodeSel(parseLongField(j,"postalcodesel"));
        bo.setOrgNameVal(j.getString("orgnameval"));
        bo.setOrgNameSel(parseLongField(j,"orgnamesel"));
        bo.setOrgUnitNameVal(j.getString("orgunitnameval"));
        bo.setOrgUnitNameSel(parseLongField(j,"orgunitnamesel"));
        bo.setSanRfc822NameVal(j.getString("sanrfc822nameval"));
        bo.setSanRfc822NameSel(parseLongField(j,"sanrfc822namesel"));
        bo.setSanDnsNamesMax(parseLongField(j,"sandnsnamesmax"));
        bo.setUsrPrincipalNameVal(j.getString("usrprinciplnameval"));
        bo.setUsrPrincipalNameSel(parseLongField(j,"usrprinciplnamesel"));
        bo.setRestrictionVal(j.getString("restrictionval"));
        bo.setRestrictionSel(parseLongField(j,"restrictionsel"));
        bo.setOcspUrlVal(j.getString("ocspurlval"));
        bo.setOcspUrlSel(parseLongField(j,"ocspurlsel"));
        bo.setCrlDistPointVal(j.getString("crldistpointval"));
        bo.setCrlDistPointSel(parseLongField(j,"crldistpointsel"));
        // Set last, from the argument, so the JSON response needs no ID field.
        bo.setId(Long.valueOf(id));
        return bo;
    }
    
    /**
     * Gets the ID profile with the given SecSign ID name.
     * (GET /rest/v1/SmartcardProfile/SecSignId)
     */
    public IdProfile getIdProfileBySecSignName(String secSignName)
            throws StatusException, ParseException {
        // The name is URL-encoded so that characters such as '&' or spaces cannot break the query,
        // and forbidRevokedLdapUser=true is always sent.
        String url = this.baseUrl + "/rest/v1/SmartcardProfile/SecSignId?name=" + StringUtils.urlEncode(secSignName)
                + "&forbidRevokedLdapUser=true";
        Map<String,String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        HttpResponse response;
        try {
            response = sendRequest(url, "GET", headers, null, "application/json",
                    false);
        } catch (Exception e) {
            throw new StatusException("SecPKI SecSign ID profile details request '"+url+"' failed: "+e.getMessage(), e);
        }
        JsonObject jResponse = parseJsonResponse(response);
        JsonObject jIdProfile;
        try {
            // The response is keyed by the requested name, so the profile object is looked up
            // under that name.
            jIdProfile = jResponse.getObject(secSignName);
        } catch (Exception e) {
            throw new StatusException("Could not parse '"+secSignName+"' in SecPKI SecSign ID profile response '"+jResponse+"': "
                    +e.getMessage(), e);
        }
        // If there is no entry for the name, parseIdProfile receives null and raises a
        // ParseException.
        return parseIdProfile(jIdProfile, jResponse);
    }
    
    /**
     * Maps an ID profile object field by field; only "useridid" is numeric, and every other field
     * is copied as a string or null.
     */
    private static IdProfile parseIdProfile(JsonObject j, JsonObject jResponse)
            throws ParseException {
        // This null check is what turns a missing profile into a ParseException for both
        // getIdProfileBySecSignName and getSmartcardForRenewal.
        if (j == null) {
            throw new ParseException("The IdProfile is missing in SecPKI SecSign ID profile response '"+jResponse, 
                    0);
        }
        IdProfile bo = new IdProfile();
        bo.setMailSalutation(j.getString("mailsalutation"));
        bo.setCountry(j.getString("country"));
        bo.setState(j.getString("state"));
        bo.setZipCode(j.getString("zip"));
        bo.setLastName(j.getString("lastname"));
        bo.setBirthPlace(j.getString("birthplace"));
        bo.setFirstName(j.getString("firstname"));
        bo.setCity(j.getString("city"));
        bo.setTitle(j.getString("title"));
        bo.setCompanyName(j.getString("company"));
        bo.setEmailAddress(j.getString("email"));
        bo.setBirthCountry(j.getString("birthcountry"));
        bo.setDepartment(j.getString("department"));
        bo.setMobilPhoneNr(j.getString("mobilephonenr"));
        bo.setMiddleName(j.getString("middlename"));
        bo.setAddress1(j.getString("address1"));
        bo.setAddress2(j.getString("address2"));
        bo.setUserIdId(parseLongField(j, "useridid"));
        bo.setUserPrincipalName(j.getString("upn"));
        bo.setAdObjectGUID(j.getString("adguid"));
        bo.setAdObjectSid(j.getString("adsid"));
        return bo;
    }
    
    /**
     * Requests a certificate for a smartcard. (POST /rest/v1/SoftKey)
     * @param certProfile The certificate profile ID.
     * @param csrPem The PEM encoded CSR.
     * @param csrfToken The CSRF Token.
     * @param renewalAuthCode Optional: The renewal authentication code.
     * @return The requested end entity certificate.
     * @throws StatusException On errors.
     */
    public X509CertImpl requestCertificate(
            Long certProfile, String csrPem, String csrfToken, String renewalAuthCode)
                    throws StatusException, ParseException {
        // The request body is a flat JSON object, and renewalAuthCode is added only when one is
        // given, so a first issuance omits the key.
        Map<String,Object> jRequest = new HashMap<String,Object>();
        if (null != renewalAuthCode) {
            jRequest.put("renewalAuthCode", renewalAuthCode);
        }
        jRequest.put("cert_profile", certProfile);
        jRequest.put("csr_pem", csrPem);
        // The two boolean flags are always sent with these fixed values for smartcard
        // certificates.
        jRequest.put("insert_softsignunit_into_database", Boolean.FALSE);
        jRequest.put("cert_is_for_smartcard", Boolean.TRUE);
        String requestBody = JsonFormatter.toJson(jRequest);
        byte[] body = requestBody.getBytes(StandardCharsets.UTF_8);
        String url = this.baseUrl + "/rest/v1/SoftKey";
        Map<String,String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        // The CSRF token travels as a header, next to the bearer token that sendRequest adds.
        headers.put("x-csrf-token", csrfToken);
        HttpResponse response;
        try {
            response = sendRequest(url, "POST", headers, body, "application/json",
                    false);
        } catch (Exception e) {
            throw new StatusException("SecPKI request certificate request '"+url+"' failed: "+e.getMessage(), e);
        }
        JsonObject jAttribs = parseJsonResponse(response);
        // The certificate bundle arrives as base64 text under "p7bfile", and without it there is
        // nothing to return.
        String base64p7b = jAttribs.getString("p7bfile");
        if (null == base64p7b) {
            throw new StatusException("SecPKI request certificate request at '"+url+"' did not return a certificate in p7b format.");
        }
        HttpResponse[] b;
        try {
            // The text is base64-decoded and then PEM-decoded into blocks, each of which exposes
            // its payload through getBody.
            b = CertificateHashUtil.decodePem(Base64Codec.decode(base64p7b));
        } catch (ParseException e) {
            throw new StatusException("Could not PEM decode the p7b certificate received from '"+url+"': "+e.getMessage(), e);
        }
        if (b == null) {
            throw new StatusException("No p7b certificate found in the PEM decoded data from '"+url+"'.");
        }
        // Only the first decoded block is read, and its body is the CMS SignedData holding the
        // certificates.
        byte[] cmsMessage = b[0].getBody();
        ArchiveSignedData asd;
        try {
            asd = new ArchiveSignedData(cmsMessage);
        } catch (Exception e) {
            throw new StatusException("Could not parse the PEM decoded p7b certificate received from '"+url+"': "+e.getMessage(), e);
        }
        // An end entity certificate is one that issued no other certificate in the bundle.
        Set<Object> issuerNames = new HashSet<>();
        // The collected issuer names are compared with subject names below using their equals and
        // hashCode methods.
        for (X509CertImpl cert : asd.getCertificates(0)) {
            issuerNames.add(cert.getIssuer());
        }
        ArrayList<X509CertImpl> endEntityCertificates = new ArrayList<>();
        for (X509CertImpl cert : asd.getCertificates(0)) {
            if (!issuerNames.contains(cert.getSubject())) endEntityCertificates.add(cert);
        }
        // Zero leaves or more than one make the bundle ambiguous, so exactly one is required.
        if (endEntityCertificates.size() != 1) {
            throw new StatusException("Received end entity certificates from '"+url+"' instead of 1.");
        }
        return endEntityCertificates.get(0);
    }
    
    /**
     * Register a smartcard with SecPKI.
     * (POST /rest/v2/Smartcard)
     * @param smartcard The smartcard to be registered.
     * @param smartcardUserName Optional: The smartcard user name.
     * @param smartcardUserPin Optional: The smartcard user PIN.
     * @param profileRefs The certificates on the smartcard together with
     * their certificate profile IDs.
     * @param csrfToken The CSRF Token.
     * @param renewalAuthCode Optional: The renewal authentication code.
     * @return The PIN letter.
     * @throws StatusException On errors.
     */
    public String registerSmartcard(Smartcard smartcard,
            String smartcardUserName, String smartcardUserPin,
            List<ProfileRef> profileRefs, String csrfToken, 
            String renewalAuthCode) throws StatusException,
            ParseException {
        // Builds a flat JSON object from the smartcard's attributes, with optional keys added only
        // when their values are non-null.
        Map<String,Object> bo = new HashMap<String,Object>();
        if (null != renewalAuthCode) {
            bo.put("renewalAuthCode", renewalAuthCode);
        }
        bo.put("scserialnumber", smartcard.getSerialNumber());
        bo.put("scmanufacturer", smartcard.getManufacturer());
        bo.put("scmodel", smartcard.getModel());
        bo.put("schardwareversion", smartcard.getHardwareVersion());
        bo.put("scfirmwareversion", smartcard.getFirmwareVersion());
        bo.put("scminpinlen", smartcard.getMinPinLen());
        bo.put("scmaxpinlen", smartcard.getMaxPinLen());
        bo.put("securityofficerpin", smartcard.getSecurityOfficerPin());
        bo.put("smartcardprofileid", smartcard.getSmartcardProfileId());
        if (null != smartcardUserName) {
            bo.put("smartcardusername", smartcardUserName);
        }
        if (null != smartcardUserPin) {
            bo.put("smartcarduserpin", smartcardUserPin);
        }
        // The certificates are numbered from 0 in list order, so the first ProfileRef yields
        // "cert-0" and "certprofileid-0", the second "cert-1" and "certprofileid-1", and so on,
        // keeping each certificate paired with its profile ID.
        int num = 0;
        for (ProfileRef profileRef : profileRefs) {
            // Each certificate is sent as its DER encoding in base64.
            byte[] certDer = profileRef.getCertificate().getEncoded();
            String certDer64 = Base64Codec.encode(certDer);
            bo.put("cert-"+num, certDer64);
            bo.put("certprofileid-"+num, profileRef.getProfileId());
            ++num;
        }
        String requestBody = JsonFormatter.toJson(bo);
        byte[] body = requestBody.getBytes(StandardCharsets.UTF_8);
        String url = this.baseUrl + "/rest/v2/Smartcard";
        Map<String,String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("x-csrf-token", csrfToken);
        HttpResponse response;
        try {
            response = sendRequest(url, "POST", headers, body, "application/json",
                    false);
        } catch (Exception e) {
            throw new StatusException("SecPKI register smartcard request at '"+url+"' failed: "+e.getMessage(), e);
        }
        JsonObject jAttribs = parseJsonResponse(response);
        // The result is whatever the response holds under "pinletter".
        return jAttribs.getString("pinletter");
    }
    
    /**
     * Get the smartcard details by its serial number. 
     * (GET /rest/v2/Smartcard/id)
     * @param id The smartcard ID.
     * @param serialNumber The smartcard serial number.
     * @return The smartcard, or <code>null</code> if none was found.
     * @throws StatusException On errors.
     */
    public Smartcard getSmartcard(String id, String serialNumber)
            throws StatusException, ParseException {
        // The ID goes in the path, while the serial number is base64-encoded and then URL-encoded,
        // because base64 output can contain '+', '/' and '='.
        String url = this.baseUrl + "/rest/v2/Smartcard/" + id
                + "?scSerNumB64="+StringUtils.urlEncode(Base64Codec.encode(serialNumber));
        Map<String,String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        HttpResponse response;
        try {
            response = sendRequest(url, "GET", headers, null, "application/json",
                    false);
        } catch (Exception e) {
            throw new StatusException("SecPKI smartcard details request '"+url+"' failed: "+e.getMessage(), e);
        }
        JsonObject jAttribs = parseJsonResponse(response);
        // The response is keyed by match, so it can hold zero, one or several smartcards.
        Set<String> keys = jAttribs.keySet();
        // No match is a normal outcome here and returns null instead of failing.
        if (keys.isEmpty()) {
            Logger.logInfo("No such smartcard found in SecPKI's database.");
            return null;
        } else if (keys.size() != 1) {
            throw new StatusException("SecPKI smartcard details request '"+url+"' has returned "
                    + keys.size()+" matches but our request was supposed to be unique.");
        } else {
            // With exactly one key, for example {"17": {...}}, the object under "17" is parsed.
            String key = keys.iterator().next();
            JsonObject j;
            try {
                j = jAttribs.getObject(key);
            } catch (JsonTypeException e) {
                Logger.logException(e, "SecPKI's smartcard details '"+key+"' JSON response: " + jAttribs);
                throw new ParseException("SecPKI's smartcard profile details '"+key+"' JSON response contains an unsupported JSON Object type "
                        + e.getMessage(), 1);
            }
            return parseSmartcard(j);
        }
    }
    
    /**
     * Reads smartcard fields from j, whether it is a nested match object or the top-level renewal
     * response.
     */
    private static Smartcard parseSmartcard(JsonObject j) throws ParseException {
        Smartcard bo = new Smartcard();
        bo.setSerialNumber(j.getString("scserialnumber"));
        bo.setManufacturer(j.getString("scmanufacturer"));
        bo.setModel(j.getString("scmodel"));
        bo.setHardwareVersion(j.getString("schardwareversion"));
        bo.setFirmwareVersion(j.getString("scfirmwareversion"));
        bo.setMinPinLen(parseLongField(j, "scminpinlen"));
        bo.setMaxPinLen(parseLongField(j, "scmaxpinlen"));
        bo.setSecurityOfficerPin(j.getString("securityofficerpin"));
        bo.setSmartcardProfileId(parseLongField(j, "smartcardprofileid"));
        bo.setUserIdId(parseLongField(j, "useridid"));
        // The creation time is a count of milliseconds since the epoch, as new Date(long) expects,
        // and stays unset when absent.
        Long dateCreated = parseLongField(j, "datecreated");
        if (null != dateCreated) bo.setDateCreated(new Date(dateCreated));
        return bo;
    }
    
    /**
     * Get the smartcard for renewal, identified by the renewal authentication code.
     * (GET /rest/v2/Smartcard)
     * @param renewalAuthCode The renewal authentication code.
     * @return The smartcard which is to be renewed with the given authentication code,
     * together with its ID profile, smartcard profile and certificate profiles.
     * @throws StatusException On errors.
     */
    public SmartcardBundle getSmartcardForRenewal(String renewalAuthCode)
            throws StatusException, ParseException {
        // The renewal code is URL-encoded into the query of the collection path, which ends in
        // '/'.
        String url = this.baseUrl + "/rest/v2/Smartcard/"
                + "?renewalAuthCode="+StringUtils.urlEncode(renewalAuthCode);
        Map<String,String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        HttpResponse response;
        try {
            response = sendRequest(url, "GET", headers, null, "application/json",
                    false);
        } catch (Exception e) {
            throw new StatusException("SecPKI smartcard details for renewal request '"+url+"' failed: "+e.getMessage(), e);
        }
        JsonObject jAttribs = parseJsonResponse(response);
        // The smartcard's own fields sit at the top level of this response, next to the nested
        // detail objects.
        Smartcard smartcard = parseSmartcard(jAttribs);
        String scSerNumToRenew = jAttribs.getString("scSerNumToRenew");
        IdProfile idProfile;
        {
            JsonObject j;
            try {
                // The ID profile is nested under "smartcardsecsigniddetails", and parseIdProfile
                // rejects it when missing.
                j = jAttribs.getObject("smartcardsecsigniddetails");
            } catch (JsonTypeException e) {
                Logger.logException(e, "SecPKI's smartcard details (IdProfile) for renewal JSON response: " + jAttribs);
                throw new ParseException("SecPKI's smartcard profile details JSON response contains an unsupported JSON Object type for smartcardsecsigniddetails: "
                        + e.getMessage(), 1);
            }
            idProfile = parseIdProfile(j, jAttribs);
        }
        SmartcardProfile smartcardProfile;
        JsonObject jSmartcardProfile;
        {
            JsonObject j;
            try {
                j = jAttribs.getObject("smartcardprofiledetails");
                // The raw profile object is kept because the certificate profile relations are
                // nested inside it, not at the top level.
                jSmartcardProfile = j;
                smartcardProfile = parseSmartcardProfile(j, jAttribs);
            } catch (JsonTypeException e) {
                Logger.logException(e, "SecPKI's smartcard details (SmartcardProfile) for renewal JSON response: " + jAttribs);
                throw new ParseException("SecPKI's smartcard profile details JSON response contains an unsupported JSON Object type for smartcardprofiledetails: "
                        + e.getMessage(), 1);
            }
        }
        // The profile ID cannot be null here, since parseSmartcardProfile would already have
        // thrown, and it is used only in error messages.
        Map<SmartCrdCertProf,CertProfile> sccertprofiles = parseSmartcardCertProfiles(jSmartcardProfile, smartcardProfile.getId().longValue());
        return new SmartcardBundle(scSerNumToRenew, smartcard, idProfile,
                smartcardProfile, sccertprofiles);
    }
    
    /**
     * Parses a field which contains an integer number or nothing.
     * @param j The JSON object containing the field.
     * @param fieldName The name of the field.
     * @return The integer number, or <code>null</code>, if nothing is given.
     * @throws ParseException If an invalid integer number is given.
     */
    private static Long parseLongField(JsonObject j, String fieldName)
            throws ParseException {
        // An absent field yields null, "42" yields 42, and "4.2" or "abc" makes Long.parseLong
        // throw, which is reported as a ParseException naming the field.
        String strValue = j.getString(fieldName);
        if (null == strValue) {
            return null;
        }
        try {
            long n = Long.parseLong(strValue);
            return Long.valueOf(n);
        } catch (Exception e) {
            Logger.logException(e, "SecPKI's JSON response: " + j);
            throw new ParseException("SecPKI's JSON response contains the '"+fieldName+"' having the value '"+strValue
                    +"' which is no integer: "+e.getMessage(), 1);
        }
    }
    
    /**
     * Parses an API call response into a JSON object.
     * @param r A response for a API call.
     * @return The parsed JSON object.
     * @throws ParseException On errors, including an error code or message in the response.
     */
    private static JsonObject parseJsonResponse(HttpResponse r) throws ParseException {
        // Decodes with the charset the response declares, falling back to UTF-8 when it declares
        // none.
        String charset = r.getCharset();
        String jsonResponse;
        try {
            // An unknown charset name makes the String constructor throw, which is reported as a
            // ParseException.
            jsonResponse = new String(r.getBody(), (null == charset) ? "UTF-8" : charset);
        } catch (Exception e) {
            Logger.logException(e);
            throw new ParseException("SecPKI's JSON response cannot be converted into a String: "+e.getMessage(),
                    0);
        }
        JsonObject j;
        try {
            j = JsonParser.parse(jsonResponse);
        } catch (Exception e) {
            Logger.logException(e, "SecPKI's unparseable JSON response: " + jsonResponse);
            throw new ParseException("SecPKI's JSON response contains an unsupported JSON object type " + e.getMessage(),
                    1);
        }
        // Every endpoint's response is checked here, and one that has either field fails even when
        // the other is absent, for example with the code shown as "null".
        String errorCode = j.getString("errorcode");
        String errorMsg = j.getString("errormsg");
        if (null != errorCode || null != errorMsg) {
            throw new ParseException("SecPKI request failed with code "+errorCode+" and message '"+errorMsg+"'.",
                    0);
        }
        return j;
    }
    
}
