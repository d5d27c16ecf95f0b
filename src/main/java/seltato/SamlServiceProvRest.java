/*
 * Manages SAML service provider configurations over REST: GET returns the list of provider names
 * or one provider's details, POST creates or updates a provider, and PUT deletes every id given in
 * the path. When a request asks for a new signing key, getOrCreateSamlRootCa loads the org's root
 * CA from a soft sign unit or first creates, registers and commits it, and createSamlCertificate
 * then issues an RSA certificate signed by that root, which is stored as a new soft sign unit.
 * After the provider row is saved, its attribute links and user group links are replaced by
 * deleting every row for the provider and inserting those named in the request, and the connection
 * is committed. getTemplateBuilder renders HTML from the resultMap left by the execute methods,
 * and the details page also reads the groupNames field that getSamlServiceProviderDetails fills,
 * so the details must be loaded on the same instance before rendering.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SamlAttrFrmtType;
import welroren.mobile.bo.SamlAttrSrvProv;
import welroren.mobile.bo.SamlRespAttrib;
import welroren.mobile.bo.SamlSPUserGroup;
import welroren.mobile.bo.SamlServiceProv;
import welroren.secpki.bo.SoftSignUnit;
import welroren.secpki.bo.TrustedCACerts;
import welroren.user.bo.UserGroup;

/**
 * Each execute handler stores its outcome in the inherited resultMap, which getTemplateBuilder
 * later reads to render HTML.
 */
public class SamlServiceProvRest extends SamlSetupBase
{
    /**
     * Passed to setTimestamp on every generated certificate, and also handed to
     * updateTrustCenterAccess, insertCaCertificates and the witness search in
     * getOrCreateSamlRootCa as the trusted CA id, so changing it also changes where the root CA is
     * registered.
     */
    public static Long certValidityDays = Long.valueOf(600);
    /**
     * Serves both as the root certificate's common name and as the soft sign unit name that
     * findUnitsByName searches for; when several units share this name, only the first one
     * returned is used.
     */
    public static String samlRootCaName = "SAML Root CA";

    /**
     * Maps each linked group's id, as a string, to its name; it is replaced on every details call
     * and serialized to JSON for the %groups% placeholder, so it is null until
     * getSamlServiceProviderDetails has run.
     */
    private Map<String, Object> groupNames;

    @Override
    protected void executeGet(final AppContext appContext, final Connection con) throws SQLException, StatusException, ErrorCodeException
    {
        // A path id selects one provider's details; without one, the handler returns the provider
        // name list.
        if (hasPathParam())
        {
            resultMap = getSamlServiceProviderDetails(getLongParam(0), appContext, con);
        }
        else
        {
            resultMap = getProviderNames(appContext, con);
        }
    }

    @Override
    protected void executePost(final AppContext appContext, final Connection con) throws ErrorCodeException
    {
        // A path id means update; without one, a new provider is created.
        if (hasPathParam())
        {
            // The result goes into a local map first, because updateSamlServiceProvider leaves
            // resultMap untouched and a warning set there earlier would otherwise be lost when
            // resultMap is replaced.
            Map<String, Object> tmpMap = updateSamlServiceProvider(getLongParam(0), appContext, con);

            // forward warning
            if (resultMap.get("warning") != null)
            {
                tmpMap.put("warning", true);
            }

            resultMap = tmpMap;
        }
        else
        {
            resultMap = createSamlServiceProvider(appContext, con);
        }
    }

    @Override
    protected void executePut(final AppContext appContext, final Connection con)
            throws SQLException, StatusException, ErrorCodeException
    {

        if (this.hasPathParam())
        {
            // Every id in the path is deleted in order; an exception on one id ends the loop, so
            // the ids after it are not processed.
            Long[] idArray = getParamLongArray(0);

            if (idArray != null)
            {
                for (Long id : idArray)
                {
                    deleteSamlServiceProvider(id, appContext, con);
                }
            }
        }
        else
        {
            // A PUT without ids is rejected, since deletion needs at least one target.
            throw wrongParameterCountError();
        }
    }

