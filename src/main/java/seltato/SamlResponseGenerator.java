package seltato;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SamlAttrSrvProv;
import welroren.mobile.bo.SamlRespAttrib;
import welroren.mobile.bo.SamlServiceProv;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;

/**
 * This class generates SAML responses and queries their individual
 * attributes for IdP-initiated SAML log-in.
 */
public class SamlResponseGenerator {

    /**
     * Status codes 0 to 4 map to SAML status URNs. The same table serves both the top-level and
     * the second-level code in buildResponseElement. Any other number makes that method throw
     * IllegalArgumentException.
     */
    private static Map<Integer, String> statusCodeUrns = new HashMap<>();


    static {
        statusCodeUrns.put(0, "urn:oasis:names:tc:SAML:2.0:status:Success");
        statusCodeUrns.put(1, "urn:oasis:names:tc:SAML:2.0:status:Requester");
        statusCodeUrns.put(2, "urn:oasis:names:tc:SAML:2.0:status:Responder");
        statusCodeUrns.put(3, "urn:oasis:names:tc:SAML:2.0:status:AuthnFailed");
        statusCodeUrns.put(4, "urn:oasis:names:tc:SAML:2.0:status:RequestDenied");
    }


    /**
     * LDAP connectors by server ID. The map is filled on first use in resolveAttributeValue and
     * never evicted in this class, so one generator instance reuses a connector for every later
     * lookup of the same server.
     */
    private HashMap<Long, LdapConnector> ldapServerCache =
        new java.util.HashMap<>();


