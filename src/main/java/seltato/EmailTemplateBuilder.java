/*
 * Builds the HTML body and subject of a notification email from a signer, role, profile, contact
 * and TemplateOptions, and returns them as an EmailMessage with an optional inline logo
 * attachment. buildEmail resolves the subject first, loads the theme through
 * EMailGroupService.buildTheme, and inlines the theme CSS plus two CSS resources. It then appends
 * blocks in a fixed order: the logo if top-aligned, the header, the content, the logo if
 * bottom-aligned, and the footer. Each block is a presentation table opened by openTable and
 * closed by closeTable on one shared StringBuilder, with rows added through appendRow.
 * decorateHtml and applyTemplateText share the same placeholder substitution chain, driven by the
 * maps held in TemplateOptions.
 */
package seltato;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import welroren.bo.EMailGroup;

/**
 * Static helpers only; the methods keep no state apart from the two constant tables.
 */
class EmailTemplateBuilder {

    /**
     * Characters passed to appendIfNotEndsWith together with "," when formatLine finishes a
     * salutation line.
     */
    private static final char[] PUNCTUATION_CHARS = {'.', ',', ';', '?', '!', ':'};

    @Deprecated
    private static final Map<String, String> URL_FIXES;
    static {
        Map<String, String> urlFixesMap = new HashMap<>();
        urlFixesMap.put("http://https:/", "https:/");
        urlFixesMap.put("https://https:/", "https:/");
        urlFixesMap.put("http://http:/", "http:/");
        urlFixesMap.put("https://http:/", "http:/");
        // Wrapped as unmodifiable so the shared static map cannot be altered while templates are
        // processed.
        URL_FIXES = Collections.unmodifiableMap(urlFixesMap);
    }