    /**
     * Update the given saml service provider.
     *
     * @param samlServiceProvId to update
     * @return the data map of the updated SamlServiceProv.
     */
    private final Map<String, Object> updateSamlServiceProvider(final Long samlServiceProvId,
            final AppContext appContext, final Connection con) throws ErrorCodeException
    {
        // Without this permission the method skips everything and throws the 403 at its end.
        if (this.accessChecker.hasAccess("welroren.secsignid.rest.v1.SAMLServiceProvider.updateSAMLServiceProvider", appContext, con))
        {
            try
            {
                SamlServiceProv samlSp = null;
                // Two modes: with both update and groups given, only the group links change;
                // otherwise every field of the record is rewritten from the request.
                if (hasParameter("update") && hasParameter("groups"))
                {
                    SamlServiceProv ownedSp = SecPkiSessionRegistry.getInstance().getSamlServiceProvDao().get(samlServiceProvId, getEffectiveOrgId());
                    // The provider must exist for the effective org and belong to the session org.
                    // Because this runs inside the try, the catch at the end rethrows it wrapped
                    // as a 400 ErrorCodeException.
                    if (ownedSp == null || !ownedSp.getOrgId().equals(getSessionOrgId()))
                    {
                        throw new ErrorCodeException("User '" + this.accessChecker.getUserName() + "' is not allowed to update a saml service provider of another org.", 403);
                    }
                    // The local set drops duplicate names and shadows the groupNames field, which
                    // this method leaves unchanged.
                    Set<String> groupNames = new HashSet<String>(getStringList("groups"));
                    // Boolean.valueOf yields true only for the text true in any case, so a missing
                    // add parameter means replace. Example: groups A and B with C already linked
                    // gives A, B, C when add is true and only A, B otherwise.
                    Boolean add = Boolean.valueOf(getParameter("add"));

                    SamlSPUserGroupDao samlSpUGroupDao = new SamlSPUserGroupDao(appContext, this.getAuthContext());
                    UserGroupDao2 groupDao = new UserGroupDao2(appContext, this.getAuthContext());
                    Long loggedOnId = getSessionOrgId();

                    // In add mode the names already linked are merged into the set, so the
                    // delete-and-reinsert below keeps them.
                    if (add)
                    {
                        SamlSPUserGroup searchEntity;
                        try
                        {
                            searchEntity = new SamlSPUserGroup();
                            searchEntity.setSamlServiceProvId(samlServiceProvId);
                            List<SamlSPUserGroup> samlSpUGroups = samlSpUGroupDao.findByExample(searchEntity, con);
                            for (SamlSPUserGroup spGroup : samlSpUGroups)
                            {
                                Long userGroupId = spGroup.getUserGroupId();
                                // Groups are resolved within the session org, the same org used to
                                // look names up again below.
                                UserGroup userGroup = groupDao.findByIdAndOrg(userGroupId, loggedOnId, con);
                                groupNames.add(userGroup.getName());
                            }
                        }
                        catch (StatusException ex)
                        {
                            String errMsg = "Cannot get usergroups of saml sp with id '" + samlServiceProvId + "'";
                            Logger.logError(errMsg);
                            throw new ErrorCodeException("User groups of saml sp cannot be updated: " + ex.getMessage(), 500, ex);
                        }
                    }

                    // delete all usergroups
                    SamlSPUserGroup deleteUGroup = new SamlSPUserGroup();
                    deleteUGroup.setSamlServiceProvId(samlServiceProvId);
                    // All links are removed first, so after the loop the provider's links match
                    // groupNames exactly.
                    samlSpUGroupDao.deleteBoCount(deleteUGroup, con);

                    for (String groupName : groupNames)
                    {
                        // Each name is turned back into a group id within the session org before
                        // its link row is inserted.
                        Long groupId = groupDao.findIdByName(groupName, loggedOnId, con);

                        SamlSPUserGroup samlSpUGroup = new SamlSPUserGroup();
                        samlSpUGroup.setSamlServiceProvId(samlServiceProvId);
                        samlSpUGroup.setUserGroupId(groupId);
                        samlSpUGroupDao.insert(samlSpUGroup, con);
                    }

                    // In this mode the response map comes from a provider object that holds only
                    // its id.
                    samlSp = new SamlServiceProv();
                    samlSp.setId(samlServiceProvId);
                }
                else
                {
                    // Parameters that are absent stay null and are still saved; their labels end
                    // up in missingFields instead of causing a rejection.
                    String name = getParameter("name");
                    String issuer = getParameter("issuer");
                    String consumerurl = getParameter("consumerurl");
                    String relaystateidp = getParameter("relaystateidp");
                    String srcattrname = getParameter("srcattrname");
                    String audiencerestrict = getParameter("audiencerestrict");
                    String authncontext = getParameter("authncontext");
                    String softkey = getParameter("softkey");
                    Long signunitid;

                    // softkey holds the id of an existing sign unit; when it is empty, absent or
                    // new, a fresh signing certificate is made. Example: 42 gives unit 42, while
                    // abc fails with the could not read signunit id message.
                    if (StringUtils.hasText(softkey) && !softkey.equals("new"))
                    {
                        try
                        {
                            signunitid = Long.valueOf(softkey);
                        }
                        catch (NumberFormatException nfe)
                        {
                            throw new ErrorCodeException("Could not read signunit id: " + nfe.getMessage(), nfe);
                        }
                    }
                    else
                    {
                        // create signing certificate
                        // 1. create ca certificates (root CA certificates)
                        KeyAndCert samlRootCA = getOrCreateSamlRootCa(appContext, con);

                        // Subject CN is SAML, the org short name and the provider name, and the
                        // certificate carries no CA extensions. If getOrCreateSamlRootCa logged an
                        // error and returned null, createSamlCertificate treats the certificate as
                        // self-signed.
                        KeyAndCert keyAndCertificate = createSamlCertificate("SAML " + OrgDao.getShortName(getEffectiveOrgId(), con) + " " + name, samlRootCA, false, con);
                        byte[] certificate = keyAndCertificate.getCertificate();
                        RsaPrivateKey privKey = keyAndCertificate.getKey();

                        // The encoded certificate is parsed back into an object so the validity
                        // value can be set before it is packed into PKCS#12 together with the
                        // private key.
                        X509CertImpl signCert = new X509CertImpl(certificate);
                        signCert.setTimestamp(certValidityDays);

                        // instance pkcs12 for X509CertImpl
                        Pkcs12Store reader = new Pkcs12Store(new X509CertImpl[] { signCert }, null, null, privKey, null, null);


                        // The PKCS#12 store is encoded under a generated password and stored as a
                        // soft sign unit of the effective org; that unit's id becomes the
                        // provider's signing unit.
                        AccountService sigBl = getAccountService();
                        String pkcsPass = sigBl.generatePassword("", 3,
                                getEffectiveOrgId(), con);
                        SignUnitCreateResponse signCreateResp = sigBl.createSoftSignUnit(null, reader.encode(pkcsPass),
                                null, pkcsPass, null, null, getEffectiveOrgId(), null, true, Boolean.FALSE,
                                1, new ArrayList<>(), null, null, null, null, null,
                                "SAML Response certificate for " + name + " of " + OrgDao.getShortName(getEffectiveOrgId(), con), con);

                        signunitid = signCreateResp.getUnit().getId();
                    }

                    Long namIdFrmtTypeId = null;
                    try
                    {
                        // Long.valueOf throws NumberFormatException on a missing or non-numeric
                        // value, which is swallowed here, so the format id stays null and is
                        // listed as missing. The create path throws in that case instead.
                        namIdFrmtTypeId = Long.valueOf(getParameter("attrfrmttype"));
                    }
                    catch(NumberFormatException nfe)
                    {
                        // no valid format type given, it stays unset
                    }


                    String logindescription = getParameter("logindescription");
                    byte[] loginLogo = null;
                    // The logo is Base64 decoded and accepted when either image check passes,
                    // otherwise rejected with 400. Without the parameter the logo is saved as null
                    // and listed as missing.
                    if(this.hasParameter("loginLogo"))
                    {
                        loginLogo = Base64Encoder.decode(getParameter("loginLogo"));
                        if(!Base64Encoder.isSupportedImage(loginLogo, 1, 3) && !StringUtils.isImageData(loginLogo, null))
                        {
                            throw new ErrorCodeException("Uploaded base64 SAML SP login logo is of an unsupported type.", 400);
                        }
                    }

                    // Labels of every null value are collected and stored on the record through
                    // setMissingFields.
                    List<String> missingFields = new ArrayList<String>();
                    if (name == null)
                        missingFields.add("Name");
                    if (issuer == null)
                        missingFields.add("Issuer");
                    if (consumerurl == null)
                        missingFields.add("AssertConsumerUrl");
                    if (relaystateidp == null)
                        missingFields.add("RelayStateIdpInit");
                    if (srcattrname == null)
                        missingFields.add("NameIdSrcAttrName");
                    if (audiencerestrict == null)
                        missingFields.add("AudienceRestrict");
                    if (authncontext == null)
                        missingFields.add("AuthnContextClsRef");
                    if (signunitid == null)
                        missingFields.add("SignUnitId");
                    if (namIdFrmtTypeId == null)
                        missingFields.add("NameIdFormatId");
                    if (logindescription == null)
                        missingFields.add("LoginDescription");
                    if (loginLogo == null)
                        missingFields.add("LoginLogo");

                    samlSp = new SamlServiceProv();
                    samlSp.setName(name);
                    samlSp.setIssuer(issuer);
                    samlSp.setAssertConsumerUrl(consumerurl);
                    samlSp.setRelayStateIdpInit(relaystateidp);
                    samlSp.setNameIdSrcAttrName(srcattrname);
                    samlSp.setAudienceRestrict(audiencerestrict);
                    samlSp.setAuthnContextClsRef(authncontext);
                    samlSp.setNameIdFormatId(namIdFrmtTypeId);
                    samlSp.setSignUnitId(signunitid);
                    samlSp.setLoginDescription(logindescription);
                    samlSp.setLoginLogo(loginLogo);
                    samlSp.setMissingFields(missingFields.toArray(new String[] {}));
                    // The save targets the path id and is scoped to the session org.
                    SecPkiSessionRegistry.getInstance().getSamlServiceProvDao().save(samlSp, samlServiceProvId, getSessionOrgId());

                    // Attribute links are replaced wholesale: every existing row for this provider
                    // is deleted, then one row is inserted per requested attribute id.
                    List<Long> samlAttributes = getLongList("samlattr");
                    SamlAttrSrvProvDao samlAttrSrvProvDao = new SamlAttrSrvProvDao(appContext, this.getAuthContext());

                    SamlAttrSrvProv searchEntity = new SamlAttrSrvProv();
                    searchEntity.setSamlServiceProvId(samlServiceProvId);
                    long removedSamlAttrSPCount = samlAttrSrvProvDao.deleteBoCount(searchEntity, con);
                    Logger.logVerbose("Deleted " + removedSamlAttrSPCount + " entries in table SamlAttrSrvProv.");
                    for (Long samlAttribute : samlAttributes)
                    {
                        SamlAttrSrvProv saspEntry = new SamlAttrSrvProv();
                        saspEntry.setSamlRespAttribId(samlAttribute);
                        saspEntry.setSamlServiceProvId(samlServiceProvId);
                        samlAttrSrvProvDao.insert(saspEntry, con);
                    }

                    // The id is set so that the returned data map identifies the updated provider.
                    samlSp.setId(samlServiceProvId);

                    SamlSPUserGroupDao samlSpUGroupDao = new SamlSPUserGroupDao(appContext, this.getAuthContext());

                    // delete all usergroups
                    SamlSPUserGroup deleteUGroup = new SamlSPUserGroup();
                    deleteUGroup.setSamlServiceProvId(samlServiceProvId);
                    // Group links are replaced as well, this time from allowedGroup ids rather
                    // than group names.
                    samlSpUGroupDao.deleteBoCount(deleteUGroup, con);

                    for (String allowedGroup : this.getParameterValues("allowedGroup"))
                    {
                        SamlSPUserGroup samlSPUG = new SamlSPUserGroup();
                        samlSPUG.setSamlServiceProvId(samlServiceProvId);
                        // A non-numeric allowedGroup value throws NumberFormatException, which the
                        // catch below turns into a 400 before any commit.
                        samlSPUG.setUserGroupId(Long.valueOf(allowedGroup));
                        samlSpUGroupDao.insert(samlSPUG, con);
                    }
                }

                // The commit comes after every write, so an exception at any earlier step skips
                // it.
                appContext.commit(con);
                return toDataMap(samlSp);
            }
            catch (Exception ex)
            {
                // Every exception inside the try, including the ErrorCodeExceptions thrown above,
                // comes back as a 400 with the original as cause.
                throw new ErrorCodeException("SAML service provider could not be created: " + ex.getMessage(), 400, ex);
            }
        }

        // Reached only when the access check fails, since both modes return or throw inside the
        // if.
        throw new ErrorCodeException("User '" + this.accessChecker.getUserName() + "' is not allowed to update a saml service provider.", 403);
    }