    /**
     * Generates and signs a SAML response for IdP-initiated SAML log-in.
     *
     * @param inResponseToParam The parameter 'inResponseTo' in the SAML response or null if no such
     * parameter shall be included into the SAML response.
     *
     * @param authnContextClassRef The 'AuthnContextClassRef' in the SAML response or null to use
     * the MobileTwoFactorContract class.
     *
     * @param audienceRestrict Value of the "Audience" sub-element in the SAML Response "Conditions" element or null if
     * no such value shall be sent.
     *
     * @param selectionMode The selection mode of the signature
     * @return a signed SAML response as a string.
     */
    public static String generateSamlResponse(@NotNull String nameId,
                                              String nameIdFormat,
                                              SamlAttribute[] attributes,
                                              String inResponseToParam,
                                              @NotNull String assertionConsumerUrl,
                                              @NotNull String idpUrl,
                                              String authnContextClassRef,
                                              String audienceRestrict,
                                              Long signUnitId,
                                              String selectionMode,
                                              boolean addTimestamp,
                                              Connection con)
            throws StatusException {

        // Sanity checks follow
        Objects.requireNonNull(nameId, "NameID to assert is null in generateSAMLResponse()");
        Objects.requireNonNull(assertionConsumerUrl,
                "Service Provider URL is null in generateSAMLResponse()");
        Objects.requireNonNull(idpUrl,
                "Identity Provider URL is null in generateSAMLResponse()");


        AppContext appCtx = AppContext.getCurrent();

        // Prepare the Response element
        XmlElement response = buildResponseElement(0, null, null,
                inResponseToParam, assertionConsumerUrl, idpUrl);


        // Create the assertion element
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The pattern appends a literal 'Z', so the formatter must run in GMT. In the local zone
        // the times would be labelled UTC but be off by the zone offset.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date now = new Date();
        String issueInstant = sdf.format(now);

        // The assertion ID hashes 32 fresh random bytes with the current milliseconds, so two
        // assertions created in the same millisecond still differ. buildResponseElement derives
        // the Response ID the same way from its own random bytes, so the two IDs differ as well.
        byte[] responseIdSeed = new byte[32];
        AppContext.getSecureRandom().nextBytes(responseIdSeed);

        Sha256Digest digest = new Sha256Digest();
        digest.update(responseIdSeed);
        digest.update(ByteUtils.longToBytes(System.currentTimeMillis()));
        // The leading underscore keeps the ID from starting with a hex digit, which an XML ID
        // value may not do.
        String assertionId = "_" + HexUtil.toHex (digest.digest());
        XmlElement assertion = new XmlElement(null, "Assertion");
        response.addChild(assertion);

        // The empty prefix makes the assertion namespace the default for this element and its
        // unprefixed children. The enclosing Response keeps the 'samlp' prefix.
        assertion.addNamespace("", "urn:oasis:names:tc:SAML:2.0:assertion");
        assertion.setAttribute("ID", assertionId);
        assertion.setAttribute("IssueInstant", issueInstant);
        assertion.setAttribute("Version", "2.0");

        // Set the name of the identity provider in the 'Issuer' element
        XmlElement issuer = new XmlElement(null, "Issuer");
        issuer.addChild(new XmlText(idpUrl));
        assertion.addChild(issuer);

        // Add the NameID we want to assert to the assertion
        XmlElement subject = new XmlElement(null, "Subject");
        assertion.addChild(subject);
        XmlElement nameIdElem = new XmlElement(null, "NameID");

        // Without a configured format the NameID carries no Format attribute.
        if(null != nameIdFormat) {
            nameIdElem.setAttribute("Format", nameIdFormat);
        }

        subject.addChild(nameIdElem);
        nameIdElem.addChild(new XmlText(nameId));

        // Add a 'SubjectConfirmation' element to the 'Subject' element
        long expirationTs = now.getTime() + 3600 * 1000;   // 1h, in milliseconds
        String expirationTime = sdf.format(new Date(expirationTs));

        XmlElement subjConfirm = new XmlElement(null, "SubjectConfirmation");
        subject.addChild (subjConfirm);
        subjConfirm.setAttribute("Method", "urn:oasis:names:tc:SAML:2.0:cm:bearer");

        // Add the 'SubjectConfirmationData' sub-element
        XmlElement subjConfirmData = new XmlElement(null, "SubjectConfirmationData");
        subjConfirm.addChild(subjConfirmData);
        if(null != inResponseToParam) {
            subjConfirmData.setAttribute("InResponseTo", inResponseToParam);
        }
        subjConfirmData.setAttribute("NotOnOrAfter", expirationTime);
        subjConfirmData.setAttribute("Recipient", assertionConsumerUrl);

        // Add the conditions
        expirationTs = now.getTime() + 3600 * 1000;   // 1h, in milliseconds
        String notOnOrAfter = sdf.format(new Date(expirationTs));

        XmlElement conditions = new XmlElement(null, "Conditions");
        assertion.addChild(conditions);
        // NotBefore is the issue instant itself, with no backdating.
        conditions.setAttribute("NotBefore", issueInstant);
        conditions.setAttribute("NotOnOrAfter", notOnOrAfter);
        // With no audience value, Conditions carries only the two time bounds.
        if(null != audienceRestrict) {

            // Add an 'AudienceRestriction' section for this service provider
            XmlElement audRestrict = new XmlElement(null, "AudienceRestriction");
            conditions.addChild(audRestrict);

            XmlElement audience = new XmlElement(null, "Audience");
            audRestrict.addChild(audience);

            XmlText audUri = new XmlText(audienceRestrict);
            audience.addChild(audUri);
        }

        // Finally, claim the authentication here. Defaults to the
        // MobileTwoFactorContract authentication context class.
        XmlElement authnStmt = new XmlElement(null, "AuthnStatement");
        assertion.addChild(authnStmt);
        authnStmt.setAttribute("AuthnInstant", issueInstant);

        XmlElement authnContext = new XmlElement(null, "AuthnContext");
        authnStmt.addChild(authnContext);

        XmlElement authnContextClassRefElem = new XmlElement(null, "AuthnContextClassRef");
        authnContext.addChild(authnContextClassRefElem);

        String classRef = (null == authnContextClassRef ?
                "urn:oasis:names:tc:SAML:2.0:ac:classes:MobileTwoFactorContract" :
                authnContextClassRef);

        authnContextClassRefElem.addChild(new XmlText(classRef));

        // Now add the attributes
        XmlElement attribStmt = new XmlElement(null, "AttributeStatement");
        // The AttributeStatement is added even when 'attributes' is null or empty, and then has no
        // children.
        assertion.addChild(attribStmt);

        if (null != attributes) {
            for (SamlAttribute attr : attributes) {
                Logger.logVerbose("Adding attribute " + attr + " to the SAML response.");

                XmlElement attrElem = new XmlElement(null, "Attribute");
                attribStmt.addChild(attrElem);

                attrElem.setAttribute("Name", attr.getName());

                String nameFormat = attr.getNameFormat();
                if(null != nameFormat) {
                    attrElem.setAttribute("NameFormat", nameFormat);
                }

                // Only a value that is flagged multi-valued and contains a comma is split, giving
                // one AttributeValue per part: "admins,staff" gives two values. Parts are not
                // trimmed, so "a, b" yields " b". String.split drops trailing empty parts, so
                // "a,b," gives two values. A multi-valued value without a comma goes out as one
                // value.
                if (attr.getMultiValued() && attr.getValue().contains(",")) {
                    for (String singleValue : attr.getValue().split(",")) {
                        XmlElement attrValElem = new XmlElement(null, "AttributeValue");
                        attrElem.addChild(attrValElem);

                        attrValElem.addChild(new XmlText(singleValue));
                    }
                } else {
                    XmlElement attrValElem = new XmlElement(null, "AttributeValue");
                    attrElem.addChild(attrValElem);

                    attrValElem.addChild(new XmlText(attr.getValue()));
                }
            }
        }


        // Now sign the SAML response
        try {
            // Matches the 'ds' prefix that buildResponseElement declares for the XML Signature
            // namespace.
            String pksIoPrefix = "ds";

            SignJob signJob = new SignJob(response.getDocument(), con);

            signJob.setAddTimestamp(addTimestamp);
            signJob.setSelectionMode(selectionMode);
            signJob.setRetryCount(4);

            signJob.setAllowRetry(false);
            signJob.setContactInfo(pksIoPrefix);
            // This XPath and the ID passed to setLocation both have to name the Assertion built
            // above. Renaming the 'samlp' prefix or moving the Assertion elsewhere in the tree
            // breaks the path.
            signJob.setSignerName("/samlp:Response/Assertion");    // XPath to the assertion
            signJob.setPageNumber(1);
            signJob.setLocation(assertionId);
            signJob.setEmbedCertificate(true);

            SoftSignManager ssMgr = appCtx.getSoftSignManager();

            // Thrown inside the try, so the catch below wraps it again with the "Could not sign"
            // prefix.
            if(null == signUnitId) {
                throw new StatusException("No sign-unit has been selected to sign SAML " +
                   "responses for the SAML SP.");
            }

            // Create a temporary sign-unit
            SoftSignUnitManager sumgr= new SoftSignUnitManager(appCtx, null);
            SoftSignUnit sunit = new SoftSignUnit();
            sunit.setId(signUnitId);

            List<SoftSignUnit> units;
            units = sumgr.findMatching(sunit, con);
            int foundUnits = units.size();
            // Exactly one sign unit must match the ID; none or several abort the signing.
            if(1 != foundUnits) {
                throw new SignException(2,
                        false, "Found " +foundUnits + " sign units having the ID " +
                       signUnitId + ".");
            }

            SignUnit2 signUnit = ssMgr.createSignUnit(units.get(0), false, con);

            // Perform the actual signing
            signUnit.signSingle(signJob, null, true, null);

            Logger.logTrace("Closing the temporary sign unit " + signUnit +
                " since the SAML response has been signed.");
            signUnit.closeSignUnit();

            // The signed document has to start with the exact XML declaration plus CRLF.
            // stripXmlPrefix removes it so the result starts at the Response element; any other
            // start raises StatusException.
            String samlResponse = stripXmlPrefix(signJob.getSuffix());

            return samlResponse;

        } catch (Exception ex) {
            // Every failure inside this try, including the sign-unit checks above, reaches the
            // caller as StatusException with the original as cause.
            throw new StatusException("Could not sign the SAML 2.0 response: " + ex.getMessage(), ex);
        }
    }

