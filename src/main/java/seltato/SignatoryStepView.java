/*
 * Immutable view of one signer within a workflow step, built by createSignerViews and turned into
 * a string map for templates by toTemplateMap. All signers of a step share the same status, action
 * list and change time; they differ only in name, user type, email and title. Labels are resolved
 * through the organisation theme for the requested locale, and dates are formatted in the system
 * time zone.
 */
package seltato;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;

public class SignatoryStepView {
    private final String signerName;
    private final SignerStatus2 status;
    private final SignerType userType;
    private final String emailAddress;
    private final List<String> actions;
    private final Optional<SignatoryType> signerTitle;
    private final Optional<Instant> lastModified;

    public SignatoryStepView(String signerName, SignerType userType, SignerStatus2 status, String emailAddress, List<String> actions, Optional<Instant> lastModified, Optional<SignatoryType> signerTitle) {
        this.signerName = signerName;
        this.userType = userType;
        this.status = status;
        this.emailAddress = emailAddress;
        this.actions = actions;
        this.lastModified = lastModified;
        this.signerTitle = signerTitle;
    }

    /**
     * Action type ids are mapped to codes in option order, and an id missing from the code map
     * yields a null entry; for example, options with ids 3 and 5 give a two-element list shared by
     * every signer view.
     */
    public static List<SignatoryStepView> createSignerViews(WorkflPfStep step, List<WflActionOption> options, List<WflPfStepSigner> signers, PortfolioState state) {
        Map<Long, String> actionsMap = WorkflowActionTypeDao.getTypeCodes();
        List<String> actionTypes = options.stream()
                .map(WflActionOption::getWflActionTypeId)
                .map(actionsMap::get)
                .collect(Collectors.toList());

        // A placeholder signer gets the placeholder title only if it is the single signer;
        // otherwise the title follows the first action option
        boolean singleSigner = signers.size() == 1;

        // Status and change date come from the step and the portfolio state, not from the signer,
        // so they are identical across the returned list.
        return signers.stream()
                .map(signer -> new SignatoryStepView(
                        signer.getSignerName(),
                        new SignerType(signer.getUserTypeId()),
                        SignerStatus2.resolveStatus(step, state),
                        signer.getEmailAddress(),
                        actionTypes,
                        Optional.ofNullable(step.getDateChanged())
                                .map(d -> Instant.ofEpochMilli(d.getTime())),
                        Boolean.TRUE.equals(signer.getIsPlaceholder()) && singleSigner
                                ? Optional.of(SignatoryType.PLACEHOLDER)
                                : resolveActionType(options)
                ))
                .collect(Collectors.toList());
    }

    /**
     * Only the first option decides the title; it is looked up by the int value of that option's
     * action type id, and an empty option list gives no title.
     */
    private static Optional<SignatoryType> resolveActionType(List<WflActionOption> options) {
        return options.isEmpty()
                ? Optional.empty()
                : SignatoryType.fromCode(options.get(0).getWflActionTypeId().intValue());
    }

    /**
     * The keys last_modified and signer_title appear only when their values are present; the other
     * keys are always set.
     */
    public Map<String, String> toTemplateMap(OrgTheme theme, Locale locale) {
        Map<String, String> stepViewMap = new HashMap<>();

        stepViewMap.put("name", signerName);
        // The user type's key is used as the theme message key.
        stepViewMap.put("user_type", theme.getTextForLocale(userType.getKey(), locale));
        stepViewMap.put("action", actions.stream()
                .map(action -> theme.getTextForLocale(action, locale))
                .collect(Collectors.joining(", "))
        );
        // The status is written as the raw enum name and is not localized.
        stepViewMap.put("status", status.name());

        DateTimeFormatter formatter = DateTimeFormatter
                .ofLocalizedDateTime(FormatStyle.MEDIUM)
                .withLocale(locale);

        // Formatted in the medium localized style, in the JVM's default zone.
        lastModified.map(instant -> instant.atZone(ZoneId.systemDefault()))
                .map(formatter::format)
                .ifPresent(formatted -> stepViewMap.put("last_modified", formatted));

        signerTitle.ifPresent(title -> stepViewMap.put("signer_title", theme.getTextForLocale(title.getMessageKey(), locale)));

        return stepViewMap;
    }
}