    /**
     * Delete the given saml service provider.
     *
     * @param samlServiceProvId id of the saml service provider to delete
     */
    private final void deleteSamlServiceProvider(final Long samlServiceProvId,
            final AppContext appContext, final Connection con)
            throws StatusException, SQLException, ErrorCodeException
    {
        // Even with this permission, ids below 1000 are refused with 403 as basic providers.
        if (this.accessChecker.hasAccess("welroren.secsignid.rest.v1.SAMLServiceProvider.deleteSAMLServiceProvider", appContext, con))
        {
            // don't allow to delete some of the basic service providers
            if (samlServiceProvId < 1000)
                throw new ErrorCodeException("User '" + this.accessChecker.getUserName() + "' is not allowed to delete a basic known SAML service provider.", 403);

            SamlAttrSrvProvDao samlAttrSrvProvDao = new SamlAttrSrvProvDao(appContext, this.getAuthContext());

            SamlAttrSrvProv searchEntity = new SamlAttrSrvProv();
            searchEntity.setSamlServiceProvId(samlServiceProvId);
            // Dependent attribute and group link rows are deleted before the provider row itself,
            // and nothing here commits.
            long removedSamlAttrSPCount = samlAttrSrvProvDao.deleteBoCount(searchEntity, con);
            Logger.logVerbose("Deleted " + removedSamlAttrSPCount + " entries in table SamlAttrSrvProv.");

            SamlSPUserGroupDao samlSpUGroupDao = new SamlSPUserGroupDao(appContext, this.getAuthContext());


            SamlSPUserGroup deleteUGroup = new SamlSPUserGroup();
            deleteUGroup.setSamlServiceProvId(samlServiceProvId);
            long removedSamlSPGroupCount = samlSpUGroupDao.deleteBoCount(deleteUGroup, con);
            Logger.logVerbose("Deleted " + removedSamlSPGroupCount + " entries in table SamlSPUserGroup.");

            // The provider delete is scoped to the effective org.
            SecPkiSessionRegistry.getInstance().getSamlServiceProvDao().delete(samlServiceProvId, getEffectiveOrgId());
            Logger.logVerbose("Deleted " + removedSamlSPGroupCount + " entry in table SamlServiceProv.");
        }
        else
            throw new ErrorCodeException("User '" + this.accessChecker.getUserName() + "' is not allowed to delete a saml service provider.", 403);
    }