    // Creates a SAML response 'stub' including
    // the nodes and elements 'Response' and 'Status'
    private static XmlElement buildResponseElement (int statusCode, Integer secondLevelStatusCode,
                                                    String statusMsg,
                                                    String inResponseToParam,
                                                    String assertionConsumerUrl,
                                                    String idpIssuer) {
        Logger.logVerbose("Creating a SAML resonse with issuer: " + idpIssuer);

        // Create the response element
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // Same GMT requirement as in generateSamlResponse, since the pattern ends in a literal
        // 'Z'.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date now = new Date();
        String issueInstant = sdf.format(now);
        byte[] responseIdSeed = new byte[32];
        AppContext.getSecureRandom().nextBytes(responseIdSeed);
        Sha256Digest digest = new Sha256Digest();
        digest.update(responseIdSeed);
        digest.update(ByteUtils.longToBytes(System.currentTimeMillis()));
        String responseId = "_" + HexUtil.toHex (digest.digest());
        XmlElement response = new XmlElement("samlp", "Response");
        // Both prefixes are declared on the root: 'samlp' for the protocol elements and 'ds' for
        // the XML Signature elements.
        response.addNamespace("samlp", "urn:oasis:names:tc:SAML:2.0:protocol");
        response.addNamespace("ds", "http://www.w3.org/2000/09/xmldsig#");
        response.setAttribute("ID", responseId);
        response.setAttribute("Version", "2.0");
        response.setAttribute("IssueInstant", issueInstant);
        response.setAttribute("Destination", assertionConsumerUrl);
        if(null != inResponseToParam) {
            response.setAttribute("InResponseTo", inResponseToParam);
        }

        // Create and add the 'Issuer' element
        XmlElement issuerContainer = new XmlElement(null, "Issuer");
        // The Issuer is unprefixed, so it needs its own default namespace declaration to land in
        // the assertion namespace rather than in no namespace.
        issuerContainer.addNamespace("", "urn:oasis:names:tc:SAML:2.0:assertion");
        issuerContainer.addChild(new XmlText(idpIssuer));
        response.addChild(issuerContainer);

        // Derive the status code
        String statusCodeUrn = statusCodeUrns.get(statusCode);
        // Only the keys of statusCodeUrns are accepted; generateSamlResponse always passes 0, the
        // success code.
        if(null == statusCodeUrn) {
            throw new IllegalArgumentException("SAML status code " + statusCode + " not defined.");
        }

        // Add the top-level status code to the response
        XmlElement statusElement = new XmlElement("samlp", "Status");
        response.addChild(statusElement);

        XmlElement statusCodeElement = new XmlElement("samlp", "StatusCode");
        statusCodeElement.setAttribute("Value", statusCodeUrn);
        statusElement.addChild(statusCodeElement);

        // If available, add the second-level status code to the response
        if(null != secondLevelStatusCode) {
            // The second-level code is checked against the same table and nested inside the
            // top-level StatusCode element, not beside it.
            String statusCodeUrn2 = statusCodeUrns.get(secondLevelStatusCode);
            if(null == statusCodeUrn2) {
                throw new IllegalArgumentException("SAML 2nd level status code " +
                    secondLevelStatusCode + " not defined.");
            }

            XmlElement statusCodeElement2 = new XmlElement("samlp", "StatusCode");
            statusCodeElement2.setAttribute("Value", statusCodeUrn2);
            statusCodeElement.addChild(statusCodeElement2);
        }

        // Add the status message to the response (optional)
        if(null != statusMsg) {
            XmlElement statusMsgElement = new XmlElement("samlp", "StatusMessage");
            statusMsgElement.addChild(new XmlText(statusMsg));
            statusElement.addChild(statusMsgElement);
        }

        return response;
    }


