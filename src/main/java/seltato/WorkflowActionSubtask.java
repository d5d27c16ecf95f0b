/*
 * Holds the state of one named sub page as a mutable, serializable bean whose many fields are set
 * and read one by one by their callers. Identity rests on the name alone: equals, hashCode and
 * toString all use it, so a set or map holds at most one subtask per name, whatever its other
 * fields say. The static check isKnownSubtask tells whether a name belongs to the fixed list of
 * sub pages, and nothing here requires a constructed subtask to use such a name.
 */
package seltato;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One sub page of the public signature page that an external signer goes through (Info, OtpAccess,
 * Sign, Done, ...). The portal session keeps one per name, with what the page shows and whether it
 * is done. The text fields are generic: each page puts the values it shows into them.
 */
public class WorkflowActionSubtask implements Serializable {

    /**
     * Fixed so that Java serialization does not derive a value from the shape of the class; stored
     * instances stay readable while the fields change compatibly.
     */
    private static final long serialVersionUID = 1L;

    /** The sub pages the public signature page can show. */
    private static final Set<String> KNOWN_SUBTASKS = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            "PermalinkSignUp", "ExternSecret", "Info", "OtpAccess", "EidAccess", "AlternativeAccessOptions",
            "AlternativeActions", "Ident", "Preview", "CheckDocument", "Form", "Upload", "Sign", "Delegate",
            "Verify", "Download", "Done")));

    /**
     * The only value used by equals, hashCode and toString; the constructor does not check it, so
     * it may be null.
     */
    private final String name;

    private boolean completed;

    /**
     * Both this flag and mandatory start as false and are set independently; nothing in this class
     * relates the two.
     */
    private boolean optional;

    private boolean mandatory;

    private boolean allowAccess;

    private Long templateId;

    private Integer sortOrder;

    private String note;

    private String label;

    private String description;

    private String helpText;

    private String errorMessage;

    private String url;

    private String redirectUrl;

    private String contextName;

    private String contextValue;

    private String tokenName;

    private String tokenValue;

    private String messageKey;

    private Long portfolioId;

    private boolean readOnly;

    private boolean hidden;

    private Boolean enabled;

    private java.util.List<Long> documentIds;

    public WorkflowActionSubtask(String name) {
        this.name = name;
    }

    /**
     * True for the names of the sub pages the public signature page can show.
     */
    public static boolean isKnownSubtask(String name) {
        // A null name gives false before the lookup; a name with extra spaces such as "Sign " is
        // not found, because nothing trims it.
        return name != null && KNOWN_SUBTASKS.contains(name);
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the same field as getName, under a second accessor name.
     */
    public String getSubtaskName() {
        return name;
    }

    public boolean getCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean getOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public boolean getMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public boolean getAllowAccess() {
        return allowAccess;
    }

    public void setAllowAccess(boolean allowAccess) {
        this.allowAccess = allowAccess;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getHelpText() {
        return helpText;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public String getContextName() {
        return contextName;
    }

    public void setContextName(String contextName) {
        this.contextName = contextName;
    }

    public String getContextValue() {
        return contextValue;
    }

    public void setContextValue(String contextValue) {
        this.contextValue = contextValue;
    }

    public String getTokenName() {
        return tokenName;
    }

    public void setTokenName(String tokenName) {
        this.tokenName = tokenName;
    }

    public String getTokenValue() {
        return tokenValue;
    }

    public void setTokenValue(String tokenValue) {
        this.tokenValue = tokenValue;
    }

    /** The key of the message text the sub page shows. */
    public String getMessageKey() {
        return messageKey;
    }

    public void setMessageKey(String messageKey) {
        this.messageKey = messageKey;
    }

    public Long getPortfolioId() {
        return portfolioId;
    }

    public void setPortfolioId(Long portfolioId) {
        this.portfolioId = portfolioId;
    }

    public boolean getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean getHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /** Whether the sub page may be used; null when nothing was decided. */
    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    /** The documents the sub page works on. */
    public java.util.List<Long> getDocumentIds() {
        return documentIds;
    }

    /**
     * Keeps the list reference as given, so later changes the caller makes to that list show
     * through getDocumentIds.
     */
    public void setDocumentIds(java.util.List<Long> documentIds) {
        this.documentIds = documentIds;
    }

    /**
     * Subtasks are the same when they have the same name.
     */
    @Override
    public boolean equals(Object obj) {
        // A subtask with a null name equals only itself, through this identity check, because the
        // name test below needs a non-null name.
        if (this == obj) {
            return true;
        }
        // Two subtasks both named "Sign", one completed and one not, are equal: no field besides
        // the name is compared.
        return obj instanceof WorkflowActionSubtask && name != null && name.equals(((WorkflowActionSubtask) obj).name);
    }

    @Override
    public int hashCode() {
        // Matches equals: equal names give equal hashes, and a null name hashes to 0.
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        // Returns the bare name, which is null when the subtask was built without one.
        return name;
    }
}