    /**
     * The subject is resolved once and reused for the title tag, the header h4 and the returned
     * message; it is HTML-escaped where it goes into markup but passed raw to EmailMessage.create.
     */
    static EmailMessage buildEmail(UserTO signer,
                                   PermissionTO signerRole,
                                   EMailGroup signatureProfile,
                                   ContactTO contact,
                                   TemplateOptions options,
                                   AppContext dbSession,
                                   Connection conn) throws ErrorCodeException {
        final Long organizationId = signatureProfile.getOrgId();
        final String actualSubject = applyTemplateText(signer.getSubjectTemplate(), options);

        // profileTO supplies nearly every visible text of the email (greeting, closing, footer
        // contacts, link labels) and the logo alignment; it is built from the signature profile
        // and the role label.
        ProfileTO profileTO = EMailGroupService.buildTheme(signatureProfile, signerRole.getLabel(), dbSession, conn);

        StringBuilder theEmailTemplateBuilder  = new StringBuilder();
        // The role label doubles as the lang attribute. The theme CSS comes first, then the two
        // shared stylesheets separated by blank lines; a stylesheet that cannot be loaded
        // contributes an empty string.
        theEmailTemplateBuilder
                .append("<html lang='").append(signerRole.getLabel()).append("'>")
                .append("<head>")
                .append("<meta charset='UTF-8'>")
                .append("<meta name='viewport' content='width=device-width, initial-scale=1.0'>")
                .append("<title>").append(escapeHtml(actualSubject)).append("</title>")
                .append("<style>")
                .append(SecPkiSessionRegistry.getInstance().getEmailCssProvider().getEmailThemeCss(profileTO))
                .append("\n\n\n")
                .append(readTemplateFile("css/secsignid_email_pattern_elements.css", organizationId))
                .append("\n\n\n")
                .append(readTemplateFile("css/secsignid_email_pattern.css", organizationId))
                .append("</style>")
                .append("</head>")
                .append("<body>")
                .append("<div class='email-container'>");

        // custom_layout supplies the logo image and its name here, and later the translated hint
        // texts used by appendMissingEntries.
        OrgTheme custom_layout = dbSession.getOrgTheme(organizationId);

        // Prepare logo attachment
        MailAttachment logoAttachment = null;
        {
            byte[] logoBytes = null;
            // The logo is scaled with 50 and true, matching the 50px height written by appendLogo.
            // An IOException is only logged, which leaves logoBytes null so the email is built
            // without a logo.
            try {
                logoBytes =
                        ImageUtils.toBytes(
                                ImageScaler.scale(
                                        custom_layout.getImageBytesFor(profileTO, conn),
                                        50,
                                        true
                                )
                        );
            } catch (IOException e) {
                Logger.logException(e, "Cannot scale email logo");
            }

            if (logoBytes != null) {
                // Six random bytes give the inline part a name of "logo." plus their hex form. The
                // attachment is marked inline so the img tag written by appendLogo can show it.
                byte[] contentIdBytes = new byte[6];
                new java.security.SecureRandom().nextBytes(contentIdBytes);
                String logoContentId = "logo." + HexUtil.toHexString(contentIdBytes);
                logoAttachment = new MailAttachment(custom_layout.getImageNameFor(profileTO, conn), logoBytes);
                logoAttachment.setFileName(logoContentId);
                logoAttachment.setMimeType(MimeTypeDetector.detect(logoBytes));
                logoAttachment.setInline(true);
            } else {
                // Without logo bytes, logoAttachment stays null and both appendLogo calls write
                // nothing.
                Logger.logWarning("Email theme '" + profileTO + "' does not have an email logo (email logo id: " + profileTO.getUserId() + ")");
            }
        }

        // Alignment is stored as "horizontal,vertical" in the profile's postal code field and
        // defaults to "center,top". A stored value without a comma makes alignParts[1] throw
        // ArrayIndexOutOfBoundsException.
        final String align = profileTO.getPostalCode() == null ? "center,top" : profileTO.getPostalCode();
        final String[] alignParts = align.split(",");
        final Long horizontalCode = AlignmentTypeDao.horizontalCode(alignParts[0]);
        final Long verticalCode = AlignmentTypeDao.verticalCode(alignParts[1]);

        // The logo goes above the header when the vertical code is top and after the content when
        // it is bottom. A code that is neither leaves the logo out of the body, although
        // logoAttachment is still passed to EmailMessage.create.
        if(AlignmentTypeDao.isTop(verticalCode)) {
            appendLogo(theEmailTemplateBuilder, horizontalCode, logoAttachment);
        }

        // The header block is added only when isExactlyTrue accepts the profile's active flag.
        if(SoapRequestUtils.isExactlyTrue(profileTO.getActive())) {
            // append header block
            appendHeader(theEmailTemplateBuilder, actualSubject, signerRole.getLabel(),
                    profileTO, signer, signerRole, options, custom_layout);
        }

        // append content
        appendContent(theEmailTemplateBuilder, profileTO, signer, signerRole, contact, options, custom_layout, conn);

        if(AlignmentTypeDao.isBottom(verticalCode)) {
            appendLogo(theEmailTemplateBuilder, horizontalCode, logoAttachment);
        }

        // append footer
        appendFooter(theEmailTemplateBuilder, profileTO);

        theEmailTemplateBuilder.append("</div></body></html>");

        // signer.getLevel() is passed first, followed by the raw subject, the finished HTML and
        // the logo attachment, which may be null.
        return EmailMessage.create(signer.getLevel(), actualSubject, theEmailTemplateBuilder.toString(), logoAttachment);
    }