    /**
     * Bytes are decoded as UTF-8, the encoding the declaration names. The match is exact, so a declaration
     * with single quotes, another encoding label or a bare LF ending is rejected, and the
     * exception message then carries the whole document. On success the declaration and its CR LF
     * are cut off, leaving the text from "<samlp:Response" on.
     */
    private static String stripXmlPrefix(byte[] xmlPrefixed) throws StatusException {
        String prefixed = new String(xmlPrefixed, StandardCharsets.UTF_8);
        final String xmlProcInstr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";

        if(!prefixed.startsWith(xmlProcInstr)) {
            throw new StatusException("XML prefix not found in the generated signature: " + prefixed);
        }

        return prefixed.substring(xmlProcInstr.length());
    }


    /**
     * Creates a signed, Base64-encoded SAML response for IdP-initiated SAML log-in.
     *
     * @return the Base64-encoded signed SAML response, the relay state and the
     *     assertion consumer service URL.
     */
    public String [] createSamlResponse(String samlRequest, String serviceProviderName,
                                        String inResponseTo, String secSignId,
                                        Long orgId,
                                        boolean extractCn,
                                        Connection con)
            throws StatusException, ErrorCodeException, SamlException {
        // A null flag is treated as false, so LDAP synchronisation is not suppressed.
        return createSamlResponseWithFlag(samlRequest, serviceProviderName, inResponseTo, secSignId,
                orgId, extractCn, null, con);
    }


