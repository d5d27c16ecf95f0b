/*
 * Handles REST requests that read, create, update and delete one mapping of a certificate profile
 * to a smart card profile, keyed by the pair of both profile IDs. The execute methods route on
 * isRedirectEnabled() and the path parameters: GET and an update PUT need exactly two path IDs, a
 * PUT without them creates a mapping, and DELETE reads a list of "profileId-certProfileId" keys.
 * Each worker method first asks AccessChecker for its own permission and answers 403 if refused,
 * then checks both IDs for null and works through a SmartCardCertProfileMapper on the given
 * connection. Create and update answer with the mapping's fields as a map, which the execute
 * methods place in resultMap.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.ca.certmanage.bo.SmartCrdCertProf;

/**
 * REST resource for mappings of certificate profiles to smart card profiles.
 * Objects of this class can be used to create, delete, update or read data of
 * mappings of certificate profiles to smart card profiles.
 */
public class SmartcardCertProfileMappingResource extends RestRequestHandler {

    @Override
    protected void executeGet(AppContext appCtx, Connection dbConn) throws ErrorCodeException {
        // Only the path form with two IDs is served; a GET without path parameters is refused, so
        // the resource cannot list mappings.
        if (isRedirectEnabled()) {
            // The first path parameter is the smart card profile ID and the second the certificate
            // profile ID, the order getMappingDetails expects.
            if (2 != getParamCount()) {
                throw wrongParameterCountError();
            }
            resultMap = getMappingDetails(getParamLong(0),
                                          getParamLong(1),
                                          appCtx,
                                          dbConn);
        }
        else {
            throw wrongParameterCountError();
        }
    }

    @Override
    protected void executePut(AppContext appCtx, Connection dbConn)
            throws SQLException, StatusException, ErrorCodeException {
        // A PUT with path IDs updates the mapping those IDs name; a PUT without them creates a new
        // mapping from the request values alone.
        if (isRedirectEnabled()) {
            if (2 != getParamCount()) {
                throw wrongParameterCountError();
            }
            resultMap = updateMapping(getParamLong(0),
                                      getParamLong(1),
                                      appCtx,
                                      dbConn);
        }
        else {
            resultMap = createMapping(appCtx,
                                      dbConn);
        }
    }

    @Override
    protected void executeDelete(AppContext appCtx, Connection dbConn)
            throws ErrorCodeException {
        // Path parameter 0 is read as an array, so one DELETE can remove several mappings, each
        // given as "profileId-certProfileId".
        if (isRedirectEnabled()) {
            deleteMappings(getParamArray(0),
                           appCtx,
                           dbConn);
        }
        else {
            throw wrongParameterCountError();
        }
    }