    /**
     * Retrieve the details of the given saml service provider.
     *
     * @param samlServiceProvId to query details for
     * @return the service provider details, or only its groups if the groups parameter is given.
     */
    private final Map<String, Object> getSamlServiceProviderDetails(final Long samlServiceProvId,
            final AppContext appContext, final Connection con)
            throws SQLException, StatusException, ErrorCodeException, ProcessException
    {
        // Without this permission the method falls through to the final 403.
        if (this.accessChecker.hasAccess("welroren.secsignid.rest.v1.SAMLServiceProvider.getSAMLServiceProviderDetails", appContext, con))
        {
            // Metadata URL for importing this server's IdP data into the service provider.
            String metaDataUrl = getServerBaseUrl() + "/SAML_MetaData";

            SamlSPUserGroupDao samlSpUGroupDao = new SamlSPUserGroupDao(appContext, this.getAuthContext());

            SamlSPUserGroup searchEntity = new SamlSPUserGroup();
            searchEntity.setSamlServiceProvId(samlServiceProvId);
            // Group links are loaded before the ownership checks below, and both return paths
            // share this data.
            List<SamlSPUserGroup> samlSpUGroups = samlSpUGroupDao.findByExample(searchEntity, con);
            Map<String, Object> groupMapChecked = new HashMap<String, Object>();
            // The field is replaced on every call so that it only ever holds this provider's
            // groups for buildDetailsPage.
            groupNames = new HashMap<String, Object>();

            if (!samlSpUGroups.isEmpty())
            {
                // findById is not limited to an org. groupMapChecked is keyed by group name, so
                // two groups with the same name keep only the last one, while groupNames is keyed
                // by id.
                UserGroupDao2 groupDao = ServiceLocator.getInstance(UserGroupDao2.class);
                for (SamlSPUserGroup spGroup : samlSpUGroups)
                {
                    Long userGroupId = spGroup.getUserGroupId();
                    UserGroup userGroup = groupDao.findById(userGroupId, con);
                    Map<String, Object> userGroupMap = userGroupToMap(userGroup, con);
                    groupMapChecked.put(userGroup.getName(), userGroupMap);
                    groupNames.put(String.valueOf(userGroup.getId()), userGroup.getName());
                }
            }

            // The groups parameter returns only the group map, and only after confirming the
            // provider exists and belongs to the session org; otherwise 403.
            if (this.hasParameter("groups"))
            {
                SamlServiceProv groupsSp = SecPkiSessionRegistry.getInstance().getSamlServiceProvDao().get(samlServiceProvId, getEffectiveOrgId());
                if (groupsSp != null && groupsSp.getOrgId().equals(getSessionOrgId()))
                {
                    return groupMapChecked;
                }
                throw new ErrorCodeException("User '" + this.accessChecker.getUserName() + "' is not allowed to get the details of saml service provider of another org.", 403);
            }
            else
            {
                SamlServiceProv samlServiceProv = SecPkiSessionRegistry.getInstance().getSamlServiceProvDao().get(samlServiceProvId, getEffectiveOrgId());
                // Details are returned only when the provider's org equals the session org;
                // otherwise 403.
                if(samlServiceProv.getOrgId().equals(getSessionOrgId()))
                {
                    Map<String, Object> resMap = this.toDataMap(samlServiceProv);
                    resMap.put("groups", groupMapChecked);
                    resMap.put("idpimporturl", metaDataUrl);
                    resMap.put("serverurl", getServerBaseUrl());
                    SamlAttrSrvProvDao samlAttrSrvProvDao = new SamlAttrSrvProvDao(appContext, this.getAuthContext());
                    SamlAttrSrvProv searchEntity1 = new SamlAttrSrvProv();
                    searchEntity1.setSamlServiceProvId(samlServiceProvId);
                    List<SamlAttrSrvProv> samlAttrSrvProvList = samlAttrSrvProvDao.findByExample(searchEntity1, con);
                    // An empty link list is stored as null, which buildDetailsPage renders as [].
                    resMap.put("samlattrsrvprovids", samlAttrSrvProvList.isEmpty() ? null : samlAttrSrvProvList);

                    // load person datatype map to be able to resolve ExtPersonData type entries to basic data types
                    resMap.put("personDataTypeMap", SamlResponseAttributeResource.loadPersonDataTypeMap(getSessionOrgId(), con));

                    // A failed lookup is only logged and leaves samlrespattr out of the map, so
                    // the page then shows no attribute list.
                    SamlRespAttribDao samlRespAttribDao = new SamlRespAttribDao(appContext, this.getAuthContext());
                    try
                    {
                        SamlRespAttrib[] samlRespAtrrs = samlRespAttribDao.findByServiceProv(samlServiceProvId, con);
                        resMap.put("samlrespattr", samlRespAtrrs);
                    }
                    catch (DatabaseException2 e)
                    {
                        Logger.logException(e, "Could not retrieve the configured SAML response attributes for the SAML service provider with ID " + samlServiceProvId);
                    }

                    // The display name has the form name (ID: n). The unit is looked up in the
                    // session org.
                    if(samlServiceProv.getSignUnitId() != null)
                    {
                        SoftSignUnit signUnit = SecPkiSessionRegistry.getInstance().getSoftSignUnitDao().findUnitById(samlServiceProv.getSignUnitId(), getSessionOrgId());
                        resMap.put("softkeyname", signUnit.getName() + " (ID: " + signUnit.getId() + ")");
                    }
                    else
                    {
                        resMap.put("softkeyname", null);
                    }

                    resMap.put("extldapdirurl", getTranslatedText("50011174"));

                    // The name id format is shown both as a data map with its name added and as a
                    // plain name; without a format only the name key is set, to null.
                    if(samlServiceProv.getNameIdFormatId() != null)
                    {
                        Long namIdFrmtTypeId = samlServiceProv.getNameIdFormatId().longValue();
                        // get name id format types
                        SamlAttrFrmtTypeBl frmtTypeBl = new SamlAttrFrmtTypeBl(appContext, getAuthContext());
                        SamlAttrFrmtType existingNameIdFormat = frmtTypeBl.findById(namIdFrmtTypeId, con);
                        Map<String, Object> frmtTypeMap = toDataMap(existingNameIdFormat);
                        frmtTypeMap.put("name", existingNameIdFormat.getName());
                        resMap.put("samlattrfrmt", frmtTypeMap);
                        resMap.put("samlattrfrmtname", existingNameIdFormat.getName());
                    }
                    else
                    {
                        resMap.put("samlattrfrmtname", null);
                    }

                    resMap.put("logindescription", samlServiceProv.getLoginDescription());

                    // Logo bytes go out Base64 encoded, and isLoginLogoSet lets the client tell an
                    // empty logo from a set one without decoding it.
                    if(samlServiceProv.getLoginLogo() != null)
                    {
                        resMap.put("loginLogo", Base64Codec.encode(samlServiceProv.getLoginLogo()));
                        resMap.put("isLoginLogoSet", Boolean.TRUE);
                    }
                    else
                    {
                        resMap.put("isLoginLogoSet", Boolean.FALSE);
                        resMap.put("loginLogo", null);
                    }
                    return resMap;
                }
                else
                {
                    throw new ErrorCodeException("User '" + this.accessChecker.getUserName() + "' is not allowed to get the details of saml service provider of another org.", 403);
                }
            }
        }

        throw new ErrorCodeException("User '" + this.accessChecker.getUserName() + "' is not allowed to get the details of saml service provider.", 403);
    }