    /**
     * Returns three strings in fixed order: the Base64 of the signed response, the service
     * provider's relay state for IdP-initiated log-in, and its assertion consumer URL.
     */
    public String [] createSamlResponseWithFlag(String samlRequest, String serviceProviderName,
                                        String inResponseTo, String secSignId,
                                        Long orgId,
                                        boolean extractCn,
                                        Boolean suppressLdapSync,
                                        Connection con)
            throws StatusException, ErrorCodeException, SamlException {

        AppContext appCtx = AppContext.getCurrent();

        SamlServiceProv samlSrvProvider = null;

        try {
            samlSrvProvider = SecPkiSessionRegistry.getInstance().
                getSamlServiceProvDao().findSamlServiceProv(serviceProviderName, orgId);
        } catch (Exception ex) {
            throw new StatusException("Failed to retrieve the SAML service provider " +
                "from the database: " + ex.getMessage(), ex);
        }

        // Only Boolean.TRUE suppresses; null and FALSE both give false.
        boolean noLdapSync = Boolean.TRUE.equals(suppressLdapSync);

        SamlRequestHandler.checkSamlResponsePermission(secSignId, orgId, samlSrvProvider.getId(),
            appCtx, con, null);

        // Without a configured NameID format ID the format stays null and the NameID element gets
        // no Format attribute.
        Long samlNameFormatId = samlSrvProvider.getNameIdFormatId();
        String samlNameFormat = null;
        if(null != samlNameFormatId) {
            samlNameFormat = new SamlAttrFrmtTypeBl(appCtx, null).
                    getAttrFormatTypeName(samlNameFormatId, con);
        }

        // Only single values are resolved for the SAML response.
        boolean requireSingleValued = false;

        String assertConsumerServiceUrl = samlSrvProvider.getAssertConsumerUrl();
        String authnContextClassRef = samlSrvProvider.getAuthnContextClsRef();
        String audienceRestrict = samlSrvProvider.getAudienceRestrict();

        // SHA-256 selection mode for the signature.
        String selectionMode = "SHA256";

        Long signUnitId = samlSrvProvider.getSignUnitId();

        SingleOrMultiString nameValue;

        // Read the 'NameID' of the SAML request from the LDAP/AD/secSign ID Server.
        SamlRespAttrib nameIdAttrib = new SamlRespAttrib();
        // The NameID is resolved with the service provider's org ID, while the attributes further
        // down use the caller's orgId.
        nameIdAttrib.setOrgId(samlSrvProvider.getOrgId());
        nameIdAttrib.setSourceAttrName(samlSrvProvider.getNameIdSrcAttrName());

        // Positional mapping: requireSingleValued fills fetchGroups, true fills abortIfEmpty,
        // extractCn fills appendUserType and noLdapSync fills resolveUser. With ldapServerId and
        // srcPersDataTypeId null, only the source names secSignID, email, firstName, lastName and
        // group are accepted. abortIfEmpty makes a missing value throw instead of returning null,
        // so nameValue is not null below.
        nameValue = resolveAttributeValue(nameIdAttrib, null, samlSrvProvider.getOrgId(),
            null, secSignId, requireSingleValued, true, extractCn, noLdapSync, con);
        // A NameID must be a single value; a list result is refused.
        if(nameValue.isMultiple()) {
            throw new ErrorCodeException("The LDAP lookup of the attribute '" +
                samlSrvProvider.getNameIdSrcAttrName() + "' has returned an array." +
                " Only a single value is supported as NameID in the SAML response.");
        }
        String nameIdValue = nameValue.getSingleValue();

        // Get all SAML attributes mapped to the SAML service provider:
        // Query the list of SAML response attributes for the business logic.
        SamlAttrSrvProv attrRangeConstraint = new SamlAttrSrvProv();
        attrRangeConstraint.setSamlServiceProvId(samlSrvProvider.getId());
        SamlAttrSrvProv filter = new SamlAttrSrvProv();
        filter.setSamlRespAttribId(1L);
        attrRangeConstraint.setSelectListPattern(filter);
        attrRangeConstraint.setEntityName("SamlAttrSrvProv");
        SamlRespAttrib criteria = new SamlRespAttrib();

        List<SamlRespAttrib> matches = null;
        SamlRespAttribDao matcher = new SamlRespAttribDao(appCtx, null);
        try {
            // The range constraint sets up the JOIN clause.
            criteria.addCondition("SamlRespAttribId", 12, attrRangeConstraint);

            matches = matcher.findMatching(criteria, con);
        } catch (Exception e) {
            throw new StatusException("Could not query the SAML attributes to add " +
               "to SAML responses for the service provider with ID " +
                samlSrvProvider.getId() + " from the database for IdP initiated " +
               "SAML log-in: " + e.getMessage(), e);
        }

        LinkedList<SamlAttribute> samlAttributes = new LinkedList<>();

        // With no mapped attributes the response is still signed and sent, with an empty
        // AttributeStatement.
        if (!matches.isEmpty()) {
            //Select the process for a empty value of the attribute from ldap


            SamlSettingsBl samlSettingsBl = new SamlSettingsBl(appCtx, null);
            // "die" is the fallback when reading the setting fails with SQLException; that error
            // is only logged. For a missing value, "die" rethrows, "empty" sends an empty string
            // and "none" omits the attribute with a warning. Any other value, null included, omits
            // it without a warning.
            String emptyValueProcess = "die";
            try{
                emptyValueProcess = samlSettingsBl.getAttrNotFoundHandling(orgId, con);
            } catch (SQLException ex){
                Logger.logException(ex);
            }

            for (SamlRespAttrib actSamlAttrib : matches) {
                String attrName = actSamlAttrib.getName();

                // Fixed values if available, otherwise taken from the attribute resolution below.
                String attValue;

                String fixedAttrValue = actSamlAttrib.getFixedAttrValue();
                try {
                    // A fixed value wins and skips resolution entirely. Otherwise the source is
                    // resolved with abortIfEmpty false, so a missing database value comes back as
                    // null rather than an exception. The same argument mapping as for the NameID
                    // applies.
                    if (null != fixedAttrValue) {
                        // Fixed value is defined.
                        attValue = fixedAttrValue;
                    } else {

                        // No fixed value is defined, resolve the value of the source attribute
                        SingleOrMultiString srcAttributeValue = resolveAttributeValue(actSamlAttrib,
                                null, orgId, null, secSignId, requireSingleValued,
                                false, extractCn, noLdapSync, con);

                        // Null is a legal result here and is handled below as a missing value.
                        if (null != srcAttributeValue && srcAttributeValue.isMultiple()) {
                            throw new ErrorCodeException("The LDAP lookup of the attribute '"+
                                    actSamlAttrib.getSourceAttrName() + "' has returned an array. " +
                                    "Only a single value is supported in a SAML response.");
                        }

                        attValue = null == srcAttributeValue ? null :
                                srcAttributeValue.getSingleValue();
                    }
                }
                catch (ErrorCodeException ex) {
                    // Attribute has no value in the LDAP directory. Check the setting
                    if(ex.getMessage().contains("SAML_ATTR_NOT_FOUND: ")) {
                        // Only errors whose message carries the lookup marker reach this point;
                        // every other ErrorCodeException propagates unchanged. The marker is built
                        // only in the LDAP branch of resolveAttributeValue, while the calls above
                        // pass a null LDAP server ID.
                        if(!"die".equals(emptyValueProcess)) {
                            attValue = null;
                            Logger.logWarning("No value found for the attribute '" +
                                    actSamlAttrib.getSourceAttrName() + "' for the user: '" + secSignId + "'");
                        } else {
                            throw ex;
                        }
                    } else {
                        throw ex;
                    }
                }

                // Add the SAML attribute 'attValue' to the SAML response if there is one
                // to add.
                if(null == attValue) {
                    if("empty".equals(emptyValueProcess)) {
                        Logger.logWarning("No value found for the attribute '" +
                                actSamlAttrib.getSourceAttrName() + "' for the user: '" + secSignId +
                                "'! Will send an empty string as this attribute's value according " +
                                "to the SecSign ID Server's settings.");
                        // The three-argument constructor marks the value single-valued. An empty
                        // string is used because SamlAttribute rejects a null value.
                        samlAttributes.add(new SamlAttribute(attrName, null, ""));
                    }

                    if("none".equals(emptyValueProcess)) {
                        Logger.logWarning("No value found for the attribute '" +
                                actSamlAttrib.getSourceAttrName() + "' for the user: '" + secSignId +
                                "'!" +" Will not include this attribute in the SAML Response " +
                                "following the SecSign ID Server's settings.");
                    }
                } else {
                    // The configured multi-value flag decides whether generateSamlResponse splits
                    // the value at commas, as for the comma-joined group list.
                    samlAttributes.add(new SamlAttribute(attrName, null, attValue,
                            actSamlAttrib.getMultiValue()));
                        }
            }   // for (SamlRespAttrib actSamlAttrib...)
        }       // if(!matches.isEmpty();

        // Now generate the SAML response to send.
        SamlAttribute [] attributes = samlAttributes.toArray(new SamlAttribute[0]);
        String idpUrl = OrgConfigDao.getBaseUrl(orgId);

        // Remove any trailing slash
        if(null != idpUrl && !idpUrl.isEmpty() && idpUrl.charAt(idpUrl.length()-1) == '/') {
            // Removes exactly one slash, so a base URL ending in two slashes keeps one. Null or
            // empty URLs are left as they are; a null one then fails the null check in
            // generateSamlResponse.
            idpUrl = idpUrl.substring(0, idpUrl.length()-1);
        }

        // The ACS URL is read from the provider again and equals assertConsumerServiceUrl. No
        // timestamp is requested. A null sign-unit ID or ACS URL fails inside
        // generateSamlResponse.
        String samlResponse = generateSamlResponse(nameIdValue, samlNameFormat,
                attributes, inResponseTo,
                samlSrvProvider.getAssertConsumerUrl(),
                idpUrl, authnContextClassRef,
                audienceRestrict, signUnitId, selectionMode, false, con);

        // Writing the SAML response to the debug folder must not break
        // the business logic
        ServerOptions opt = appCtx.getServerOptions();
        // The debug copy holds the signed XML before Base64 encoding. Write failures are only
        // logged, so the response is still returned.
        if(opt.isSamlCopyToDebugDir()) {
            String debugDir = opt.getDebugDir();
            if(null == debugDir) {
                Logger.logWarning("Cannot write the SAML response to the debug folder since " +
                    "no such folder was specified in the properties file.");
            } else {
                // No time zone is set here, so the file name uses server local time, unlike the
                // GMT timestamps inside the response. The milliseconds and the SecSign ID keep
                // names apart for responses produced close together.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
                String fileName = "SAMLResponse-" + sdf.format(new Date()) + "-" +
                    secSignId + ".xml";
                File outFile = new File(new File(debugDir), fileName);

                try {
                    SecureFileUtil.writeFileTo(outFile, samlResponse.getBytes(StandardCharsets.UTF_8));
                } catch(Exception ex) {
                    Logger.logError("Could not write the SAML response to the debug directory: "
                        + ex.getMessage());
                }
            }
        }

        // And Base64-encode it.
        String samlResponseB64;
        String relayState;

        // Base64 is applied to the UTF-8 bytes of the signed XML.
        samlResponseB64 = Base64Codec.encode(samlResponse.getBytes(StandardCharsets.UTF_8));
        relayState = samlSrvProvider.getRelayStateIdpInit();


        // Return the b64-encoded signed SAML response, the SAML relay-state and the ACS URI
        return new String [] {
            samlResponseB64,
            relayState,
            assertConsumerServiceUrl
        };
    }



