package seltato;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.bo.EMailGroup;
import welroren.bo.EMailPattern;
import welroren.bo.Language;

/**
 * REST resource for email templates (email patterns) of an organization.
 * <p>
 * GET lists the templates or returns the details of one template, POST updates, resets or creates a template
 * and PUT deletes a template.
 */

public class EMailTemplateResource extends RestRequestHandler {

    private static final String[] paramNames;
    private EMailGroup emailGroup;
    /**
     * Set only by getPatternDetails and read by renderDetails; list responses leave it unset and
     * get no CSS block.
     */
    private ProfileTO emailTheme;

    static {
        paramNames = new String[] { "list" };
    }


    /** Overrides performance of "Get". Returns the list of email templates or, if a language is given, the details
     *  of one email template. The following parameters are read:
     *  <code><pre>
     *      - EMailPatternType=[id]
     *      - EMailGroup=[id]
     *      - Language=[id or code]
     *  </pre></code></p>
     * @param appContext    General configuration data.
     * @param connection    Database connection object.
     * @throws ErrorCodeException  Throws an exeption in the case of an error.
     */

    @Override
    protected void executeGet(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {

        if (isRedirectEnabled()) {
            // A group value containing '%' returns before any lookup, and resultMap keeps whatever
            // it held before.
            if (StringUtils.contains(getStringParam("EMailGroup"), '%')) {
                return;
            }

            Long patternTypeId = getLongParam("EMailPatternType");
            Long emailGroupId = getLongParam("EMailGroup");
            Long languageId = getLongParam("Language");

            // A Language value that is not a number is taken as a code. codeToId yields 0 for a
            // code it cannot resolve, as readPatternFromRequest relies on, and 0 is not null. So
            // an unknown code still goes to the details path, with language id 0.
            if (languageId == null && hasAnyParam(new String[] { "Language" }))
                languageId = (long) LanguageDao.codeToId(getStringParam("Language"));

            // At least a type or a group is required.
            if(patternTypeId == null && emailGroupId == null)
                throw unknownParameterError();

            if (languageId == null) {
                // Without a language the list is returned; with one, the single matching template.
                resultMap = this.getPatternList(emailGroupId, patternTypeId, null, appContext, connection);
                return;
            }

            resultMap = this.getPatternDetails(emailGroupId, patternTypeId, languageId, appContext, connection);
            return;
        }

        //list all templates of the organization
        resultMap = this.getPatternList(null, null, null, appContext, connection);
    }

    /** Overrides creation of email pattern. With a resource id the email pattern is updated, otherwise a new one is created.
     *
     * @param appContext    General configuration data.
     * @param connection    Database connection object.
     * @throws ErrorCodeException  Throws an exception in the case of an error.
     */
    @Override
    protected void executePost(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {
        if(isRedirectEnabled()) {
            // With redirect, POST requires the template id and then updates or resets. Without
            // redirect, POST always creates.
            Long templateId = getLongParam("EMailPattern");
            if (templateId != null) {
                //perform update -> with resource id
                resultMap = this.updatePattern(templateId, appContext, connection);
            } else {
                throw unknownParameterError();
            }
        } else {
            resultMap = this.createPattern(appContext, connection);
        }
    }

    /** Overrides deleting of email pattern. In this function DELETE Email-Pattern is called
     * @param appContext    General configuration data.
     * @param connection    Database connection object.
     * @throws ErrorCodeException  Throws an exeption in the case of an error.
    */
    @Override
    protected void executePut(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {
        //delete email template

        if(getParamCount() == 1) {
            // Only a single parameter is accepted, the template id under the name of the path.
            Long templateId = getLongParam("EMailPattern");
            if(templateId == null)
                throw unknownParameterError();

            this.deletePattern(templateId, appContext, connection);

        }
        else {
            throw wrongParameterCountError();
        }
    }

    /** Gets redirect direction. <br>
     * Assembles the base path of the email group resource and the value of the parameter EMailGroup.
    */

    @Override
    public String getRedirectUrl(AppContext appContext, Connection connection) {
        String filter = getStringParam("EMailGroup");
        // The group value is appended unchanged; without the parameter the path ends in "/null".
        return EMailTemplateGroupResource.basePath + "/" + filter;
    }

    /**
     * Retrieves the email templates for the specified email group, pattern type and language.
     *
     * @param EMailGroupId the ID of the email group
     * @param EMailPatternTypeId the ID of the email pattern type
     * @param EMailLanguage the language code of the email template
     * @param appContext the application context
     * @param connection the database connection
     * @return a map of the email template maps by template id
     */
    final Map<String,Object> getPatternList(Long EMailGroupId, Long EMailPatternTypeId, String EMailLanguage, AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {
        if(!AccessChecker.hasAccess("welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateList", appContext, connection))
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() +"' is not allowed to get list of email templates.", 403);

        emailGroup = BusinessLogicRegistry.getInstance(EMailGroupService.class).getEMailGroup(EMailGroupId, getSessionOrgId(), connection);
        Map<String,Object> resultAsMap = new HashMap<>();

        // A type without a group is resolved to the type's default group. With a group id, the
        // type is checked only if the group was found.
        if(EMailPatternTypeId != null) {
            //resolve the default group of the type or check the type against the group
            if(EMailGroupId == null)
                EMailGroupId = DefaultEmailGroup.getDefaultGroupId(EMailPatternTypeId.intValue(), getSessionOrgId(), connection);
            else if(emailGroup != null)
                validatePatternType(EMailPatternTypeId, emailGroup);
        }

        EMailPatternService emailPatternSvc = BusinessLogicRegistry.getInstance(EMailPatternService.class);

        List<EMailPattern> emailPatterns;
        //get all
        if(EMailGroupId == null)
            emailPatterns = emailPatternSvc.getByOrg(getSessionOrgId(), connection);
        else {
            // The language filter applies only to a non-blank code. executeGet always passes null,
            // so there the list is unfiltered.
            if (StringUtils.isNotBlank(EMailLanguage))
                emailPatterns = emailPatternSvc.getPatternsByGroupAndType(EMailGroupId, EMailPatternTypeId, LanguageDao.codeToId(EMailLanguage), false, getSessionOrgId(), connection);
            else
                emailPatterns = emailPatternSvc.getPatternsByGroup(EMailGroupId, EMailPatternTypeId, false, getSessionOrgId(), connection);
        }

        if(!emailPatterns.isEmpty()) {
            Map<String, Set<String>> allLanguageCodes = new HashMap<>();
            Map<String, Set<String>> allLanguageNames = new HashMap<>();

            for(EMailPattern _template : emailPatterns) {
                UserTO userTO = DefaultEmailGroup.renderPattern(_template);
                Map<String, Object> patternMap = buildPatternMap(userTO, appContext, connection);
                // The code and name sets are keyed by pattern type and shared by reference. Every
                // map of a type holds the same set, so after the loop each template lists the
                // languages of all listed templates of its type. LinkedHashSet keeps first-seen
                // order and drops repeats, so templates en, de, en give [en, de].
                Set<String> languageCodes = allLanguageCodes.computeIfAbsent(String.valueOf(_template.getPatternTypeId()), (x) -> new LinkedHashSet<>());
                languageCodes.add((String)patternMap.get("languagecode"));
                Set<String> languageNames = allLanguageNames.computeIfAbsent(String.valueOf(_template.getPatternTypeId()), (x) -> new LinkedHashSet<>());
                languageNames.add((String)patternMap.get("language"));
                patternMap.put("languagecodes", languageCodes);
                patternMap.put("languagenames", languageNames);
                resultAsMap.put(_template.getId().toString(), patternMap);
            }
        }
        return resultAsMap;
    }

    /**
     * Retrieves the list of email patterns of an email group with one pattern per pattern type. The pattern in the
     * given language is preferred, otherwise the first pattern found for the type is taken.
     * @param EMailGroupId The ID of the email group
     * @param EMailLanguage The language code (e.g., "en" for English)
     * @param appContext The application context
     * @param connection The database connection
     * @return A map containing the email patterns for the specified language and email group
     * @throws SQLException If a database error occurs
     * @throws StatusException If there is a status exception
     * @throws ErrorCodeException If the user is not allowed to get the list of email templates
     */
    final Map<String,Object> getPatternsForLanguage(Long EMailGroupId, String EMailLanguage, AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {
        if(!AccessChecker.hasAccess("welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateList", appContext, connection))
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() +"' is not allowed to get list of email templates.", 403);

        emailGroup = BusinessLogicRegistry.getInstance(EMailGroupService.class).getEMailGroup(EMailGroupId, getSessionOrgId(), connection);
        Map<String,Object> resultAsMap = new HashMap<>();

        EMailPatternService emailPatternSvc = BusinessLogicRegistry.getInstance(EMailPatternService.class);

        List<EMailPattern> emailPatterns;

        emailPatterns = emailPatternSvc.getPatternsByGroup(EMailGroupId, null, false, getSessionOrgId(), connection);

        Map<Integer,EMailPattern> patternsByType = new HashMap<>();
        // For an unknown code this is 0, so no pattern matches and each type keeps its first
        // pattern in list order.
        int languageId = LanguageDao.codeToId(EMailLanguage);
        for(EMailPattern _template : emailPatterns){
            // A pattern in the requested language always replaces the one stored for its type, so
            // of two such patterns the later one wins. Any other language is kept only if its type
            // has no entry yet.
            if(_template.getLanguageId().intValue() == languageId){
                patternsByType.put(_template.getPatternTypeId(),_template);
                continue;
            }
            if(!patternsByType.containsKey(_template.getPatternTypeId())){
                patternsByType.put(_template.getPatternTypeId(),_template);
            }
        }

        Map<String, Set<String>> allLanguageCodes = new HashMap<>();
        Map<String, Set<String>> allLanguageNames = new HashMap<>();
        // With one pattern per type, each languagecodes and languagenames set holds a single entry
        // here.
        for(EMailPattern _template : patternsByType.values()) {
            UserTO userTO = DefaultEmailGroup.renderPattern(_template);
            Map<String, Object> patternMap = buildPatternMap(userTO, appContext, connection);
            Set<String> languageCodes = allLanguageCodes.computeIfAbsent(String.valueOf(_template.getPatternTypeId()), (x) -> new LinkedHashSet<>());
            languageCodes.add((String)patternMap.get("languagecode"));
            Set<String> languageNames = allLanguageNames.computeIfAbsent(String.valueOf(_template.getPatternTypeId()), (x) -> new LinkedHashSet<>());
            languageNames.add((String)patternMap.get("language"));
            patternMap.put("languagecodes", languageCodes);
            patternMap.put("languagenames", languageNames);
            resultAsMap.put(_template.getId().toString(), patternMap);
        }

        return resultAsMap;
    }


    /** Checks that the pattern type belongs to the type of the given email group. It returns an error otherwise.
     * @param patternTypeId       Type id of the Email-Pattern.
     * @param emailGroup      The email pattern group.
     * @throws ErrorCodeException Throws an exeption in the case of an error.
     */
    private final void validatePatternType(Long patternTypeId, EMailGroup emailGroup) throws ErrorCodeException, StatusException {
        DefaultEmailGroup defaultEmailGroup = DefaultEmailGroup.findDefaultGroup(patternTypeId.intValue());
        // A pattern type may only be used with groups whose type equals the group type of the
        // type's default group.
        if(emailGroup.getGroupTypeId().intValue() != defaultEmailGroup.getGroupTypeId())
            throw new ErrorCodeException("The email pattern " + patternTypeId + " does not belong to the type of email group " + emailGroup.getGroupTypeId() + ".", 400);
    }


    /** Retrieves the details of a specific email pattern identified by type ID and language ID. Responds with an error if exactly 1 pattern is not found.
    */
    private final Map<String,Object> getPatternDetails(Long emailGroupId, Long emailPatternTypeId, Long languageId, AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {
        if(!AccessChecker.hasAccess("welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateDetails", appContext, connection))
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() +"' is not allowed to get details of email template.", 403);

        if (emailGroupId == null)
            throw new ErrorCodeException("Email group id is null.", 400);

        if (emailPatternTypeId == null)
            throw new ErrorCodeException("Email pattern type id is null.", 400);

        if (languageId == null)
            throw new ErrorCodeException("Could not find instance of email pattern with type id '" + emailPatternTypeId + "' for email group with ID '" + emailGroupId + "'. Language id is null.", 400);

        Long orgId = getSessionOrgId();
        EMailPattern emailPattern = new EMailPattern();
        emailPattern.setOrgId(orgId);
        emailPattern.setEMailGroupId(emailGroupId);
        emailPattern.setPatternTypeId(emailPatternTypeId.intValue());
        emailPattern.setLanguageId(languageId);

        EMailPatternService emailPatternSvc = BusinessLogicRegistry.getInstance(EMailPatternService.class);

        // The lookup is scoped by org, group, type and language. Exactly one match is expected:
        // none gives 404, more than one gives 500.
        List<EMailPattern> emailPatterns = emailPatternSvc.findByExample(emailPattern, connection);

        if(emailPatterns.isEmpty())
            throw new ErrorCodeException("Could not find instance of email pattern with type ID '" + emailPatternTypeId + "' for email group with ID '" + emailGroupId + "' for language '" + LanguageDao.idToLanguageCode(languageId.intValue()) + " (" + languageId + ")'", 404);
        else if(emailPatterns.size() != 1)
            throw new ErrorCodeException("Found " + emailPatterns.size() + " instances of email pattern with type ID '" + emailPatternTypeId + "' for email group with ID '" + emailGroupId + "' for language '" + LanguageDao.idToLanguageCode(languageId.intValue()) + " (" + languageId + ")' in database.", 500);

        //finally get data

        UserTO user = DefaultEmailGroup.renderPattern(emailPatterns.get(0));
        Map<String, Object> resultAsMap = buildPatternMap(user, appContext, connection);

        String _languageCode = MapValues.getString(resultAsMap, new String[] { "languagecode" });
        this.emailGroup = BusinessLogicRegistry.getInstance(EMailGroupService.class).getEMailGroup(emailGroupId, orgId, connection);
        // The theme is kept in the field so that renderDetails can emit the group-specific CSS.
        this.emailTheme = EMailGroupService.buildTheme(emailGroup, _languageCode, appContext, connection);

        //validate for pattern
        validatePatternType(emailPatternTypeId, emailGroup);

        resultAsMap.put("emailgroup", EMailGroupService.buildEMailGroupMap(emailGroup, normalizeLanguage(_languageCode), appContext, connection));
        resultAsMap.put("emailtheme", MapValues.putAndReturn(TransferObject.toMap(emailTheme), "emaillogo", appContext.getOrgTheme(orgId).getImageUrlFor(emailTheme, connection)));

        //add the language code and the language name as lists
        resultAsMap.put("languagecodes", Collections.singletonList(_languageCode));
        // Details carry single-entry lists, so they have the same shape as the entries of a list
        // response.
        resultAsMap.put("languagenames", Collections.singletonList(resultAsMap.get("language")));
        return resultAsMap;
    }

    /** Updates an email pattern.
     * @param templateId  id of the template
     * @param appContext General configuration data.
     * @param connection Database connection object.
    */

    private final Map<String,Object> updatePattern(Long templateId, AppContext appContext, Connection connection) throws ErrorCodeException, StatusException, SQLException {
        if(!AccessChecker.hasAccess("welroren.secsignid.rest.v1.EMailPattern.updateEMailTemplate", appContext, connection))
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to update email template.", 403);

        Long orgId = getSessionOrgId();

        EMailPatternService emailPatternSvc = BusinessLogicRegistry.getInstance(EMailPatternService.class);
        EMailPattern emailPattern = BusinessLogicRegistry.getInstance(EMailPatternService.class).getByIdForOrg(templateId, orgId, connection);
        if (emailPattern == null)
            throw itemNotFoundError("EMailPattern", templateId);

        if (hasParameter("reset")){
            // Reset runs before any request fields are read, so they are ignored. Unlike an
            // update, it does not copy the description to the other language versions.
            return resetPattern(templateId, appContext, connection);
        }

        //normalize the message only if the flag of the stored pattern is exactly false
        boolean normalizeInput = SoapRequestUtils.isExactlyFalse(emailPattern.getLegacyFormat());

        //perform update
        EMailPattern examplePattern = new EMailPattern();
        examplePattern.setId(templateId);
        // With normalizeInput false the body is still normalized unless the request also sets
        // oldformat=true.
        EMailPattern updateValues = this.readPatternFromRequest(normalizeInput);
        if (updateValues.getEMailGroupId() != null || updateValues.getPatternTypeId() != null) {
            EMailGroup targetGroup = BusinessLogicRegistry.getInstance(EMailGroupService.class).getEMailGroup(updateValues.getEMailGroupId() != null ? updateValues.getEMailGroupId() : emailPattern.getEMailGroupId(), orgId, connection);
            if (targetGroup == null)
                throw new ErrorCodeException("Cannot update email template. The email group was not found.", 404);
            Integer targetTypeId = updateValues.getPatternTypeId() != null ? updateValues.getPatternTypeId() : emailPattern.getPatternTypeId();
            if (targetTypeId != null)
                validatePatternType(Long.valueOf(targetTypeId.longValue()), targetGroup);
        }

        try {
            long count = emailPatternSvc.update(updateValues, examplePattern, connection);
            if (count > 1)
                throw new ErrorCodeException("Updated " + count + " instance of email templates with the id '" + templateId + "'.", 500);
        }
        catch(BoException ex) {
            throw new ErrorCodeException(ex.getMessage(), 500, ex);
        }

        Long emailPatternGroupId = emailPattern.getEMailGroupId();
        Integer patternTypeId = emailPattern.getPatternTypeId();

        //copy the description to all email templates with the same pattern type and group
        EMailPattern examplePatternForAllPatterns = new EMailPattern();
        examplePatternForAllPatterns.setEMailGroupId(emailPatternGroupId);
        examplePatternForAllPatterns.setPatternTypeId(patternTypeId);
        examplePatternForAllPatterns.setOrgId(orgId);

        EMailPattern updatePatternForAllPatterns = new EMailPattern();
        updatePatternForAllPatterns.setDescription(updateValues.getDescription());

        try {
            // This update matches every pattern with the same group, type and org, including the
            // one just updated. Since readPatternFromRequest stores a missing description as an
            // empty string, an update without a description clears it on all language versions of
            // the type.
            long count = emailPatternSvc.update(updatePatternForAllPatterns, examplePatternForAllPatterns, connection);
            Logger.logVerbose("Updated description of " + count + " email pattern of type '"  + patternTypeId + "' in email pattern group with ID '" + emailPatternGroupId + "' in org with ID '" + orgId + "'.");
        }
        catch(BoException ex) {
            throw new ErrorCodeException(ex.getMessage(), 500, ex);
        }

        // The response is built from the pattern as it was read before the update. The request
        // values are then passed to addBaseFields.
        UserTO template = DefaultEmailGroup.renderPattern(emailPattern);
        Map<String, Object> patternMap = buildPatternMap(template, appContext, connection);

        addBaseFields(patternMap,updateValues);
        return patternMap;
    }

    /**
     * Resets an email pattern by loading the default pattern from the server and updating the specified pattern.
     * @param templateId  id of the template
     * @param appContext  the application context
     * @param connection  the database connection
     * @throws ErrorCodeException  when an error occurs
     * @throws StatusException  when an error occurs
     * @throws SQLException  when an error occurs
     */
    private final Map<String,Object> resetPattern(Long templateId, AppContext appContext, Connection connection) throws ErrorCodeException, StatusException, SQLException {
        final EMailPatternService patternService = BusinessLogicRegistry.getInstance(EMailPatternService.class);
        final EMailPattern patternToReset = patternService.getByIdForOrg(templateId, getSessionOrgId(), connection);
        if (patternToReset == null)
            throw itemNotFoundError("EMailPattern", templateId);
        Date currentDate = new Date(); //use current date as modified date
        Long currentUserId = getSessionUserId(); //use current user id as modified user id

        // Reset needs both type and language to find the default pattern; without them an internal
        // error is raised.
        if(!(patternToReset.getPatternTypeId() == null || patternToReset.getLanguageId() == null)) {
            int languageId = patternToReset.getLanguageId().intValue();
             List<EMailPattern> defaultPatterns = DefaultEmailGroup.loadPatterns(patternToReset.getPatternTypeId(), languageId, patternToReset.getEMailGroupId(), patternToReset.getOrgId(), connection);

            if (defaultPatterns.isEmpty())
                throw new ErrorCodeException("Did not find an email pattern for language '" + LanguageDao.idToLanguageCode(languageId) + "'.", 422);
            else {
                //update with default values
                Logger.logVerbose("Reset email pattern '" + patternToReset + "' and update with values loaded from server jar.");

                EMailPattern examplePattern = new EMailPattern();
                examplePattern.setId(patternToReset.getId());

                // When several default patterns are returned, only the first is used.
                EMailPattern patternToCopy = defaultPatterns.get(0);

                EMailPattern patternUpdate = new EMailPattern();
                patternUpdate.setSubject(patternToCopy.getSubject());
                patternUpdate.setMessage(patternToCopy.getMessage());
                patternUpdate.setDescription(patternToCopy.getDescription());
                patternUpdate.setLegacyFormat(patternToCopy.getLegacyFormat());
                patternUpdate.setModifiedDate(currentDate);
                patternUpdate.setModifiedBy(currentUserId);
                try {
                    final long updateCount = patternService.update(patternUpdate, examplePattern, connection);
                    if (updateCount != 1)
                        throw internalError("Updated " + updateCount + " email pattern in database. Must be exactly 1.");
                } catch(BoException|StatusException|SQLException e) {
                    throw createInternalError("Could not update email pattern in database", e);
                }

                //copy the updated fields to the current pattern
                BusinessLogic.copyBoOptional(patternUpdate, patternToReset, true);
            }
        }
        else
            throw internalError("Email pattern with ID '" + patternToReset + "' does not have an email pattern type or a language.");

        return toDataMap(patternToReset);
    }


    /** Creates an email pattern.
     * @param appContext   General configuration data.
     * @param connection    Database connection object.
     * @throws ErrorCodeException  Throws an exeption in the case of an error.
     */

    private final Map<String,Object> createPattern(AppContext appContext, Connection connection) throws ErrorCodeException, StatusException, SQLException {
        if(!AccessChecker.hasAccess("welroren.secsignid.rest.v1.EMailPattern.createEMailTemplate", appContext, connection))
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to create email template.", 403);

        EMailPattern newPattern = this.readPatternFromRequest(true);

        if(newPattern.getEMailGroupId() == null)
            throw new ErrorCodeException("Cannot create a new email template. The email group id is null.", 400);

        if(newPattern.getPatternTypeId() == null)
            throw new ErrorCodeException("Cannot create a new email template. The email pattern type id is null.", 400);

        // New patterns are always stored in the current format. This matches the forced body
        // normalization of readPatternFromRequest(true).
        newPattern.setLegacyFormat(Boolean.FALSE);


        // The group is looked up with the session org id, and a missing group ends with 404. The
        // new pattern takes its org id from the loaded group.
        this.emailGroup = BusinessLogicRegistry.getInstance(EMailGroupService.class).getEMailGroup(newPattern.getEMailGroupId(), getSessionOrgId(), connection);
        if(emailGroup == null)
            throw new ErrorCodeException("Cannot create a new email template. The email group was not found.", 404);

        newPattern.setOrgId(emailGroup.getOrgId());

        try {
            BusinessLogicRegistry.getInstance(EMailPatternService.class).upsertBo(newPattern, connection);
        } catch(BoException ex) {
            throw createInternalError("Could not create a new email template", ex);
        }

        UserTO template = DefaultEmailGroup.renderPattern(newPattern);
        return buildPatternMap(template, appContext, connection);
    }

    /** Deletes an email pattern.
     * @param templateId Id of the template
     * @param appContext Provides access to configuration data, general web- and IT-Services.
     * @param connection Database connection object.
     * @throws ErrorCodeException  Throws an exeption in the case of an error.
     * @throws StatusException
     * @throws SQLException
     */

    private final Map<String,Object> deletePattern(Long templateId, AppContext appContext, Connection connection) throws ErrorCodeException, StatusException, SQLException {
        if(!AccessChecker.hasAccess("welroren.secsignid.rest.v1.EMailPattern.deleteEMailTemplate", appContext, connection))
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to delete email template.", 403);

        EMailPatternService emailPatternSvc = BusinessLogicRegistry.getInstance(EMailPatternService.class);

        Long orgId = getSessionOrgId();
        EMailPattern patternToDelete = emailPatternSvc.getByIdForOrg(templateId, orgId, connection);
        if (patternToDelete == null)
            throw itemNotFoundError("EMailPattern", templateId);

        //count the number of patterns that contain the same eMail pattern type id and that belong to the same pattern group id
        EMailPattern examplePattern = new EMailPattern();
        examplePattern.setPatternTypeId(patternToDelete.getPatternTypeId());
        examplePattern.setEMailGroupId(patternToDelete.getEMailGroupId());

        long countRows = emailPatternSvc.countRows(examplePattern, connection);
        // The count covers all language versions of the type in the group. Zero means the pattern
        // is gone since the read above. One means it is the last version, and deleting it is
        // refused with 403.
        if(countRows == 0)
            throw itemNotFoundError("EMailPattern", templateId);
        else if(countRows == 1)
            throw new ErrorCodeException("Cannot delete email template with ID '" + templateId + "'. It is the only version of this email template in th email group with ID '" + patternToDelete.getEMailGroupId() + "'.", 403);


        examplePattern = new EMailPattern();
        examplePattern.setId(templateId);
        examplePattern.setOrgId(orgId);

        // Deleting by id and session org limits the delete to the org that getByIdForOrg checked.
        long count = emailPatternSvc.deleteBoCount(examplePattern, connection);
        if(count > 1)
            throw new ErrorCodeException("Could not delete email template. Found " + count + " instances with ID '" + templateId + "' in database. Must be exactly 1.", 500);
        else if(count == 0)
            throw itemNotFoundError("EMailPattern", templateId);

        return toDataMap(patternToDelete);
    }


    /**
     * Builds a map containing details of an email pattern.
     * @param template The email pattern.
     * @param appContext The application context.
     * @param connection The database connection object.
     * @return A map containing details of the email pattern.
     */
    final Map<String,Object> buildPatternMap(UserTO template, AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {
        Map<String, Object> resultMap = TransferObject.toMap(template);
        resultMap.put("subject", template.getName6());
        resultMap.put("type", template.getLevel());
        resultMap.put("emailtemplateid", template.getParentId());
        resultMap.put("defaultsenderaddress", appContext.getMailService().getDefaultSender().getAddress());
        resultMap.put("defaultsendersms", SecPkiSessionRegistry.getInstance().getSmsProvConfigService().getDefaultSender(template.getUserId()));

        // Type ids that are neither SMS nor push are shown as email.
        if(DefaultEmailGroup.isFirstTypeId(template.getLevel())) {
            resultMap.put("smsemail-localized", getTranslatedText("71000028")); //use message key
            resultMap.put("smsemail", "sms");
        }
        else if(DefaultEmailGroup.isSecondTypeId(template.getLevel())) {
            resultMap.put("smsemail-localized", getTranslatedText("70004760")); //use message key
            resultMap.put("smsemail", "push");
        }
        else {//all others are email
            resultMap.put("smsemail-localized", getTranslatedText("71000026")); //use message key
            resultMap.put("smsemail", "email");
        }

        // The language id is read from getCreatedTime of the rendered UserTO. Without it, the id
        // of "en" is used, so languageid and languagecode are always filled.
        Long languageId = template.getCreatedTime();
        if(languageId == null)
            languageId = (long)LanguageDao.codeToId("en");
        resultMap.put("languageid", languageId);
        resultMap.put("languagecode", LanguageDao.idToLanguageCode(languageId.intValue()));

        if(template.getCertificate() != null) { //get email text
            // The message bytes are decoded as UTF-8, the same charset readPatternFromRequest uses
            // to store them.
            String certificate = new String(template.getCertificate(),
                    StandardCharsets.UTF_8);
            resultMap.put("message", certificate);
        }

        Language language  = BusinessLogicRegistry.getInstance(LanguageDao.class).getLanguage(languageId.intValue(), connection);
        if(language != null) {
            // The German name is used only when the request language is "de"; every other language
            // gets the English name.
            if(getLanguage().equals("de"))
                resultMap.put("language", language.getGermanName());
            else
                resultMap.put("language", language.getEnglishName());
        }
        else
            resultMap.put("language", "unknown (" + languageId + ")");

        return resultMap;
    }


    /**
     * Reads the data of an email pattern from request (emailpttrntypeid, emailgroupid, languageid, languagecode, description, subject, body).
     * @param useHtmlText True to normalize the HTML body even if the old format is requested.
     * @return The converted email pattern.
     * @throws ErrorCodeException  Exception message.
     */
    private final EMailPattern readPatternFromRequest(boolean useHtmlText) throws ErrorCodeException {
        EMailPattern emailPattern = new EMailPattern();

        Integer templateTypeId = getIntValue(new String[] { "emailpttrntypeid" });
        if(templateTypeId != null)
            emailPattern.setPatternTypeId(templateTypeId);

        Long emailGroupId = getLongValue(new String[] { "emailgroupid" });
        if(emailGroupId != null)
            emailPattern.setEMailGroupId(emailGroupId);

        String languageIdToSet = getParameter(new String[] { "languageid" });
        String languageCodeToSet = getParameter(new String[] { "languagecode" });

        // Language may come either as id or as code, never both. Giving neither leaves the
        // language unset.
        if(languageIdToSet != null && languageCodeToSet != null)
            throw new ErrorCodeException("Both values languageid and languagecode cannot be set at the same time.", 400);

        if(languageIdToSet != null) {
            // The languageid parameter also accepts a language code. Only a result of 0 or less
            // falls back to reading the value as a numeric id.
            int tempLanguageId = LanguageDao.codeToId(languageIdToSet);
            if(tempLanguageId > 0)
                emailPattern.setLanguageId((long) tempLanguageId); //set id directly
            else
                emailPattern.setLanguageId(Long.decode(languageIdToSet)); //try to parse the id
        }
        else if(languageCodeToSet != null) {
            int languageId = LanguageDao.codeToId(languageCodeToSet);
            if(languageId == 0)
                throw new ErrorCodeException("Could not get language id from language code '" + languageCodeToSet + "'.", 400);

            emailPattern.setLanguageId((long) languageId);
        }

        String description = getParameter(new String[] { "description" });
        if(description == null)
            description = "";
        emailPattern.setDescription(description);
        // Patterns read from a request are always marked active.
        emailPattern.setActive(true);
        emailPattern.setSubject(getParameter(new String[] { "subject" }));

        // A missing body is stored as an empty message.
        String message = StringUtils.nullToEmpty(getParameter(new String[] { "body" }));

        //keep the body unchanged only if the old format is requested
        boolean decodeMessage = hasParameter("oldformat") && Boolean.parseBoolean(getParameter(new String[] { "oldformat" }));

        // The body is kept as sent only when useHtmlText is false and oldformat parses as true
        // (Boolean.parseBoolean ignores case). Every other combination normalizes it.
        if(useHtmlText || !decodeMessage) {
            //remove opening div/p tags and turn closing ones into line breaks
            message = message.replaceAll("(<div>|<p>)", "").replaceAll("(</div>|</p>)", "\n");

            //collapse whitespace and trim
            message = StringUtils.collapseWhitespace(message);
            message = StringUtils.trim(message, 2).trim();
        }

        emailPattern.setMessage(message.getBytes(StandardCharsets.UTF_8));
        return emailPattern;
    }

    @Override
    public StringBuilder getTemplateBuilder() {
        if(isRedirectEnabled())
            return renderDetails();
        return renderAll();
    }

    @Override
    protected String[] getInfoParamNames() {
        return paramNames;
    }

    @Override
    protected Set<Integer> getAllowedMethods() {
        return allowedMethods;
    }

    private final StringBuilder renderAll() {
        return renderTemplates(resultMap.values(), true);
    }

    final StringBuilder renderTemplates(Collection<?> values, boolean useDefault) {
        String language = getLanguage();
        Map<String, Object> preferredMap = new HashMap<>();

        for(Object item : values) {
            Map<String,Object> _map = (Map<String,Object>)item;
            String typeId = String.valueOf(_map.get("emailpttrntypeid"));

            // An entry in the request language always replaces the one stored for its type. An
            // English entry replaces it unless the stored one is in the request language. Any other
            // language is kept only when nothing is stored yet. Among several matches, the last in
            // iteration order wins.
            if(language.equalsIgnoreCase((String)_map.get("languagecode")))
                preferredMap.put(typeId, _map);
            else if("en".equalsIgnoreCase((String)_map.get("languagecode"))
                    && (!preferredMap.containsKey(typeId) || !language.equalsIgnoreCase((String)((Map<String,Object>)preferredMap.get(typeId)).get("languagecode"))))
                preferredMap.put(typeId, _map);
            else if(!preferredMap.containsKey(typeId))
                preferredMap.put(typeId, _map);
        }
        return renderMap(preferredMap, "emailtemplate", useDefault);
    }


    private final StringBuilder renderDetails() {
        StringBuilder sb = new StringBuilder();

        if(emailTheme != null) {
            try {
                sb.append("<style>")
                        .append(SecPkiSessionRegistry.getInstance().getEmailCssProvider().getEmailThemeCss(emailTheme))
                        .append(getPatternText("css/secsignid_email_pattern.css"))
                        .append("</style>");
            } catch (ErrorCodeException e) {
                // A CSS failure is only logged, and the details page is still rendered.
                Logger.logException(e, "Cannot add email group specific CSS code.");
            }
        }
        sb.append(getPatternText("pattern/pattern_emailtemplate_details.html"));

        Map<String,Object> details = null;
        // A details result has emailpttrntypeid at top level. A list result is keyed by template
        // id, so one entry is picked: the first with code "en", otherwise the first in iteration
        // order.
        if(resultMap.get("emailpttrntypeid") == null) {
            //take the first english template, else the first one
            for (Object item : resultMap.values()) {
                Map<String, Object> _map = (Map<String, Object>) item;
                if(details == null)
                    details = _map;
                if (_map.get("languagecode").equals("en")) {
                    details = _map;
                    break;
                }
            }
        }  else {
            details = resultMap;
        }
        if (details == null) {
            // a group without templates: the form without values
            details = resultMap;
        }

        Map<String, String> tokens = toStringMap(details);
        tokens.replaceAll((key, value) -> StringUtils.escapeView(value));
        // This token is set after toStringMap, so the sender address is HTML-escaped and a missing
        // address becomes an empty string.
        tokens.put("%defaultsenderaddress%", StringUtils.escapeHtml(SoapRequestUtils.orDefault((String) details.get("defaultsenderaddress"), "")));
        StringUtils.replaceTokens(sb, tokens, false);
        return sb;
    }


}