    /**
     * Creates a samlserviceprov with the given parameters.
     *
     * @return the data map of the created saml service provider.
     */
    private final Map<String, Object> createSamlServiceProvider(final AppContext appContext, final Connection con) throws ErrorCodeException
    {
        // Without this permission the else branch throws 403.
        if (this.accessChecker.hasAccess("welroren.secsignid.rest.v1.SAMLServiceProvider.createSAMLServiceProvider", appContext, con))
        {
            try
            {
                // save request parameters to database
                String name = getParameter("name");
                String srcattrname = getParameter("srcattrname");
                String issuer = getParameter("issuer");
                String consumerurl = getParameter("consumerurl");
                String relaystateidp = getParameter("relaystateidp");
                String audiencerestrict = getParameter("audiencerestrict");
                String authncontext = getParameter("authncontext");
                String softkey = getParameter("softkey");
                Long signunitid;
                // Same softkey rule as in update: a numeric id reuses a unit, while empty, absent
                // or new creates a certificate.
                if (StringUtils.hasText(softkey) && !softkey.equals("new"))
                {
                    try
                    {
                        signunitid = Long.valueOf(softkey);
                    }
                    catch (NumberFormatException nfe)
                    {
                        throw new ErrorCodeException("Could not read signunit id: " + nfe.getMessage(), nfe);
                    }
                }
                else
                {
                    // create signing certificate
                    // 1. create ca certificates (root CA certificates)
                    KeyAndCert samlRootCA = getOrCreateSamlRootCa(appContext, con);

                    // Unlike update, the CN here is just SAML followed by the provider name,
                    // without the org short name.
                    KeyAndCert keyAndCertificate = createSamlCertificate("SAML " + name, samlRootCA, false, con);
                    byte[] certificate = keyAndCertificate.getCertificate();
                    RsaPrivateKey privKey = keyAndCertificate.getKey();

                    X509CertImpl signCert = new X509CertImpl(certificate);
                    signCert.setTimestamp(certValidityDays);

                    // instance pkcs12 for X509CertImpl
                    Pkcs12Store reader = new Pkcs12Store(new X509CertImpl[] { signCert }, null, null, privKey, null, null);


                    AccountService sigBl = getAccountService();
                    String pkcsPass = sigBl.generatePassword("", 3,
                            getEffectiveOrgId(), con);
                    SignUnitCreateResponse signCreateResp = sigBl.createSoftSignUnit(null, reader.encode(pkcsPass),
                            null, pkcsPass, null, null, getEffectiveOrgId(), null, true, Boolean.FALSE,
                            1, new ArrayList<>(), null, null, null, null, null,
                            "SAML Response certificate", con);
                    signunitid = signCreateResp.getUnit().getId();
                }


                Long attrfrmttype = null;
                String attrfrmttypeString = getParameter("attrfrmttype");
                // A blank format leaves the id null, but non-numeric text fails the request.
                // Example: 7 gives 7, and x gives the could not read attribute format type error.
                if (StringUtils.hasText(attrfrmttypeString))
                {
                    try
                    {
                        attrfrmttype = Long.valueOf(attrfrmttypeString);
                    }
                    catch (NumberFormatException nfe)
                    {
                        throw new ErrorCodeException("Could not read attribute format type: " + nfe.getMessage(), nfe);
                    }
                }

                String logindescription = getParameter("logindescription");
                byte[] loginLogo = null;
                if(this.hasParameter("loginLogo"))
                {
                    String loginLogoB64 = getParameter("loginLogo");
                    // A present but null logo value is skipped, so the provider is saved without a
                    // logo.
                    if(loginLogoB64 != null)
                    {
                        loginLogo = Base64Encoder.decode(loginLogoB64);
                        if(!Base64Encoder.isSupportedImage(loginLogo, 1, 3) && !StringUtils.isImageData(loginLogo, null))
                        {
                            throw new ErrorCodeException("Uploaded base64 SAML SP login logo is of an unsupported type.", 400);
                        }
                    }
                }

                // persist service provider
                SamlServiceProv samlServiceProv = new SamlServiceProv();
                // The owner is the session org, which later detail and update requests compare
                // against, while the save itself is scoped to the effective org.
                samlServiceProv.setOrgId(getSessionOrgId());
                samlServiceProv.setName(name);
                samlServiceProv.setIssuer(issuer);
                samlServiceProv.setAssertConsumerUrl(consumerurl);
                samlServiceProv.setRelayStateIdpInit(relaystateidp);
                samlServiceProv.setNameIdSrcAttrName(srcattrname);
                samlServiceProv.setAudienceRestrict(audiencerestrict);
                samlServiceProv.setAuthnContextClsRef(authncontext);
                samlServiceProv.setNameIdFormatId(attrfrmttype);
                samlServiceProv.setSignUnitId(signunitid);
                samlServiceProv.setLoginDescription(logindescription);
                samlServiceProv.setLoginLogo(loginLogo);
                SecPkiSessionRegistry.getInstance().getSamlServiceProvDao().save(samlServiceProv, getEffectiveOrgId());

                SamlAttrSrvProvDao samlAttrSrvProvDao = new SamlAttrSrvProvDao(appContext, this.getAuthContext());
                // The link rows read getId() after the save, so they depend on the id that the
                // save leaves on the object.
                List<Long> samlAttributes = getLongList("samlattr");
                for (Long samlAttribute : samlAttributes)
                {
                    SamlAttrSrvProv saspEntry = new SamlAttrSrvProv();
                    saspEntry.setSamlRespAttribId(samlAttribute);
                    saspEntry.setSamlServiceProvId(samlServiceProv.getId());
                    samlAttrSrvProvDao.insert(saspEntry, con);
                }

                SamlSPUserGroupDao samlSpUGroupDao = new SamlSPUserGroupDao(appContext, this.getAuthContext());

                // delete all connected user groups
                SamlSPUserGroup deleteUGroup = new SamlSPUserGroup();
                deleteUGroup.setSamlServiceProvId(samlServiceProv.getId());
                // Stale links stored under the new id are cleared before the allowedGroup ids are
                // inserted.
                samlSpUGroupDao.deleteBoCount(deleteUGroup, con);

                for (String allowedGroup : this.getParameterValues("allowedGroup"))
                {
                    SamlSPUserGroup samlSPUG = new SamlSPUserGroup();
                    samlSPUG.setSamlServiceProvId(samlServiceProv.getId());
                    samlSPUG.setUserGroupId(Long.valueOf(allowedGroup));
                    samlSpUGroupDao.insert(samlSPUG, con);
                }

                // Provider, links and any new sign unit are committed together here; an exception
                // before this line skips the commit.
                appContext.commit(con);
                return toDataMap(samlServiceProv);
            }
            catch (Exception ex)
            {
                // Every failure, including the 400 logo error, is rethrown as a 400.
                throw new ErrorCodeException("SAML service provider could not be created: " + ex.getMessage(), 400, ex);
            }
        }
        else
            throw new ErrorCodeException("User '" + this.accessChecker.getUserName() + "' is not allowed to create a saml service provider.", 403);
    }

    /**
     * @param ca The id of the trusted CA whose accesses are updated
     */
    private final void updateTrustCenterAccess(final Long ca, final AppContext appContext, final Connection con) throws SQLException, StatusException, DatabaseException2, ErrorCodeException
    {
        // Update Accesses on the trustcenter per trustedca
        // Update ORG Access on the trustedca
        TrustCenterDetail trustCenterDetail = new TrustCenterDetail(appContext, this.getAuthContext());
        // Access on the trust center is granted to the session org and, in tenant context, also to
        // the parent org returned by resolveOrgId.
        trustCenterDetail.updateAccess(ca, Integer.valueOf(4), getSessionOrgId(), con);

        // If we are in tenant context add access for original org too
        if (OrgDao.isTenantCached(getEffectiveOrgId()))
        {
            Long originalOrgId = resolveOrgId(con);
            trustCenterDetail.updateAccess(ca, Integer.valueOf(4), originalOrgId, con);
        }

        // The Long id is narrowed with intValue, so values outside the int range do not survive; a
        // null id stays null in the single-element array.
        Integer trustedca = ca != null ? Integer.valueOf(ca.intValue()) : null;
        Integer[] ids = new Integer[] { trustedca };

        BulkIdRequest request = new BulkIdRequest();
        // The same single-element array serves as both the selected ids and the full id set of the
        // bulk request.
        request.setIds(ids);
        request.setAllIds(ids);

        TrustedCAAccessService detail = new TrustedCAAccessService(appContext, this.getAuthContext());
        StatusResponse2 status;

        // Update Trustedca access for the session org
        status = detail.updateTrustedCAAccesses(request, getSessionOrgId(), con);

        // Also update accesses for the original org if we are in a tenant
        if (OrgDao.isTenantCached(getEffectiveOrgId())
                && detail.updateTrustedCAAccesses(request, resolveOrgId(con), con)
                        .getStatusCode() != 0)
        {
            // In tenant context a nonzero status from the parent org's update aborts before the
            // session org status is checked.
            final String msg = "Cannot update access of trustcenter in database: " + status.getStatusMsg();
            Logger.logError(msg);
            throw new ErrorCodeException(msg);
        }

        // Status code 0 means success; any other value fails the call.
        if (status.getStatusCode() != 0)
        {
            final String msg = "Cannot update access of trustcenter in database: " + status.getStatusMsg();
            Logger.logError(msg);
            throw new ErrorCodeException(msg);
        }
    }