    /**
     * Update an assignment of a certificate profile to a smart card profile
     *
     * @param profileId     necessary parameter : id of the smart card profile
     * @param certProfileId necessary parameter : id of the certificate profile
     */
    private final Map<String, Object> updateMapping(Long profileId,
                                                    Long certProfileId,
                                                    AppContext appCtx,
                                                    Connection dbConn)
            throws ErrorCodeException, StatusException, SQLException {
        // Updating a mapping is checked against the smart card profile update permission rather
        // than a mapping permission of its own.
        if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.SmartcardProfile.updateSmartcardProfile",
                                     (RequestContext) appCtx,
                                     dbConn)) {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName()
                                         + "' is not allowed to update the mapping of smartcard profiles to certificate profiles.",
                                         403);
        }
        Long retCertProfileId;
        Long retProfileId;
        // Both path IDs must be present, because together they select the row to replace.
        if (null == profileId) {
            throw new ErrorCodeException("Cannot update a mapping of smartcard profiles to certificate profiles since the smart card profile ID is null.",
                                         400);
        }
        if (null == certProfileId) {
            throw new ErrorCodeException("Cannot update a mapping of smartcard profiles to certificate profiles since the smart card profile ID is null.",
                                         400);
        }
        try {
            final SmartCardCertProfileMapper mapper = new SmartCardCertProfileMapper(appCtx,
                                                                                     getAuthContext());
            // This object serves only as the key of the existing row; the values to write come
            // from the request through buildMappingFromRequest.
            final SmartCrdCertProf id = new SmartCrdCertProf();
            id.setSmartcardProfileId(profileId);
            id.setCertProfileId(certProfileId);
            Logger.logInfo("Updating the mapping of smartcard profile with ID " + profileId + " to certificate profile with ID " + certProfileId + ".");
            final List<String> nullAttributes = new java.util.LinkedList<String>();
            final SmartCrdCertProf bo = buildMappingFromRequest(nullAttributes);
            if (!nullAttributes.isEmpty()) {
                // Attribute names the builder put in the list are attached to the object only when
                // there are any, so an empty array is never set.
                bo.setNullAttributes(nullAttributes.toArray(new String[0]));
            }
            // replaceBo returns the number of changed rows; exactly one is required, so a missing
            // mapping (0 rows) and a key matching several rows are both answered with 500.
            long result = mapper.replaceBo(bo,
                                           id,
                                           dbConn);
            if (1L != result) {
                throw new ErrorCodeException("The database update of the mapping of smartcard profile with ID " + profileId + " to certificate profile with ID " + certProfileId + " has changed " + result + " database rows instead of 1.",
                                             500);
            }
            // The details returned afterwards use the IDs from the request where given and the
            // ones from the path otherwise, so they follow a mapping moved to another profile.
            retCertProfileId = null != bo.getCertProfileId() ? bo.getCertProfileId() : certProfileId;
            retProfileId = null != bo.getSmartcardProfileId() ? bo.getSmartcardProfileId() : profileId;
        }
        catch (BoException exc) {
            // Database failures reported as BoException become a 500 that keeps the original
            // exception as its cause.
            throw new ErrorCodeException("A mapping of smartcard profiles to certificate profiles shall be updated but a database error occured: " + exc.getMessage(),
                                         500,
                                         exc);
        }
        // The mapping is read back under its possibly new IDs, so the answer shows the stored
        // state; if it is not found there the client gets a 404 even though the update went
        // through.
        return getMappingDetails(retProfileId,
                                 retCertProfileId,
                                 appCtx,
                                 dbConn);
    }

    /**
     * Creates an assignment of a certificate profile to a smart card profile
     * using the parameters of an incoming HTTP request.
     * Throws an {@link ErrorCodeException} if the creation fails.
     */
    private final Map<String, Object> createMapping(AppContext appCtx,
                                                    Connection dbConn)
            throws ErrorCodeException {
        // Creating a mapping needs the smart card profile create permission.
        if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.SmartcardProfile.createSmartcardProfile",
                                     (RequestContext) appCtx,
                                     dbConn)) {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to assign a certificate profile to a smartcard profile.",
                                         403);
        }
        final List<String> nullAttributes = new java.util.LinkedList<String>();
        SmartCrdCertProf bo = buildMappingFromRequest(nullAttributes);
        // Logging happens before the null checks, so a request without IDs is still logged, with
        // "null" in place of the missing ID.
        Logger.logInfo("Assigning the certificate profile " + bo.getCertProfileId() + " to the smartcard profile " + bo.getSmartcardProfileId() + ".");
        // Unlike the update, both IDs must come from the request body, since there is no path key
        // to fall back on.
        if (null == bo.getSmartcardProfileId()) {
            throw new ErrorCodeException("Cannot update a mapping of smartcard profiles to certificate profiles since the smart card profile ID is null.",
                                         400);
        }
        if (null == bo.getCertProfileId()) {
            throw new ErrorCodeException("Cannot update a mapping of smartcard profiles to certificate profiles since the smart card profile ID is null.",
                                         400);
        }
        final SmartCardCertProfileMapper mapper = new SmartCardCertProfileMapper(appCtx,
                                                                                 getAuthContext());
        try {
            // Any exception from upsertBo, whatever its cause, is answered with 400.
            mapper.upsertBo(bo,
                            dbConn);
        }
        catch (Exception exc) {
            throw new ErrorCodeException("SmartCrdCertProf could not be created: " + exc.getMessage(),
                                         400,
                                         exc);
        }
        // The answer is built from the object that was just written, not read back from the
        // database.
        return getMappingDetails(bo);
    }

    /**
     * Deletes assignments of certificate profiles to smart card profiles.
     * Throws an {@link ErrorCodeException} if the deletion fails.
     *
     * @param ids necessary parameter : an array of IDs of mappings, where
     *            each array element has the foramt <i>smartCardProfileID-certificateProfileID</i>
     */
    private final void deleteMappings(String[] ids,
                                      AppContext appCtx,
                                      Connection dbConn) throws ErrorCodeException {
        // One permission check covers the whole batch; a user without it deletes nothing.
        if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.SmartcardProfile.deleteSmartcardProfile",
                                     (RequestContext) appCtx,
                                     dbConn)) {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to delete the mapping of a certificate profile to a smartcard profile.",
                                         403);
        }
        // The keys are processed in order; if one fails, the keys before it have already been
        // passed to deleteBoCount when the exception leaves this method.
        for (final String id : ids) {
            // indexOf finds the first '-', so "12-34" gives separator 2, profileId 12 and
            // certProfileId 34; a key with no '-' is rejected with 400.
            final int separator = id.indexOf('-');
            if (0 > separator) {
                throw new ErrorCodeException("Cannot delete a mapping of smartcard profiles to certificate profiles since the ID has an invalid format.",
                                             400);
            }
            // Long.decode also accepts hex ("0x1F" gives 31) and octal forms; a part that is not a
            // number, such as the empty prefix of "-5-3", throws NumberFormatException, which this
            // method does not turn into an ErrorCodeException.
            final Long profileId = Long.decode(id.substring(0,
                                                            separator));
            final Long certProfileId = Long.decode(id.substring(separator + 1));
            if (null == profileId) {
                throw new ErrorCodeException("Cannot delete a mapping of smartcard profiles to certificate profiles since the smart card profile ID is null.",
                                             400);
            }
            if (null == certProfileId) {
                throw new ErrorCodeException("Cannot delete a mapping of smartcard profiles to certificate profiles since the smart card profile ID is null.",
                                             400);
            }
            final SmartCardCertProfileMapper mapper = new SmartCardCertProfileMapper(appCtx,
                                                                                     getAuthContext());
            Logger.logInfo("Deleting the mapping from smartcard profile " + profileId + " to certificate profile " + certProfileId);
            final SmartCrdCertProf bo = new SmartCrdCertProf();
            bo.setSmartcardProfileId(profileId);
            bo.setCertProfileId(certProfileId);
            long result;
            try {
                // deleteBoCount matches the row by both IDs set just above and returns how many
                // rows it removed.
                result = mapper.deleteBoCount(bo,
                                              dbConn);
            }
            catch (Exception exc) {
                throw new ErrorCodeException("The mapping from smartcard profile " + profileId + " to certificate profile " + certProfileId + " cannot be deleted: " + exc.getMessage(),
                                             500,
                                             exc);
            }
            // Exactly one removed row is required; a key with no matching mapping therefore fails
            // with 500 rather than being skipped.
            if (1L != result) {
                throw new ErrorCodeException("The deletion of the mapping from smartcard profile " + profileId + " to certificate profile " + certProfileId + " has removed " + result + " database rows instead of 1.",
                                             500);
            }
        }
    }

    /**
     * get details of an assignment of a certificate profile to a smart card profile
     *
     * @param profileId     necessary parameter : ID of the smart card profile
     * @param certProfileId necessary parameter : ID of the certificate profile
     */
    private final Map<String, Object> getMappingDetails(Long profileId,
                                                        Long certProfileId,
                                                        AppContext appCtx,
                                                        Connection dbConn) throws ErrorCodeException {
        // Both the GET path and the read-back after an update or create pass this check, so
        // updating also needs the details permission.
        if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.SmartcardProfile.getSmartcardProfileDetails",
                                     (RequestContext) appCtx,
                                     dbConn)) {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to get the details of a mapping of certificate profiles to a smartcard profile.",
                                         403);
        }
        if (null == profileId) {
            throw new ErrorCodeException("Cannot get details of a mapping of smartcard profiles to certificate profiles since the smart card profile ID is null.",
                                         400);
        }
        if (null == certProfileId) {
            throw new ErrorCodeException("Cannot get details of a mapping of smartcard profiles to certificate profiles since the smart card profile ID is null.",
                                         400);
        }
        SmartcardProfileService smrtcrdService = new SmartcardProfileService(appCtx,
                                                                             getAuthContext());
        try {
            // The looked-up profile is not used; the call only makes sure the smart card profile
            // exists, and any exception from it is answered with 404.
            smrtcrdService.findById(profileId,
                                    dbConn);
        }
        catch (Exception e) {
            throw new ErrorCodeException("SmartcardProfile with ID " + profileId + " could not be found",
                                         404,
                                         e);
        }
        final SmartCardCertProfileMapper mapper = new SmartCardCertProfileMapper(appCtx,
                                                                                 getAuthContext());
        // An example object with both IDs set, so findByExample matches only rows carrying this
        // pair.
        final SmartCrdCertProf assoc = new SmartCrdCertProf();
        assoc.setSmartcardProfileId(profileId);
        assoc.setCertProfileId(certProfileId);
        List<SmartCrdCertProf> listAssoc;
        try {
            listAssoc = mapper.findByExample(assoc,
                                             dbConn);
        }
        catch (Exception e) {
            throw new ErrorCodeException("Mapping of certificate profile " + certProfileId + " to the smartcard profile with ID " + profileId + " could not be found",
                                         404,
                                         e);
        }
        // Exactly one match is required: no match gives "Found 0 mappings ... instead of 1." with
        // 404, and several matches give 404 as well.
        final int listSize = listAssoc.size();
        if (1 != listSize) {
            throw new ErrorCodeException("Found " + listSize + " mappings of certificate profile " + certProfileId + " to the smartcard profile with ID " + profileId + " instead of 1.",
                                         404);
        }
        return getMappingDetails(listAssoc.get(0));
    }

    /**
     * The answer for one mapping: the values of the mapping business object.
     */
    private final Map<String, Object> getMappingDetails(SmartCrdCertProf mapping) {
        // BusinessLogic.boToMap decides the keys and values of the answer; this resource adds
        // nothing to them.
        return BusinessLogic.boToMap(mapping);
    }

    /**
     * Creates a mapping of certificate profiles to smart card profiles which
     * is described by an incoming request.
     *
     * @param nullAttributes list for attribute names of the smart card profile
     *                       which are not defined in the incoming request; a
     *                       null argument throws a NullPointerException.
     * @return the mapping described by the incoming request
     */
    private final SmartCrdCertProf buildMappingFromRequest(List<String> nullAttributes) {
        // The caller must supply the list even when it ends up unused; null fails at once with
        // this message.
        Objects.requireNonNull(nullAttributes,
                               "createSmartcardProfileCertProfileFromRequestData() nullAttributes is null.");
        final SmartCrdCertProf bo = new SmartCrdCertProf();
        // Missing request values are left as returned by getLongValue and getStringValue; the
        // callers check the two IDs for null afterwards.
        bo.setSmartcardProfileId(getLongValue(new String[]{"smartcardprofileid"}));
        bo.setCertProfileId(getLongValue(new String[]{"certprofileid"}));
        // Key label and certificate label are copied from the request as given, with no further
        // check here.
        String label = getStringValue(new String[]{"keylabel"});
        bo.setKeyLabel(label);
        label = getStringValue(new String[]{"certlabel"});
        bo.setCertLabel(label);
        return bo;
    }

    @Override
    protected Set<Integer> getAllowedMethods() {
        // allowedMethods comes from the base class, unlike the other resource's readUpdateMethods,
        // so DELETE is routed here as well.
        return allowedMethods;
    }
}