    /**
     * Loads a resource for the organization through WebServer.loadResource and decodes it as
     * UTF-8. A null response or an IOException yields "", so a missing stylesheet never aborts
     * building the email.
     */
    static String readTemplateFile(String fileName, Long organizationId) {
        try {
            HttpResponse cssFile = WebServer.loadResource(
                    fileName,
                    organizationId,
                    false);
            if (cssFile == null) {
                return "";
            }

            return new String(cssFile.getBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.logException(e);
            return "";
        }
    }

    static String decorateHtml(
            String template,
            TemplateOptions options,
            boolean adjustSubject,
            boolean wrapInHtml) {
        StringBuilder decorateTemplateBuilder = new StringBuilder(template);
        if (!CollectionUtils.isNullOrEmpty(options.unescapedKeys)) {
            StringUtils.prepareUnescapedKeys(decorateTemplateBuilder, options.unescapedKeys);
        }
        StringUtils.replacePlaceholders(decorateTemplateBuilder, options.variables, true);
        StringUtils.replacePlaceholders(decorateTemplateBuilder, options.urlVariables, false);
        StringUtils.replaceAll(decorateTemplateBuilder, URL_FIXES);
        StringUtils.replacePlaceholders(decorateTemplateBuilder, EMailValPatternService.getPlaceholders(), false);

        // Wrapping happens only when wrapInHtml is set and adjustSubject is not. The opening and
        // closing tags are checked separately and case-sensitively, so a template containing
        // "<html" but no "</html>" gets only the trailing "</body></html>".
        if (wrapInHtml && !adjustSubject) {
            if (decorateTemplateBuilder.indexOf("<html") < 0) {
                decorateTemplateBuilder.insert(0, "<html><body>");
            }

            if (decorateTemplateBuilder.lastIndexOf("</html>") < 0) {
                decorateTemplateBuilder.append("</body></html>");
            }
        }
        return decorateTemplateBuilder.toString();
    }

    /**
     * Used for the subject: a non-blank options.header replaces the template entirely. It runs the
     * same chain as decorateHtml, except that variables use flag false and there is no
     * unescaped-key step and no HTML wrapping; callers escape the result where it enters markup.
     */
    static String applyTemplateText(String template, TemplateOptions options) {
        StringBuilder decorateTemplateBuilder = new StringBuilder();
        if(StringUtils.hasText(options.header)) {
            decorateTemplateBuilder.append(options.header);
        } else {
            decorateTemplateBuilder.append(template);
        }

        StringUtils.replacePlaceholders(decorateTemplateBuilder, options.variables, false);
        StringUtils.replacePlaceholders(decorateTemplateBuilder, options.urlVariables, false);
        StringUtils.replaceAll(decorateTemplateBuilder, URL_FIXES);
        StringUtils.replacePlaceholders(decorateTemplateBuilder, EMailValPatternService.getPlaceholders(), false);

        return decorateTemplateBuilder.toString();
    }

    /**
     * Opens a full-width, borderless presentation table with the given class. Every caller closes
     * it with closeTable on the same builder before starting the next block, and both helpers
     * return the builder for chaining.
     */
    private static StringBuilder openTable(StringBuilder emailTemplateBuilder, String tableName) {
        return emailTemplateBuilder.append("<table class='").append(tableName).append("' role='presentation' border='0' width='100%' cellspacing='0'><tbody>");
    }

    private static StringBuilder closeTable(StringBuilder emailTemplateBuilder) {
        return emailTemplateBuilder.append("</tbody></table>");
    }

    // --- start of footer util builder ---

    private static StringBuilder appendFooter(StringBuilder emailTemplate, ProfileTO profileTO) {
        // footer row group
        openTable(emailTemplate, "email-footer");

        // contact row
        appendRow(emailTemplate, null,
                () -> "<div>" + StringUtils.nullToEmpty(profileTO.getEmailAddress())
                + "<div>"
                + buildLink(profileTO.getMobile(), profileTO.getPhone(), true)
                + buildLink(profileTO.getCity(), profileTO.getStreet(), true)
                + buildLink(profileTO.getCountry(), null, true)
        );

        // The footer row holds the profile email address (empty when null) and up to three block
        // links. These are the mobile text linking to the phone value, the city text linking to
        // the street value, and the country text linking to "#". A link is dropped when both of
        // its inputs are null.
        return closeTable(emailTemplate);
    }

    private static String buildLink(String name, String url, boolean isBlock) {
        if(name == null && url == null) {
            return "";
        }
        String link =  "<a class='link' "
                + "href='" + StringUtils.defaultIfNull(url, "#") + "'>"
                + StringUtils.defaultIfNull(name, url)
                + "</a>";

        if(isBlock) {
            return wrapDiv(link);
        }
        return link;
    }

    /**
     * The label and url become an inline, non-block link inside the button; with both null the
     * button is empty.
     */
    private static String buildButton(String label, String url) {
        return "<button class='btn-s btn-primary'>" + buildLink(label, url, false) + "</button>";
    }

    // --- end of footer util builder ---

    // --- start of content util builder ---

    private static StringBuilder appendContent(
            StringBuilder emailTemplate,
            ProfileTO profileTO,
            UserTO signer,
            PermissionTO signerRole,
            ContactTO contact,
            TemplateOptions options,
            OrgTheme custom_layout,
            Connection conn) {
        // Rows are added in a fixed order: salutation, optional user group hint, body, workflow
        // rows for primary-type signers, then the closing text taken from the profile's last name
        // field.
        openTable(emailTemplate, "email-content");

        // salutation
        if(SoapRequestUtils.isExactlyTrue(profileTO.getVerified())) {
            // append signer name
            appendRow(emailTemplate, "email-salutation-row",
                    () -> formatLine(
                            profileTO.getFirstName(),
                            EmailPatterns.getRecipientName(contact, conn)
                            )
            );
        } else {
            // When the verified flag is not exactly true, no recipient name is looked up and the
            // greeting text stands alone.
            appendRow(emailTemplate, "email-salutation-row",
                    () -> formatLine(profileTO.getFirstName(), null)
            );
        }

        // user group hint
        if (signer.getLevel().intValue() == 23 &&
                (contact.getUserGroup() != null || contact.getContactDirectoryGroup() != null)) {
            // Level 23 signers get a hint row naming the contact's user group, or its contact
            // directory group when no user group is set; the guard above ensures that at least one
            // of them is non-null.
            String usergroupName = contact.getUserGroup() != null ? contact.getUserGroup().getName() : contact.getContactDirectoryGroup().getName();

            appendRow(emailTemplate, "email-usergroup-signer-hint email-pt-20",
                    () -> paragraph(profileTO.getSignature() + " " + usergroupName)
            );
        }

        // email body (signer.getCertificate() returns the template)
        appendRow(emailTemplate, "email-body-row", () -> {
            // The bytes from signer.getCertificate() hold the body template, decoded as UTF-8.
            // Hints for missing placeholders are appended before decorateHtml so that raw
            // placeholders can still be found. The result is trimmed, its line breaks are
            // collapsed with argument 2, and it is normalized and wrapped by paragraph.
            String template = new String(signer.getCertificate(), StandardCharsets.UTF_8);
            return paragraph(
                    StringUtils.normalizeHtml(
                            StringUtils.collapseLineBreaks(
                                    decorateHtml(
                                            appendMissingEntries(signer.getPermissions(), template, profileTO.getHintTag(), custom_layout),
                                            options, false, false)
                                    .trim(), 2)
                    )
            );
        });

        // For primary-type signers the signer is cast to ProcessTask below, so such a signer must
        // be a ProcessTask or a ClassCastException is thrown.
        if(DefaultEmailGroup.isPrimaryTypeId(signer.getLevel())) {
            // signer names from the workflow placeholders

            if(signerRole.isDeleted() && signer.hasSignerRole()) {
                // previous signer name
                String workflowPrevSigner = lookupByKeys(options.variables, "WORKFLOW_PREV_SIGNER_NAME");
                // Previous and next signer rows appear only for a deleted role on a signer that
                // has a signer role, and each row is skipped when its variable is blank. The names
                // are HTML-escaped, and their labels come from the website and notes fields.
                if (StringUtils.hasText(workflowPrevSigner)) {
                    appendRow(emailTemplate, "email-attachment email-pt-20",
                            () -> paragraph(profileTO.getWebsite() + " " + escapeHtml(workflowPrevSigner))
                    );
                }

                // next signer name
                String workflowNextSigner = lookupByKeys(options.variables, "WORKFLOW_NEXT_SIGNER_NAME");
                if (StringUtils.hasText(workflowNextSigner)) {
                    appendRow(emailTemplate, "email-attachment email-pt-20",
                            () -> paragraph(profileTO.getNotes() + " " + escapeHtml(workflowNextSigner))
                    );
                }
            }

            ProcessTask taskTO = (ProcessTask) signer;
            final ProcessTask.StepType stepType = taskTO.getStepType();

            // At the workflow end of a signable role, a hidden role shows the department text with
            // the priority as a size, so priority 5 gives "(5MB)". Otherwise a positive limit
            // shows the organization text, and a limit of 0 or below adds neither row.
            if(signerRole.isSignable() && stepType == ProcessTask.StepType.WORKFLOW_END) {

                if(signerRole.isHidden()) {
                    appendRow(emailTemplate, "email-attachment email-pt-20",
                            () -> paragraph(profileTO.getDepartment() + " (" + signerRole.getPriority() + "MB)")
                    );
                }
                else if(signerRole.getLimit() > 0) {
                    appendRow(emailTemplate, "email-attachment email-pt-20",
                            () -> paragraph(profileTO.getOrganization())
                    );
                }
            }

            // Read-only roles at the workflow end get a job title paragraph plus a block link
            // labelled with the fax field; appendHeader shows the same url as a button under the
            // same condition. The url comes from lookupByKeys over four alternative keys, and a
            // null result makes buildLink fall back to "#".
            if(signerRole.isReadOnly() && stepType == ProcessTask.StepType.WORKFLOW_END) {
                // append download link if it is readonly
                String downloadLink = lookupByKeys(options.variables,
                        "DOWNLOAD_PORTFOLIO_LINK",
                        "SIGNATURE_PORTAL_WORKFLOW_PORTFOLIO_DOWNLOAD_URL",
                        "SIGNATURE_PORTAL_SIGNATURE_URL",
                        "SIGNATURE_PORTAL_DASHBOARD_URL");
                appendRow(emailTemplate, "email-downloadlink email-pt-20", () -> paragraph(profileTO.getJobTitle()) + buildLink(profileTO.getFax(), downloadLink, true));
            }
        }

        // closing
        appendRow(emailTemplate, "email-closing", () -> paragraph(profileTO.getLastName()));

        return closeTable(emailTemplate);
    }

    /**
     * Joins greeting and name with a single space, or uses the greeting alone when the name is
     * null, then passes the text to appendIfNotEndsWith with "," and PUNCTUATION_CHARS. For
     * example, ("Dear", "Team") hands over "Dear Team".
     */
    private static String formatLine(String theGreetingFormat, String firstName) {
        if(firstName == null) {
            return StringUtils.appendIfNotEndsWith(theGreetingFormat, ",", PUNCTUATION_CHARS);
        }
        return StringUtils.appendIfNotEndsWith(theGreetingFormat + " " + firstName, ",", PUNCTUATION_CHARS);
    }

    /**
     * Each key is wrapped in percent signs, so "DOWNLOAD_PORTFOLIO_LINK" becomes
     * "%DOWNLOAD_PORTFOLIO_LINK%", and the whole wrapped array goes to JsonParams.getString.
     */
    private static String lookupByKeys(Map<String, String> variables, String...keys) {
        return JsonParams.getString(variables, StringUtils.wrapEach(keys, '%'));
    }

    /**
     * For every required placeholder absent from the template, appends two line breaks and the
     * hint that custom_layout translates for that placeholder's hint key and the tag. For example,
     * required {"%A%", "%B%"} with only %A% present adds one hint. A null array, or a template
     * containing all entries, is returned unchanged because the anyMatch check skips the loop.
     */
    private static String appendMissingEntries(String[] requiredEntries, String theTemplateHTML, String tag, OrgTheme custom_layout) {
        StringBuilder theEmailTemplateBuilder = new StringBuilder(theTemplateHTML);

        if(requiredEntries != null &&
                Arrays.stream(requiredEntries)
                        .anyMatch(placeHolder -> theEmailTemplateBuilder.indexOf(placeHolder) == -1)) {

            for(String placeHolder : requiredEntries) {
                if (theEmailTemplateBuilder.indexOf(placeHolder) == -1) {
                    String theHint = PatternTypeMapper.getHintKey(placeHolder);
                    theEmailTemplateBuilder.append("<br><br>").append(custom_layout.getTranslatedText(theHint, tag));
                }
            }
        }
        return theEmailTemplateBuilder.toString();
    }

    /**
     * Null content becomes an empty div.
     */
    private static String wrapDiv(String content) {
        return "<div>" + StringUtils.nullToEmpty(content) + "</div>";
    }

    /**
     * Escapes the five HTML-sensitive characters and returns "" for null. For example, "a<b & 'c'"
     * becomes "a&lt;b &amp; &#39;c&#39;".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder escaped = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Puts the content in a p element inside a div; null content gives an empty paragraph.
     */
    private static String paragraph(String content) {
        return wrapDiv("<p>" + StringUtils.nullToEmpty(content) + "<p>");
    }

    // --- end of content util builder ---

    // --- start of html table row util builder ---

    private static StringBuilder appendRow(StringBuilder emailTemplate, String className, Supplier<String> content) {
        // The supplier is called once, immediately, so its lambda reads the values current at this
        // point. A null class name yields class='', and the content gets an extra div inside the
        // cell.
        return emailTemplate.append("<tr><td class='").append(StringUtils.nullToEmpty(className)).append("'>").append(wrapDiv(content.get())).append("</td></tr>");
    }
    // --- end of html table row util builder ---

    // --- start of header util builder ---

    private static StringBuilder appendHeader(
            StringBuilder emailTemplate,
            String subject,
            String signerRole,
            ProfileTO profileTO,
            UserTO signer,
            PermissionTO signerRoleWithPriority,
            TemplateOptions options,
            OrgTheme custom_layout) {
        // The single header cell holds the escaped subject and an always-empty summary paragraph.
        // For primary-type signers with a read-only role at the workflow end, it also holds a
        // download button.
        openTable(emailTemplate, "email-head")
                .append("<tr>")
                .append("<td>")
                .append("<div class='email-header'>");

        // subject
        emailTemplate.append("<h4>")
                .append(escapeHtml(subject))
                .append("</h4>");

        // summary line
        emailTemplate.append("<div class='email-summary'>")
                .append("<p class='txt-m'>")
                .append("") // no summary line
                .append("</p>")
                .append("</div>");

        // action button line
        if(DefaultEmailGroup.isPrimaryTypeId(signer.getLevel())) {
            // Same cast as in appendContent: a primary-type signer must be a ProcessTask instance.
            final ProcessTask taskTO = (ProcessTask) signer;
            final ProcessTask.StepType stepType = taskTO.getStepType();

            // analyze if a button should be added or not
            if(signerRoleWithPriority.isReadOnly() && stepType == ProcessTask.StepType.WORKFLOW_END) {
                // append download link if it is readonly
                String downloadLink = lookupByKeys(options.variables,
                        "DOWNLOAD_PORTFOLIO_LINK",
                        "SIGNATURE_PORTAL_WORKFLOW_PORTFOLIO_DOWNLOAD_URL",
                        "SIGNATURE_PORTAL_SIGNATURE_URL",
                        "SIGNATURE_PORTAL_DASHBOARD_URL");

                // Uses the same fax-field label and key list as the download row in appendContent,
                // so the button and the body link point to the same url.
                emailTemplate.append(buildButton(profileTO.getFax(), downloadLink));
            }
        }

        emailTemplate.append("</div>")
                .append("</td>")
                .append("</tr>");

        return closeTable(emailTemplate);
    }

    private static StringBuilder appendLogo(StringBuilder emailTemplate, Long horizontalCode, MailAttachment logoAttachment) {
        // Without a logo attachment, no logo table is written at all.
        if(logoAttachment == null) {
            return emailTemplate;
        }

        // The cell is aligned by the name of the horizontal code. The img src refers to the
        // attachment's content id in cid: form with enclosing angle brackets stripped, and the alt
        // text is the attachment's file name.
        openTable(emailTemplate, "email-logo")
                .append("<tr><td style='height:50px'")
                .append(" align='" + AlignmentTypeDao.horizontalName(horizontalCode) + "'>")
                .append("<div class='preview-logo-container' style='height:50px'>")
                .append("<img src='")
                .append("cid:")
                .append(StringUtils.stripEnclosing(logoAttachment.getContentId(), '<', '>'))
                .append("' alt='").append(logoAttachment.getFileName()).append("' height='").append(50).append("px'>")
                .append("</div>")
                .append("</td></tr>");
        return closeTable(emailTemplate);
    }

    // --- end of header util builder ---

    static class TemplateOptions {
        /**
         * A non-blank header replaces the subject template in applyTemplateText.
         */
        private final String header;
        /**
         * Placeholder values for both templates, and the map searched by lookupByKeys.
         */
        private final Map<String, String> variables;
        /**
         * Substituted after variables and before URL_FIXES, with flag false in both substitution
         * chains.
         */
        private final Map<String, String> urlVariables;
        /**
         * Keys handed to prepareUnescapedKeys before substitution in decorateHtml; a null or empty
         * set skips that step.
         */
        private final Set<String> unescapedKeys;

        /**
         * Stores the given references as they are; the enclosing class reads these private fields
         * directly.
         */
        public TemplateOptions(String header, Map<String, String> variables, Map<String, String> urlVariables, Set<String> unescapedKeys) {
            this.header = header;
            this.variables = variables;
            this.urlVariables = urlVariables;
            this.unescapedKeys = unescapedKeys;
        }
    }
}