    /**
     * @param trustedCaId to assign the certificate to
     * @param zipFile The encoded CA certificate
     * @throws ErrorCodeException
     */
    private final void insertCaCertificates(final Long trustedCaId, final byte[] zipFile, final AppContext appContext, final Connection con) throws ErrorCodeException
    {
        TrustedCACertsDao trustedCACertDao = new TrustedCACertsDao(appContext, this.getAuthContext());
        try
        {
            // The certificate bytes are wrapped in a single-entry request and inserted for the
            // session org.
            TrustedCACerts trustedCaCert = new TrustedCACerts();
            trustedCaCert.setCertificate(zipFile);
            trustedCaCert.setTrustCenterId(trustedCaId);
            List<TrustedCACerts> certificates = new ArrayList<TrustedCACerts>();
            certificates.add(trustedCaCert);
            TrustedCACertsRequest trustedCACertsRequest = new TrustedCACertsRequest();
            trustedCACertsRequest.setCertificates(certificates);

            TrustedCACertsListResponse caRes = trustedCACertDao.insertCaCerts(trustedCACertsRequest, getSessionOrgId(), con);

            // A nonzero status is thrown here, then caught below and wrapped again.
            if (caRes.getStatusCode() != 0)
            {
                final String msg = "Cannot insert CA certificates into database: " + caRes.getStatusMsg();
                Logger.logError(msg);
                throw new ErrorCodeException(msg);
            }
        }
        catch (Exception e)
        {
            // Every failure, including the status error above, surfaces as a 500.
            throw new ErrorCodeException("Cannot insert CA certificates into database: " + e.getMessage(), 500, e);
        }
    }

    /**
     * @return the private key and certificate of the SAML root CA, or {@code null} if it could not be loaded or created
     * @throws ParseException
     * @throws WrongPasswordException
     * @throws IOException
     */
    private final KeyAndCert getOrCreateSamlRootCa(final AppContext appContext, final Connection con) throws ParseException, IOException, ErrorCodeException, WrongPasswordException
    {
        // Stays null when an SQL, status or database exception is caught below, and the caller
        // receives that null.
        KeyAndCert samlRootCa = null;

        try
        {
            // instance trusted CA dao
            TrustedCACertsDao trustedCACertDao = new TrustedCACertsDao(appContext, this.getAuthContext());

            // create subject DistinguishedName
            DistinguishedName subject = new DistinguishedName();
            subject.setCommonName(samlRootCaName);
            // The org is the parent org in tenant context, so all tenants of one parent find and
            // share the same root CA unit.
            Long orgId = resolveOrgId(con);
            subject.setOrganization(getOrgName(orgId, con));
            subject.addOrganizationalUnit(this.accessChecker.getUserName());

            List<SoftSignUnit> softSignUnits = SecPkiSessionRegistry.getInstance().getSoftSignUnitDao().findUnitsByName(samlRootCaName, orgId);

            // With no unit of that name, a self-signed CA certificate is created (null issuer, CA
            // extensions on) and stored as a new soft sign unit.
            if (softSignUnits.isEmpty())
            {
                // create trusted CA
                KeyAndCert keyAndCert = this.createSamlCertificate(samlRootCaName, null, true, con);
                byte[] certificate = keyAndCert.getCertificate();
                RsaPrivateKey privKey = keyAndCert.getKey();

                X509CertImpl signCert = new X509CertImpl(certificate);
                signCert.setTimestamp(certValidityDays);

                // instance pkcs12 for X509CertImpl
                Pkcs12Store reader = new Pkcs12Store(new X509CertImpl[] { signCert },
                        null, null, privKey, null, null);

                AccountService sigBl = getAccountService();
                String pkcsPass = sigBl.generatePassword("", 3,
                        getEffectiveOrgId(), con);
                SignUnitCreateResponse signCreateResp = sigBl.createSoftSignUnit(null, reader.encode(pkcsPass),
                        null, pkcsPass, null, null, orgId, null, false, Boolean.TRUE,
                        1, new ArrayList<>(), null, null, null, null, null,
                        "SAML Root certificate", con);

                SoftSignUnit signunit = signCreateResp.getUnit();

                // A missing unit fails with an ErrorCodeException, which the catches below do not
                // handle, so it reaches the caller.
                if (signunit == null)
                {
                    Logger.logError("No sign unit created!");
                    throw new ErrorCodeException("No sign unit created!");
                }

                // The trust center access and the CA certificate row are written and then
                // committed before the root key is returned.
                updateTrustCenterAccess(certValidityDays, appContext, con);

                // insert ca certificates
                insertCaCertificates(certValidityDays, keyAndCert.getCertificate(), appContext, con);

                appContext.commit(con);

                samlRootCa = new KeyAndCert(keyAndCert.getKey(), keyAndCert.getCertificate());
            }
            else
            {
                // Existing root: only the first matching unit is used.
                SoftSignUnit softSignUnit = softSignUnits.get(0);

                TrustedCACerts witnesssearchEntity = new TrustedCACerts();
                X509CertImpl signerCert = new X509CertImpl(softSignUnit.getPkcs12Bytes());
                // The fingerprint is the search key, so the certificate is inserted only when no
                // matching row exists and repeated calls add no duplicates.
                byte[] certFingerprint = TrustedCACertsDao.computeFingerprint(signerCert);
                witnesssearchEntity.setCertificate(certFingerprint);
                witnesssearchEntity.setTrustCenterId(certValidityDays);
                List<TrustedCACerts> witnesses = trustedCACertDao.findMatching(witnesssearchEntity, con);

                // Access is refreshed on every call, even when the root already exists.
                updateTrustCenterAccess(certValidityDays, appContext, con);

                if (witnesses.isEmpty())
                {
                    insertCaCertificates(certValidityDays, softSignUnit.getPkcs12Bytes(), appContext, con);
                }

                appContext.commit(con);

                // The private key is read from the stored keystore by opening it with the unit's
                // stored password.
                byte[] pkcs12Bytes = softSignUnit.getKeyStoreBytes();
                String pw = softSignUnit.getPassword();

                ByteArrayInputStream in = new ByteArrayInputStream(pkcs12Bytes);
                Pkcs12Store pkcs12Reader = new Pkcs12Store(in, pw);
                JcaKeyEntry keyEntry = pkcs12Reader.getKeyEntry();

                samlRootCa = new KeyAndCert((RsaPrivateKey) keyEntry, softSignUnit.getPkcs12Bytes());
            }
        }
        catch (SQLException sqle)
        {
            Logger.logError("SQL Exception on create or get CA cert for SAML" + sqle.getMessage());
        }
        catch (StatusException sece)
        {
            Logger.logError("SecCommunicationException on create or get CA cert for SAML" + sece.getMessage());
        }
        catch (DatabaseException2 bex)
        {
            Logger.logError("BoException on create or get CA cert for SAML:" + bex.getMessage());
        }

        return samlRootCa;
    }

