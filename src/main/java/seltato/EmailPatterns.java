/*
 * Builds notification emails from stored patterns and sends them. loadEmailPatternFull checks its
 * input, picks and loads the email group, loads a pattern through loadPatternTo and
 * findEmailPattern, and then renders it. The pattern is loaded in the language given by the
 * authentication's label, with fallbacks. Rendering goes either through
 * EmailTemplateBuilder.buildEmail or through tag replacement in buildEmailBo. Tag values come from
 * the caller, wrapped by wrapTagKeys, and from buildTagValues. sendEmail passes a finished message
 * to the context's mail sending; getRecipientName and resolveIdProfile look up the id profile
 * behind a contact and store it on that contact.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.bo.EMailGroup;
import welroren.bo.EMailPattern;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;

public class EmailPatterns
{
    /**
     * Only starts a builder for the org and pattern type; the subject and everything else are set
     * on the returned builder.
     */
    public static EmailBuilder createPattern(int emailPatternTypeId, Long orgId)
    {
        return new EmailBuilder(orgId, emailPatternTypeId);
    }

    /**
     * A pattern in the given language (a language code such as "de") for the recipients without
     * a language of their own; the builder keeps that language as its subject, see
     * {@link EmailBuilder#send(Connection)}.
     */
    public static EmailBuilder createPattern(int emailPatternTypeId, String languageCode, Long orgId)
    {
        // Delegates to createPatternWithText, so the string passed here reaches the builder
        // through the same setSubject call.
        return createPatternWithText(emailPatternTypeId, languageCode, orgId);
    }

    public static EmailBuilder createPatternWithText(int emailPatternTypeId, String text, Long orgId)
    {
        // Chains onto the two-argument factory, so the builder already holds the org and type when
        // the text is set.
        return createPattern(emailPatternTypeId, orgId)
            .setSubject(text);
    }

    /**
     * The type id checks run before the address check, so a rejected type with an empty address
     * still throws code 14. An empty address returns false without sending; otherwise the result
     * is whatever context.sendMail returns.
     */
    public static boolean sendEmail(String recipientEmailAddress, EmailMessage pattern, EmailAttachments attachments,
        int recipientLanguageId, AppContext context)
        throws CodedAuthException, StatusException
    {
        Integer emailPatternTypeId = pattern.getCode();
        if (DefaultEmailGroup.isFirstTypeId(pattern.getCode()))
        {
            // Both channel rejections share code 14; only the message text tells them apart.
            throw new CodedAuthException("Can't send email to Address '" + recipientEmailAddress +
                "' because the emailPatternTypeId is for SMS and not email.",
                14);
        }

        if (DefaultEmailGroup.isSecondTypeId(pattern.getCode()))
        {
            throw new CodedAuthException("Can't send email to Address '" + recipientEmailAddress +
                "' because the emailPatternTypeId is for push notification and not email.",
                14);
        }

        if (StringUtils.isEmpty(recipientEmailAddress))
        {
            Logger.logWarning("Cannot send an email with attachment generated from email pattern with ID '" + emailPatternTypeId +
                "' because email address is null or empty.");
            return false;
        }

        Logger.logInfo("Sending an email to address '" + recipientEmailAddress + "' created from email pattern with ID " + emailPatternTypeId +
            " for language '" + LanguageDao.idToLanguageCode(recipientLanguageId) + "' (" + recipientLanguageId + ") with " +
            EmailAttachments.count(attachments) + " attachments");

        // Start from the configured sender so that a pattern without a sender of its own still has
        // one.
        String sender = context.getConfiguration().getMailConfig().getSenderAddress();

        // a sender set on the pattern overrides the configured one
        if (StringUtils.isNotEmpty(pattern.getSender()))
        {
            sender = pattern.getSender();
        }

        // The caller's attachments are merged with those stored on the pattern before conversion
        // to a list, so both sets go out in one mail.
        return context.sendMail(
            recipientEmailAddress,
            pattern.getSubject(),
            pattern.getBody(),
            sender,
            EmailAttachments.toList(
                EmailAttachments.merge(
                    attachments,
                    pattern.getAttachments())));
    }

    /**
     * Calls loadEmailPatternFull with no group id, so the pattern type's default group is used,
     * and with no reply-to, sender override or body override.
     */
    public static EmailMessage loadEmailPattern(ContactTO recipient, int patternTypeId, PermissionTO authentication, Map<String,String> replaceTags,
        Set<String> cc, Long appOrgId, AppContext context, Connection connection)
        throws CodedAuthException, StatusException
    {
        return loadEmailPatternFull(recipient, null, patternTypeId, authentication, null, null, null, replaceTags, cc, appOrgId, context, connection);
    }

    /**
     * Steps run in this order: validate the recipient and org, choose and load the group, wrap the
     * tag names, load the pattern, then render it. A non-empty emailBody replaces the stored body
     * and also forces the buildEmail branch. A non-empty sender argument is applied last in both
     * branches, so it wins over any other sender.
     */
    public static EmailMessage loadEmailPatternFull(ContactTO recipient, Long emailGroupId, int patternTypeId, PermissionTO authentication,
        String replyTo, String sender, String emailBody, Map<String, String> replaceTags, Set<String> cc, Long appOrgId, AppContext context,
        Connection connection)
        throws CodedAuthException, StatusException
    {
        // Both null checks throw code 42 before any lookup, so nothing is read through the
        // connection for such input.
        if (recipient == null)
        {
            throw new CodedAuthException("Cannot get email pattern for email pattern type id '" +
                patternTypeId + "'. Email recipient is null.", 42);
        }

        if (appOrgId == null)
        {
            throw new CodedAuthException("Cannot get email pattern for email pattern type id '" +
                patternTypeId + "'. OrgID is null.", 42);
        }

        // fall back to the default email group of the pattern type
        if (emailGroupId == null)
        {
            emailGroupId = DefaultEmailGroup.getDefaultGroupId(patternTypeId, appOrgId, connection);
        }

        EMailGroup emailGroup;
        try
        {
            EMailGroupService service = BusinessLogicRegistry.getInstance(EMailGroupService.class);
            // Group load failures, whether SQL or status errors, are rethrown as StatusException
            // naming the group and the pattern type.
            emailGroup = service.getEMailGroup(emailGroupId, appOrgId, connection);
        }
        catch (StatusException | SQLException ex)
        {
            throw new StatusException("Could not load email group with ID '" + emailGroupId + "' for pattern with type '" + patternTypeId +
            "': " + ex.getMessage(), ex);
        }

        // wrapTagKeys rewrites the caller's map in place, so afterwards the caller holds the
        // wrapped keys; a null map becomes an empty one.
        Map<String, String> tags = wrapTagKeys(replaceTags);
        // Caller tags and the org and theme values from buildTagValues are kept as separate parts
        // of one options object, which both rendering branches below use.
        EmailTemplateBuilder.TemplateOptions opts =
            new EmailTemplateBuilder.TemplateOptions(replyTo, tags, buildTagValues(authentication, emailGroup, context, connection), cc);

        // The pattern language is the authentication's label converted by LanguageDao.codeToId,
        // not a language of the recipient.
        UserTO pattern = loadPatternTo(patternTypeId, emailGroupId, LanguageDao.codeToId(authentication.getLabel()), appOrgId, context, connection);
        if (StringUtils.isNotEmpty(emailBody))
        {
            // The override body is stored in the pattern's certificate bytes, the field that
            // buildEmailBo decodes as the body.
            pattern.setCertificate(emailBody.getBytes());
        }

        // When SoapRequestUtils.isExactlyFalse holds for the enabled flag, or a body override is
        // given, the message is built by EmailTemplateBuilder.buildEmail. Otherwise control falls
        // through to tag replacement in buildEmailBo.
        if (SoapRequestUtils.isExactlyFalse(pattern.getEnabled()) || StringUtils.isNotEmpty(emailBody))
        {
            EmailMessage instance;
            try
            {
                instance = EmailTemplateBuilder.buildEmail(pattern, authentication, emailGroup, recipient, opts, context, connection);
            }
            catch (ErrorCodeException e)
            {
                // Template errors surface as a StatusException with the ErrorCodeException as its
                // cause.
                throw new StatusException("Could not create email with new format", e);
            }
            // This branch does not copy the group's senders; only the explicit sender argument is
            // applied here.
            if (StringUtils.isNotEmpty(sender))
            {
                instance.setSender(sender);
            }

            return instance;
        }

        Logger.logInfo("Replacing tags in alert text with id '" + patternTypeId + "': " + tags.keySet());

        // The same flag selects the decoration mode in buildEmailBo and marks the message as SMS
        // below.
        boolean isFirst = DefaultEmailGroup.isFirstTypeId(patternTypeId);
        // apply templating and tag replacement
        EmailMessage instance = buildEmailBo(pattern, isFirst, opts);

        // Failures while copying the group's senders are logged and ignored, so the message is
        // still returned, possibly without a sender or SMS flag.
        try
        {
            instance.setSender(emailGroup.getSenderAddress());
            instance.setSmsSender(emailGroup.getSenderSms());
            instance.setSms(isFirst);
        }
        catch (Exception e)
        {
            Logger.logException(e);
        }

        // Applied after the group sender, so an explicit sender replaces it.
        if (StringUtils.isNotEmpty(sender))
        {
            instance.setSender(sender);
        }
        return instance;
    }

    // wraps plain tag names in percent signs
    private static Map<String, String> wrapTagKeys(Map<String, String> replaceTags)
    {
        // A null map yields Collections.emptyMap(), which is immutable; otherwise the caller's own
        // map is returned.
        if (replaceTags == null)
        {
            return Collections.emptyMap();
        }

        // Iterates over a copy of the keys because entries are removed and added inside the loop.
        for (String tagName: new ArrayList<>(replaceTags.keySet()))
        {
            // A key is wrapped only when it neither starts nor ends with a percent sign: NAME
            // becomes %NAME%, while %NAME% and a half-wrapped NAME% are left as they are.
            if (!tagName.startsWith("%") && !tagName.endsWith("%"))
            {
                // remove returns the old value, which is put back under the wrapped key.
                String tagValue = replaceTags.remove(tagName);
                String wrappedTagName = "%" + tagName + "%";
                replaceTags.put(wrappedTagName, tagValue);
            }
        }

        return replaceTags;
    }

    // replaces the tags in subject and body of the pattern
    private static EmailMessage buildEmailBo(UserTO pattern, boolean isFirst, EmailTemplateBuilder.TemplateOptions opts)
    {
        // The subject goes through plain text templating; the body goes through HTML decoration
        // with the isFirst flag and a fixed true.
        String subject = EmailTemplateBuilder.applyTemplateText(pattern.getSubject(), opts);
        // A missing body becomes an empty string before decoration; stored bytes are decoded as
        // UTF-8.
        String body = pattern.getCertificate() != null ? new String(pattern.getCertificate(), StandardCharsets.UTF_8) : "";
        body = EmailTemplateBuilder.decorateHtml(body, opts, isFirst, true);

        // The pattern's level is carried into the message unchanged.
        return EmailMessage.create(pattern.getLevel(), subject, body);
    }

    /**
     * Relies on the fallbacks in findEmailPattern, converts the result with
     * DefaultEmailGroup.renderPattern and sets the role for the type. A conversion failure becomes
     * a CodedAuthException that carries the original message.
     */
    public static UserTO loadPatternTo(int emailPatternTypeId, Long emailGroupId, int patternLanguageId, Long appOrgId, AppContext context,
        Connection connection)
        throws CodedAuthException
    {
        EMailPattern emailPattern = findEmailPattern(emailPatternTypeId, emailGroupId, patternLanguageId, appOrgId, context, connection);

        UserTO emailPatternTO;
        try
        {
            emailPatternTO = DefaultEmailGroup.renderPattern(emailPattern);
        }
        catch (StatusException e)
        {
            throw new CodedAuthException("Cannot convert email pattern BO to email pattern TO: " + e.getMessage(), e);
        }
        emailPatternTO.setRole(PatternHelper.roleFor(emailPatternTypeId));
        return emailPatternTO;
    }

    /**
     * Tries three lookups in order and returns the first hit. These are the requested language in
     * the given group, then English in the given group, then the first pattern of the type. An
     * exception from any lookup is logged at verbose level and treated as not found; code 10 is
     * thrown only when every attempt finds nothing.
     */
    public static EMailPattern findEmailPattern(int emailPatternTypeId, Long emailGroupId, int patternLanguageId, Long appOrgId, AppContext context,
        Connection connection)
        throws CodedAuthException
    {
        EMailPatternService service = BusinessLogicRegistry.getInstance(EMailPatternService.class);

        // first try load email pattern with the specified language and email group, return if found
        EMailPattern emailPattern = null;
        try
        {
            emailPattern = service.getByTypeLanguageAndGroup(emailPatternTypeId, patternLanguageId, emailGroupId, appOrgId, connection);
        }
        catch (Exception e)
        {
            Logger.logVerbose("Could not find an email pattern instance with email pattern type id '" + emailPatternTypeId + "' and language id '" +
                patternLanguageId + "': " + e.getMessage());
        }

        if (emailPattern != null)
        {
            return emailPattern;
        }

        // else try to find the english language version (only if the specified language was another than english), return if found
        int emailPatternEnglishLangId = LanguageDao.codeToId("en");
        // Skipped when the requested language already is English, so the same query is not run
        // twice.
        if (patternLanguageId != emailPatternEnglishLangId)
        {
            try
            {
                Logger.logVerbose("Getting english language version of email pattern");
                emailPattern = service.getByTypeLanguageAndGroup(emailPatternTypeId, emailPatternEnglishLangId, emailGroupId, appOrgId, connection);
            }
            catch (Exception e)
            {
                Logger.logVerbose("Could not find an email pattern instance with email pattern type id '" + emailPatternTypeId +
                    "' and language id '" + emailPatternEnglishLangId + "': " + e.getMessage());
            }
        }

        if (emailPattern != null)
        {
            return emailPattern;
        }

        // else try to take ANY language of that pattern type, return if found
        try
        {
            // This last attempt passes neither the group nor the language, only the type and the
            // org.
            emailPattern = service.getFirstByType(emailPatternTypeId, appOrgId, connection);
        }
        catch (Exception e)
        {
            Logger.logVerbose("Could not find email pattern instance with email pattern type id '" +
                emailPatternTypeId + "' in any language: " + e.getMessage());
        }

        if (emailPattern != null)
        {
            return emailPattern;
        }

        throw new CodedAuthException("No email pattern found with email pattern type id '" + emailPatternTypeId +
            "' and language id '" + patternLanguageId + "' nor an english version.", 10);
    }

    /**
     * The org is taken from the email group, not from the caller's appOrgId, so the group's org
     * decides the service names, base URL and logo values.
     */
    private static Map<String, String> buildTagValues(PermissionTO authentication, EMailGroup emailGroup, AppContext context,
        Connection connection)
    {
        Long orgId = emailGroup.getOrgId();

        OrgTheme orgTheme = context.getOrgTheme(orgId);

        Map<String, String> vars = new HashMap<>();

        // The service names are looked up with the authentication's label as the language.
        vars.put("%SIGNATURE_PORTAL_SERVICE_NAME%", orgTheme.getSignaturePortalName(authentication.getLabel(), connection));
        vars.put("%ID_SERVER_SERVICE_NAME%", orgTheme.getLocalizedText(authentication.getLabel(), connection));
        vars.put("%ID_SERVER_URL%", OrgConfigDao.getBaseUrl(orgId));
        vars.put("%DASHBOARD_LOGIN_URL%", UrlBuilder.build(orgId, DashboardLoginRouter.loginPath()));
        ProfileTO theme = EMailGroupService.buildTheme(emailGroup, authentication.getLabel(), context, connection);
        // A theme logo takes precedence; without a theme or a logo, the org's service logo URL is
        // used, so the logo tag is set in both cases.
        if (theme != null && theme.getLogo() != null)
        {
            vars.put("%ID_SERVER_SERVICE_LOGO%", orgTheme.getImageUrlFor(theme, connection));
        }
        else
        {
            vars.put("%ID_SERVER_SERVICE_LOGO%", orgTheme.getServiceLogoUrl(connection));
        }
        // The four support tags are put only when a theme was built; without one they are absent
        // from the map.
        if (theme != null)
        {
            vars.put("%ID_SERVER_SUPPORT_WEBSITE_URL%", theme.getPhone());
            vars.put("%ID_SERVER_SUPPORT_WEBSITE_NAME%", theme.getMobile());
            vars.put("%ID_SERVER_SUPPORT_EMAIL_ADDRESS%", theme.getStreet());
            vars.put("%ID_SERVER_SUPPORT_PHRASE%", theme.getCity());
        }

        return vars;
    }

    /**
     * First resolves and stores the contact's id profile, logging and ignoring lookup failures;
     * the name itself is built from the contact's own fields. The order is first and last name
     * joined by one space, else the display name, else the user name, else an empty string. With a
     * first name only, the result is that name with no trailing space.
     */
    public static String getRecipientName(ContactTO contactTO, Connection connection)
    {
        try
        {
            resolveIdProfile(contactTO, connection);
        }
        catch (StatusException e)
        {
            Logger.logException(e);
        }

        StringBuilder personName = new StringBuilder();

        // ..prefer first and last name
        if (contactTO.getFirstName() != null)
        {
            personName.append(contactTO.getFirstName());
        }

        if (contactTO.getLastName() != null)
        {
            if (personName.length() > 0)
            {
                personName.append(" ");
            }

            personName.append(contactTO.getLastName());
        }

        // ..if name is empty, use the display name
        if (personName.length() < 1 && contactTO.getDisplayName() != null)
        {
            personName.append(contactTO.getDisplayName());
        }

        // ..if that is also empty, use the user name
        if (personName.length() < 1 && contactTO.getUserName() != null)
        {
            personName.append(contactTO.getUserName());
        }

        return personName.toString();
    }

    /**
     * The contact's own profile is returned unchanged when the contact has neither a SecSign id
     * nor a user id, and also when a profile is already set. Otherwise the SecSign id is preferred
     * over the user id. The loaded profile, which may be null, is stored on the contact so later
     * calls reuse it.
     */
    public static IdProfile resolveIdProfile(ContactTO contactTO, Connection connection)
        throws StatusException
    {
        if (contactTO.getSecSignId() == null && contactTO.getUserId() == null)
        {
            return contactTO.getIdProfile();
        }

        IdProfile userId = null;
        if (contactTO.getIdProfile() != null)
        {
            return contactTO.getIdProfile();
        }
        else if (contactTO.getSecSignId() != null)
        {
            userId = BusinessLogicRegistry.getInstance(IdProfileDao.class).getBySecSignId(contactTO.getSecSignId(), connection);
        }
        else if (contactTO.getUserId() != null)
        {
            userId = loadIdProfile(contactTO.getUserId(), connection);
        }

        contactTO.setIdProfile(userId);

        return userId;
    }

    public static IdProfile loadIdProfile(UserId uniId, Connection connection)
        throws StatusException
    {
        // Starts from an empty profile, so a null id or a failed person lookup yields an empty
        // object rather than null.
        IdProfile recipient = new IdProfile();

        if (uniId != null)
        {
            // Type 1 is resolved through the person and its contacts; every other type is loaded
            // by the user id's own id.
            if (uniId.getUserIdTypeId().longValue() != 1L)
            {
                IdProfileDao service = BusinessLogicRegistry.getInstance(IdProfileDao.class); //return an IdProfileDao
                recipient = service.getByUserIdId(uniId.getId(), connection);
            }
            else
            {
                try
                {
                    PersonDao2 personService = BusinessLogicRegistry.getInstance(PersonDao2.class);
                    recipient = IdProfileDao.fromPerson(personService.findPersonWithContacts(connection, uniId.getPersonId(), false));
                }
                catch (SQLException | StatusException e)
                {
                    // Person lookup errors are logged and the empty profile is returned.
                    Logger.logException(e);
                }
            }
        }

        return recipient;
    }

}