    /**
     * Resolves the value of a SAML attribute for a SecSign ID user, either from the
     * SecSign ID Server's database or, if an LDAP server ID is given, from that LDAP server.
     *
     * @param fetchGroups if true, the groups of the LDAP user are queried instead of
     *     the value of the LDAP attribute.
     *
     * @param abortIfEmpty if true, a value missing in the SecSign ID Server's database
     *     causes an exception.
     *
     * @param appendUserType not used.
     *
     * @param resolveUser if true, the LDAP user is looked up via the info card data
     *     of the SecSign ID.
     *
     * @return the resolved value or null if no value is stored in the SecSign ID Server's
     *     database.
     *
     * @throws ErrorCodeException if the value cannot be resolved.
     */
    public SingleOrMultiString resolveAttributeValue(SamlRespAttrib samlAttrb,
                                                     Long srcPersDataTypeId,
                                                     Long orgId,
                                                     Long ldapServerId,
                                                     String secSignId, boolean fetchGroups,
                                                     boolean abortIfEmpty,
                                                     boolean appendUserType, boolean resolveUser,
                                                     Connection con)
        throws ErrorCodeException {

        AppContext appCtx = AppContext.getCurrent();
        String ldapAttribute = samlAttrb.getSourceAttrName();

        // Without an LDAP server ID everything is read from the SecSign ID Server's own database.
        if(null == ldapServerId) {

            // There is no concrete LDAP server ID available. Then get the value from the
            // secSign ID user's account data or the person data array (secSign ID).

            if("secSignID".equalsIgnoreCase(ldapAttribute)) {
                // "secSignID" in any letter case returns the ID itself without a database lookup.
                return new SingleOrMultiString(secSignId);
            }

            IdProfile idp;

            AccountService accSvc = appCtx.getAccountService();
            SecSignID sid;
            try {
                // The account and its ID profile are loaded for every other source, also when the
                // value comes from person data. A lookup failure surfaces as ErrorCodeException
                // with code 500.
                sid = accSvc.findSecSignId(secSignId, orgId, true, con);
                idp = accSvc.loadIdProfile(sid, con);
            } catch(CodedAuthException ex) {
                throw new ErrorCodeException("Could not find the authenticated SecSign ID in " +
                    "the database for IdP initiated SAML: " + ex.getMessage(), 500, ex);
            }

            String attValue;

            // Now check if an 'normal' InfoCard data type has been selected as the source field
            // for the SAML attribute. If yes, take this; if not, use hardcoded values.
            if(null != srcPersDataTypeId) {
                // A person data type ID takes precedence over the attribute name, which is then
                // ignored.
                SecSignIdBL bl = new SecSignIdBL(appCtx, null);
                ExtPersonData personData;
                try {
                    personData = bl.getExtPersonDataForSecSignId(secSignId,
                        orgId, srcPersDataTypeId.longValue(), con);
                } catch (Exception e) {
                    throw new ErrorCodeException("Could not get the ExtPersonData value " +
                        "of type " + srcPersDataTypeId + " SecSign ID " + secSignId +
                        " from the SecSign ID Server's data base: " + e.getMessage(), 500, e);
                }
                attValue = null == personData ? null : personData.getContent();
            } else if("email".equalsIgnoreCase(ldapAttribute)) {
                // The e-mail address is only released when its verified flag is TRUE. A null flag
                // or FALSE yields null; FALSE with an address present also logs a warning.
                attValue = null == idp ? null :
                        (null == idp.getEmailAddressVerifd() ? null :
                        (idp.getEmailAddressVerifd() ? idp.getEmailAddress() : null ));
                if(null != idp && null != idp.getEmailAddress()
                    && Boolean.FALSE.equals(idp.getEmailAddressVerifd())) {
                    Logger.logWarning("The user has an e-mail address set but it will not " +
                        "be included into the SAML response or OAuth token because it has " +
                        "not been verified yet.");
                }
            } else if("firstName".equalsIgnoreCase(ldapAttribute)) {
                attValue = null == idp ? null : idp.getFirstName();
            } else if("lastName".equalsIgnoreCase(ldapAttribute)) {
                attValue = null == idp ? null : idp.getLastName();
            } else if("group".equalsIgnoreCase(ldapAttribute)){
                Logger.logInfo("Get user groups of secsign id '"+secSignId+"'");
                List<String> groupList = new ArrayList<>();

                // Groups are collected in this order: internal groups, then external directory
                // groups of type LdapGroup, then mapped groups of type GroupAuthRule. Each source
                // has its own flag, and null counts as off. Names found in several sources appear
                // several times.
                if(Boolean.TRUE.equals(samlAttrb.getUseInternalGroups())){
                    UserGroupDao2 userGroupDao = new UserGroupDao2(appCtx, null);
                    
                    try{
                        List<UserGroup> internalUserGroups 
                                = userGroupDao.findByUserIdWithOptions(sid.getUserIdId(), false, true, con);
                        
                        if(!internalUserGroups.isEmpty()){
                            for (UserGroup internalGroup : internalUserGroups) {
                                groupList.add(internalGroup.getName());
                            }
                        }
                    }catch(SQLException|StatusException ex){
                        throw new ErrorCodeException("Could not get the internal usergroups of '"+secSignId+"': "+ex.getMessage(), 500, ex);
                    }
                }
                
                if(Boolean.TRUE.equals(samlAttrb.getUseExternalGroups())){
                    UserGroupResolver compSrvcs = 
                            UserGroupResolver.forOrg(null, orgId)
                                    .selectByType(UserDirectoryType.LDAP, 14)
                                    .selectByType(UserDirectoryType.AZUREAD);
                    
                    try{
                        List<? extends DirectoryGroup> groups = compSrvcs.findExternalGroups(sid.getUserName(), null, con, false);
                        
                        for (DirectoryGroup group : groups) {
                            if(group instanceof LdapGroup){
                                groupList.add(group.getName());
                            }
                        }
                        
                    }catch(StatusException ex){
                        throw new ErrorCodeException("Could not get external usergroups of '"+secSignId+"': "+ex.getMessage(), 500, ex);
                    }
                }
                
                if(Boolean.TRUE.equals(samlAttrb.getUseMappedGroups())){
                    UserGroupResolver compSrvcs = 
                            UserGroupResolver.forOrg(null, orgId)
                                    .selectByType(UserDirectoryType.LDAP, 14)
                                    .selectByType(UserDirectoryType.AZUREAD);
                    
                    try{
                        List<DirectoryGroup> groups = compSrvcs.findMappedGroups(sid.getUserName(), null, con, false);
                        
                        for (DirectoryGroup group : groups) {
                            if(group instanceof GroupAuthRule){
                                groupList.add(group.getName());
                            }
                        }
                        
                    }catch(StatusException ex){
                        throw new ErrorCodeException("Could not get mapped usergroups of '"+secSignId+"': "+ex.getMessage(), 500, ex);
                    }
                }
                
                // Names are joined with commas and the trailing comma dropped: ["admins","staff"]
                // becomes "admins,staff". A group name that itself contains a comma is later split
                // into several values when the attribute is multi-valued.
                StringBuilder sb = new StringBuilder();
                
                for (String group : groupList) {
                    sb.append(group+",");
                }
                
                // With no groups the value is an empty string rather than null, so the group
                // source never counts as missing.
                if(sb.length() != 0){
                    attValue = sb.substring(0, sb.length()-1);
                }else{
                    attValue = "";
                }
                
            } else {
                throw new ErrorCodeException("Illegal SAML nameID source attribute name '" +
                    ldapAttribute + "' for SecSign ID Server's data base.", 500);
            }

            // Null means missing. With abortIfEmpty this throws; otherwise a warning is logged and
            // null is returned.
            if(null == attValue) {
                if(abortIfEmpty) {
                    throw new ErrorCodeException("Cannot generate a SAML response " +
                            "for SecSign ID '" + secSignId + "' because the '" +
                            ldapAttribute + "', srcPersDataTypeId=" + srcPersDataTypeId +
                            " shall be used as NameID in the SAML reponse but no such " +
                            "value for this user is stored in the database of the SecSign ID Server.", 500);
                } else {
                    Logger.logWarning("Cannot include the SAML response source attribute '" +
                        ldapAttribute + "', srcPersDataTypeId=" + srcPersDataTypeId +
                        " for SecSign ID '" + secSignId + "' since no value for this attribute " +
                        "is stored in the database of the SecSign ID Server for this user.");
                }
            }

            return null == attValue ? null : new SingleOrMultiString(attValue);
        }

        LdapDirService service = new LdapDirService(appCtx, null);

        LdapConnector ldapSrv;
        try {
            // The connector is cached only after getConnector succeeds, so a failed lookup is
            // tried again on the next call.
            ldapSrv = ldapServerCache.get(ldapServerId);
            if(null == ldapSrv) {
                ldapSrv = service.getConnector(ldapServerId, orgId, con);
                ldapServerCache.put(ldapServerId, ldapSrv);
            }
        } catch (SQLException | StatusException e) {
            throw new ErrorCodeException("Did not find a external LDAP server having ID " +
                ldapServerId + " in the database: " + e.getMessage(), 500, e);
        }

        // Get the account name attribute of the LDAP user
        SamlSettingsBl bl = new SamlSettingsBl(appCtx, null);
        String accountNameField;

        try {
            accountNameField = bl.getEnrollmentAccountNameAttr(orgId, con);
        } catch (SQLException sqle) {
            throw new ErrorCodeException("Could not query the account name attribute for '" +
                    secSignId + "' at the LDAP at '" + ldapSrv.getLdapUrl() + "': " +
                    sqle.getMessage(), 500, sqle);
        }

        // LDAP/Active Directory default
        if(null == accountNameField) {
            // Used when no enrollment account name attribute is configured for the org.
            accountNameField = "sAMAccountName";
        }


        // When requested, the ID is replaced by the content of the external LDAP user info card
        // entry, if that type exists and holds a value. The replacement is also the name used in
        // the query, the errors and the log below.
        if(resolveUser) {
            // Take the secSign ID of the LDAP data for the LDAP users

            // Get the target infocard data type
            String infoCardLabel = SamlRequestHandler.ExtLdapUserLabel;

            SecSignIdBL ssSrvc = new SecSignIdBL(appCtx, null);
            PersonDataTypeDao persDaySrvc = new PersonDataTypeDao(appCtx, null);

            Long infoCardId = persDaySrvc.findTypeId(con, infoCardLabel);

            if(null != infoCardId) {

                // Now sub-query the infocard data
                try {
                    ExtPersonData extData = ssSrvc.getExtPersonDataForSecSignId(secSignId,
                            orgId, (long) infoCardId.intValue(), con);
                    String ldapSecSignId = null == extData ? null : extData.getContent();
                    if (null != ldapSecSignId) {
                        secSignId = ldapSecSignId;
                    }
                } catch (BoException | SQLException e) {
                    throw new ErrorCodeException("Could not find an LDAP user " +
                            "for the SecSignID: " + secSignId, 500, e);
                }
            }
        }

        SingleOrMultiString attributeValue = null;

        try {
            // The value of 'accountNameField', secSign ID can be found here
            ExternalUserData user = ldapSrv.queryUser(accountNameField, secSignId, ldapAttribute);

            // Any failure from the query on, including a missing user or attribute, is reported as
            // ErrorCodeException whose message starts with "SAML_ATTR_NOT_FOUND: ".
            // createSamlResponseWithFlag matches that exact text, so both must change together.
            List attrValues = (List) user.getAttributes().get(ldapAttribute);
            String singleAttrVal = LdapConnector.firstAttributeValue(attrValues, ldapAttribute);


            // The first attribute value is read above even when groups are requested. The group
            // path builds a list-based result, and the callers in this class refuse results whose
            // isMultiple() is true.
            if(fetchGroups) {
                String[] listOfValues = ldapSrv.queryGroupsOfUser(ldapAttribute, secSignId);
                attributeValue = new SingleOrMultiString(listOfValues);
            } else {
                attributeValue = new SingleOrMultiString(singleAttrVal);
            }
        } catch (Exception e) {
            //LDAP error case: Throw ErrorCodeException with a unique, unambiguous and easy to detect error message
            throw new ErrorCodeException(
                    "SAML_ATTR_NOT_FOUND: " +
                    "Could not query the attribute '" + ldapAttribute + "' at the LDAP at '"
                    + ldapSrv.getLdapUrl() + "' for the user '" + secSignId
                    + "' with the attribute name '" + accountNameField + "': "
                    + e.getMessage(), 500, e);
        }

        Logger.logVerbose("The LDAP user having SecSign ID '" + secSignId + "' has '" +
                ldapAttribute + "'='" + attributeValue + "'.");
        return attributeValue;
    }

}