    /**
     * Creates an RSA certificate for the given parameters.
     *
     * @param commonName of certificate
     * @param issuerCert issuer's certificate or {@code null} if root self-sign certificate of ca is created
     * @param useCaExt whether a CA certificate is created
     * @return the private key and the encoded certificate.
     * @throws ParseException
     */
    private final KeyAndCert createSamlCertificate(final String commonName, final KeyAndCert issuerCert,
            final boolean useCaExt, final Connection con) throws ParseException
    {
        // preflight: create secRandom for rsa generator
        BlumBlumShubRandom secRandom = null;
        // The Blum Blum Shub generator is seeded from SecureRandom; if that fails the error is
        // logged and a null random is handed to the key generator.
        try
        {
            secRandom = new BlumBlumShubRandom(new SecureRandom());
        }
        catch (StatusException e)
        {
            Logger.logError("SecCommunicationException on creating SecRandom: " + e.getMessage());
        }

        // preflight: instance certificate and their sub-part
        X509CertImpl cert = new X509CertImpl(new Sha256Digest());
        DistinguishedName caDN = new DistinguishedName();
        try
        {
            caDN.setCommonName(commonName);
            // A CA certificate takes the resolved org's name (the parent in tenant context), a
            // leaf certificate the effective org's name, matching where each is stored.
            if (useCaExt)
            {
                caDN.setOrganization(getOrgName(resolveOrgId(con), con));
            }
            else
            {
                caDN.setOrganization(getOrgName(getEffectiveOrgId(), con));
            }
            caDN.addOrganizationalUnit(this.accessChecker.getUserName());
        }
        catch (Exception ex)
        {
            // Any failure building the name becomes a ParseException at offset 0.
            throw new ParseException("Cannot set subject common name of certificate: " + ex.getMessage(), 0);
        }
        cert.setSubject(caDN);

        // preflight: set notBefore and notAfter dates
        Calendar notBefore = Calendar.getInstance();
        Calendar notAfter = Calendar.getInstance();
        // Validity runs from now until five years later, for example from a given day to the same
        // day five years on.
        notAfter.add(Calendar.YEAR, 5);
        cert.setNotBefore(notBefore.getTime());
        cert.setNotAfter(notAfter.getTime());

        RsaKeyPair rsaKeyPair = null;
        // preflight: create rsaKeyPair
        // generate X509CertImpl key
        RsaKeyGenerator rsaGenerator;
        try
        {
            // Each certificate gets a fresh 3072-bit RSA key pair; any failure becomes a
            // ParseException.
            rsaGenerator = new RsaKeyGenerator(3072, secRandom);
            rsaKeyPair = rsaGenerator.generate();
        }
        catch (Exception e)
        {
            Logger.logException(e);
            throw new ParseException("Cannot generate key: " + e, 0);
        }

        // set certificate rsa keys
        RsaPrivateCrtKey crtKey = rsaKeyPair.getPrivateKey();
        // The private key is rebuilt from the CRT key's components so it can be stored and used
        // for signing.
        RsaPrivateKey rsaPrivKey = new RsaPrivateKey(crtKey.getModulus(), crtKey.getPublicExponent(), crtKey.getPrivateExponent(),
                crtKey.getPrimeP(), crtKey.getPrimeQ(), crtKey.getPrimeExponentP(), crtKey.getPrimeExponentQ(), crtKey.getCrtCoefficient());
        RsaPublicKey rsaPubKey = rsaKeyPair.getPublicKey();

        BigInteger modulus = rsaPubKey.getModulus();
        // BigInteger.toByteArray gives two's complement bytes, so a leading zero byte can appear
        // when the top bit is set.
        byte[] exponent = rsaPubKey.getPublicExponent().toByteArray();
        cert.setRsaPublicKey(modulus.toByteArray(), exponent);

        // preflight: use a timestamp as serial number
        BigInteger serialNumber = BigInteger.valueOf(System.currentTimeMillis());
        // The serial is the current millisecond, so two certificates made in the same millisecond
        // share a serial.
        cert.setSerialNumber(serialNumber);

        // hand over the certificates private key for signing
        RsaPrivateKey privateSigningKey = null;
        // if there is no issuerCert a self-signed certificate will be created
        if (null == issuerCert)
        {
            // Self-signed: the issuer equals the subject and the new key signs itself.
            cert.setIssuer(caDN);
            privateSigningKey = rsaPrivKey;
        }
        else
        {
            try
            {
                X509CertImpl caCert = new X509CertImpl(issuerCert.getCertificate());
                // Otherwise the issuer is copied from the CA certificate's subject and the CA key
                // signs.
                cert.setIssuer(caCert.getSubject());
            }
            catch (IOException e)
            {
                throw new ParseException("CA certificate could not be parsed: " + e.getMessage(), 0);
            }
            privateSigningKey = issuerCert.getKey();
        }

        // add extensions to certificate
        if (useCaExt)
        {
            // A CA certificate gets BasicConstraints with CA set and path length 1, and CA and
            // leaf certificates get different key usage flag sets.
            cert.addExtension(new BasicConstraints(true, Integer.valueOf(1)));
            cert.addExtension(new KeyUsageExtension(false, false, false, false, false, true, false));
        }
        else
        {
            cert.addExtension(new KeyUsageExtension(false, false, false, true, false, false, false));
        }

        try
        {
            // signature generation
            byte[] tbsCertToSign = cert.getTbsBytes();

            // encode to DigestInfo
            byte[] digestInfo = RsaPadding.encodeDigestInfo(tbsCertToSign);

            // The DigestInfo is padded with PKCS#1 v1.5 block type 1 to the modulus length in
            // bytes, for example 3072 bits giving 384 bytes.
            byte[] sigPadded = RsaPadding.pkcs1Pad(digestInfo,
                    privateSigningKey.getModulus().bitLength() / 8,
                    (byte) 1);

            // Applying the raw private key operation to the padded block is the RSA signature; the
            // result can be shorter than the modulus when its leading bytes are zero, so it is
            // brought back to that length.
            byte[] signatureRaw = privateSigningKey.decryptRaw(sigPadded);
            byte[] paddedSignature = ArrayCopier.padTo(signatureRaw, (privateSigningKey.getModulus().bitLength() / 8));
            cert.setSignature(paddedSignature);
        }
        catch (Exception e)
        {
            Logger.logException(e);
            throw new ParseException("Cannot sign certificate: " + e.getMessage(), 0);
        }

        // Returns the new certificate's own key, not the issuer's, together with its encoding.
        return new KeyAndCert(rsaPrivKey, cert.getEncoded());
    }

    @Override
    protected Set<Integer> getAllowedMethods()
    {
        return allowedMethods;
    }


    @Override
    public StringBuilder getTemplateBuilder()
    {
        // Without path parameters the create dialog is built; with any, the details page is built
        // from the loaded provider.
        final int parameters = getParamCount();

        if (parameters < 1)
        {
            return buildCreatePage();
        }

        return buildDetailsPage();
    }

    private final StringBuilder buildDetailsPage()
    {
        // The create/update dialog pattern is included as well, so the details page can open it
        // for editing.
        StringBuilder builder = loadPattern("pattern/pattern_saml_servprov_dialog_create_update.html");
        builder.append(loadPattern("pattern/pattern_saml_servprov_details.html"));

        Map<String, String> stringMap = this.toStringMap(resultMap);
        // The details page is always single-value.
        stringMap.put("%multivalue%", "false");
        // the names under which the list holds these fields stay empty on the details
        for (String listName : new String[] { "%consumerurl%", "%srcattrname%", "%relaystateidp%", "%authncontext%", "%allowedgroups%", "%softkeyid%", "%attrfrmttype%" })
            stringMap.put(listName, "");

        // Linked response attribute ids become an array string. Example: links to attributes 5 and
        // 9 give [5, 9], and none gives [].
        @SuppressWarnings("unchecked")
        List<SamlAttrSrvProv> samlAttrSrvProvList = (List<SamlAttrSrvProv>) resultMap.get("samlattrsrvprovids");
        Long[] samlAttrSrvProvIds = new Long[] {};
        if (samlAttrSrvProvList != null)
        {
            samlAttrSrvProvIds = new Long[samlAttrSrvProvList.size()];
            int i = 0;
            for (SamlAttrSrvProv samlAttrSrvProv : samlAttrSrvProvList)
            {
                samlAttrSrvProvIds[i++] = samlAttrSrvProv.getSamlRespAttribId();
            }
        }

        // samlattrIds
        stringMap.put("%samlattrsrvprovids%", Arrays.toString(samlAttrSrvProvIds));

        // Absent when the attribute lookup failed, in which case no list is rendered.
        SamlRespAttrib[] samlRespAttrs = (SamlRespAttrib[]) resultMap.get("samlrespattr");
        StringBuilder samlAttrs = new StringBuilder();

        // persondatatypes are required
        Map<String, String> persondatatypeMap = (Map<String, String>) resultMap.get("personDataTypeMap");
        // A missing map only logs a warning; rendering goes on.
        if (null == persondatatypeMap)
        {
            Logger.logWarning("personDataTypeMap is null. Will not be able to resolve the description of ExtPersonData entries of this person in the SAML service provider details.");
        }

        if (samlRespAttrs != null)
        {
            samlAttrs.append("<ul>");
            for (SamlRespAttrib tmpRespAttr : samlRespAttrs)
            {
                samlAttrs.append("<li>");
                String personDatatype = null;
                // The label is the source attribute name, or else the fixed value in double
                // quotes.
                if (tmpRespAttr.getSourceAttrName() != null)
                {
                    personDatatype = tmpRespAttr.getSourceAttrName();
                }
                else
                {
                    personDatatype = "\"" + tmpRespAttr.getFixedAttrValue() + "\"";
                }


                String desciption = null;
                if(personDatatype != null)
                    desciption = StringUtils.toLowerKey(personDatatype);
                else
                    desciption = "";

                // Group attributes list their group sources. Example: internal and external give
                // group ( internal  external ), which the double-space replace turns into group (
                // internal ; external ).
                if(desciption.equals("group"))
                {
                    String additional = "";

                    if(Boolean.TRUE.equals(tmpRespAttr.getUseInternalGroups()))
                    {
                        additional+=" internal ";
                    }
                    if(Boolean.TRUE.equals(tmpRespAttr.getUseExternalGroups()))
                    {
                        additional+=" external ";
                    }
                    if(Boolean.TRUE.equals(tmpRespAttr.getUseMappedGroups()))
                    {
                        additional+=" mapped ";
                    }

                    desciption += " (" + additional + ")";
                    desciption = desciption.replaceAll("  ", " ; ");
                }

                // Name and description are HTML-escaped before being placed into the list markup.
                samlAttrs.append(escapeHtml(String.valueOf(tmpRespAttr.getName()))).append(" \u2192 ");
                samlAttrs.append(escapeHtml(desciption));
                samlAttrs.append("</li>");
            }
            samlAttrs.append("</ul>");
        }

        StringBuilder replacements;

        // Group items and the attribute list are filled into the template first, then the
        // remaining placeholders from stringMap.
        replacements = TemplateRenderer.renderGroups(this, (Map<String, Object>) resultMap.get("groups"));
        Map<String, String> groupPlaceholder = new HashMap<>();

        groupPlaceholder.put("%samlrespattr%", samlAttrs.toString());
        groupPlaceholder.put("%groupsitem%", replacements.toString());

        StringUtils.replacePlaceholders(builder, groupPlaceholder, false);


        // groupNames is serialized as an id-to-name JSON object; it must have been filled by a
        // details load on this instance.
        stringMap.put("%groups%", JsonFormatter.toJson(groupNames, false));

        // apply details values
        StringUtils.replacePlaceholders(builder, stringMap);
        return builder;
    }

    /**
     * Replaces the five HTML-sensitive characters with entities, for example a<b becomes a&lt;b;
     * the other characters are copied unchanged. Passing null throws, so callers wrap values with
     * String.valueOf first.
     */
    private static String escapeHtml(final String text)
    {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private final StringBuilder buildCreatePage()
    {
        // The create page renders the whole resultMap into the dialog pattern.
        StringBuilder builder = loadPattern("pattern/pattern_saml_servprov_dialog_create_update.html");
        // a provider links its metadata as on its details and in the SAML menu
        resultMap.put("idpimporturl", getServerBaseUrl() + "/SAML_MetaData");
        builder.append(renderMap(resultMap, "saml_servprov", true));

        boolean multiselect = false;

        Map<String, String> stringMap = new HashMap<>();
        // With no stored attribute links, that placeholder is empty, and the create dialog is
        // single-value.
        stringMap.put("%samlattrsrvprovids%", "");
        stringMap.put("%multivalue%", String.valueOf(multiselect));

        // apply details values
        StringUtils.replacePlaceholders(builder, stringMap);
        return builder;
    }

    public static String detectVendorName(final String pDndvalue)
    {
        // Matching is case-insensitive and the first matching keyword wins in this order; anything
        // else gives secsign. Example: AWS Jira gives amazon. A null input throws.
        final String vendorString = pDndvalue.toLowerCase();
        String vendor = "secsign";
        if (vendorString.contains("aws") || vendorString.contains("amazon"))
        {
            vendor = "amazon";
        }
        else if (vendorString.contains("microsoft") || vendorString.contains("azure"))
        {
            vendor = "microsoft";
        }
        else if (vendorString.contains("confluence"))
        {
            vendor = "confluence";
        }
        else if (vendorString.contains("jira"))
        {
            vendor = "jira";
        }
        else if (vendorString.contains("docusign"))
        {
            vendor = "docusign";
        }
        else if (vendorString.contains("nextcloud"))
        {
            vendor = "nextcloud";
        }
        else if (vendorString.contains("github"))
        {
            vendor = "github";
        }
        else if (vendorString.contains("salesforce"))
        {
            vendor = "salesforce";
        }
        else
        {
            vendor = "secsign";
        }

        return vendor;
    }

    private final Long resolveOrgId(Connection con) throws StatusException
    {
        final Long orgId;
        // A tenant resolves to its parent org; any other org resolves to itself.
        if (OrgDao.isTenantCached(getEffectiveOrgId()))
        {
            orgId = OrgDao.getParentOrgId(getEffectiveOrgId(), con);
        }
        else
        {
            orgId = getEffectiveOrgId();
        }
        return orgId;
    }

    private final String getOrgName(final Long pOrgId, final Connection con) throws StatusException, SQLException
    {
        // Name of the org looked up by id through the OrgDao service.
        return ServiceLocator.getInstance(OrgDao.class).getOrg(pOrgId, con).getName();
    }

    /**
     * Non-static inner class pairing an RSA private key with encoded certificate bytes; both are
     * stored as passed, with no copy made.
     */
    class KeyAndCert
    {
        private RsaPrivateKey privateKey;
        private byte[] certificate;

        public KeyAndCert(RsaPrivateKey privateKey, byte[] certificate)
        {
            this.privateKey = privateKey;
            this.certificate = certificate;
        }

        /**
         * @return the privateKey
         */
        public RsaPrivateKey getKey()
        {
            return privateKey;
        }

        /**
         * @return the certificate
         */
        public byte[] getCertificate()
        {
            return certificate;
        }
    }
}
