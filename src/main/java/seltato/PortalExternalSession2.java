package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflowContext;

/**
 * The session of an external signer of the signature portal, opened through the link secret that
 * the signer got by e-mail. It carries the signer of the portfolio step the secret belongs to, the
 * form fields (subtasks) the signer goes through, and the flags the pages set on the way.
 */
public class PortalExternalSession2 extends PortalExternalSession {

    /**
     * The prefix of the secrets in the links handed to external signers.
     */
    public static final String SECRET_PREFIX = "V5_";

    /**
     * As Base64, 24 random bytes give exactly 32 characters without padding, so a link secret with
     * its prefix is 35 characters long.
     */
    private static final int SECRET_BYTES = 24;

    private WflPfStepSigner signer;
    private WorkflPfStep workflowStep;
    private WorkflowContext workflowContext;
    /**
     * Keyed by subtask name in insertion order; getFirstFormField and getFormFieldsSorted depend
     * on that order.
     */
    private final Map<String, WorkflowActionSubtask> formFields = new LinkedHashMap<>();
    /**
     * Null values are kept; isFlagSet treats null and false alike.
     */
    private final Map<String, Boolean> flags = new LinkedHashMap<>();
    private final Set<String> resolved = new HashSet<>();

    public PortalExternalSession2(final String id, final String linkSecret, final InetAddress clientAddress,
                                  final String clientId, final Long organisationId) throws ErrorCodeException {
        super(id, linkSecret, clientAddress, clientId, organisationId);
    }

    @Override
    public int getType() {
        return 6;
    }

    @Override
    protected String getSessionName() {
        return "secsign-server-portal-external-session-id";
    }

    // ================= secrets ======================================================================

    /**
     * A new random secret for an external signer, URL safe, without prefix.
     */
    public static String generateSecret() {
        return Base64Codec.encodeUrlSafe(RandomBytes.randomBytes(SECRET_BYTES));
    }

    /**
     * The secret of the external signer with its prefix, as the links carry it. A signer that has
     * no secret yet gets a new one, which is stored.
     */
    public static String migrateSignerSecret(WflPfStepSigner signer, AppContext context, Connection connection)
            throws StatusException {
        // The secret lives in signerName2; one generated here is stored there without the prefix.
        String secret = signer.getSignerName2();
        if (secret == null || secret.isEmpty()) {
            secret = generateSecret();
            signer.setSignerName2(secret);
            // A signer without id gets the secret only on the object; nothing is written to the
            // database.
            if (signer.getId() != null) {
                // The update object carries only the secret, no other field of the signer.
                WflPfStepSigner update = new WflPfStepSigner();
                update.setSignerName2(secret);
                try {
                    new WflPfStepSignerDao2(context, null).updateSigner(update, signer.getId(), connection);
                } catch (BoException | SQLException e) {
                    throw new StatusException("The secret of the external signer " + signer.getId() + " could not be stored: " + e.getMessage(), e);
                }
            }
        }
        // A stored secret may come with or without prefix; the prefix is added once, never
        // doubled.
        return secret.startsWith(SECRET_PREFIX) ? secret : SECRET_PREFIX + secret;
    }

    /**
     * The link secret of this session.
     */
    public String getSecret() {
        return getLinkSecret();
    }

    /**
     * The access code of the external signer's link: the link secret of this session.
     */
    public String getAccessCode() {
        return getLinkSecret();
    }

    /**
     * The link secret without its prefix: the secret stored with the signer.
     */
    public String getSecretPayload() {
        String secret = getLinkSecret();
        // Only one leading prefix is removed.
        return secret.startsWith(SECRET_PREFIX) ? secret.substring(SECRET_PREFIX.length()) : secret;
    }

    /**
     * Whether the given text is the link secret of this session, with or without prefix.
     */
    public boolean matchesSecret(String secret) {
        // Null never matches. Both the prefixed link form and the stored form are accepted.
        return secret != null && (secret.equals(getLinkSecret()) || secret.equals(getSecretPayload()));
    }

    /**
     * The hash of the link secret, which stands for the external signer where a user id is wanted.
     */
    public Long getExternalHash() {
        return getLinkSecretId();
    }

    // ================= the signer ===================================================================

    /**
     * Looks up the signer whose secret this session was opened with, and the portfolio step it
     * signs.
     *
     * @throws ErrorCodeException (404) when no signer has the secret
     */
    public void bindSigner(AppContext context, Connection connection) throws SQLException, StatusException, ErrorCodeException {
        // Looked up by the payload, because migrateSignerSecret stores a generated secret without
        // the prefix.
        WflPfStepSigner found = new WflPfStepSignerDao2(context, null).findBySecret(getSecretPayload(), connection);
        if (found == null) {
            throw new ErrorCodeException("No external signer found for the secret of the session.", 404);
        }
        setSigner(found);
        // A signer without step id leaves workflowStep as it was, so loadDocumentId gives null
        // unless a step was set before.
        if (found.getWorkflPfStepId() != null) {
            workflowStep = new WorkflPfStepDao2(context, null).findById(found.getWorkflPfStepId(), connection);
        }
    }

    /**
     * The action type of the step the signer works on (the default option of its workflow action first),
     * or null when the session has no step or the action has no option.
     */
    public Long loadDocumentId(Connection connection) throws SQLException {
        if (workflowStep == null || workflowStep.getWorkflowActionId() == null) {
            return null;
        }
        List<welroren.workflow.bo.WflActionOption> options = new WflActionOptionRepository(AppContext.getInstance(), null)
                .findByWorkflowActionId(workflowStep.getWorkflowActionId(), connection);
        // Only the first option found counts, and what is returned is its action type id.
        return options.isEmpty() ? null : options.get(0).getWflActionTypeId();
    }

    public WflPfStepSigner getSigner() {
        return signer;
    }

    public void setSigner(WflPfStepSigner signer) {
        this.signer = signer;
    }

    public WorkflPfStep getWorkflowStep() {
        return workflowStep;
    }

    public void setWorkflowStep(WorkflPfStep workflowStep) {
        this.workflowStep = workflowStep;
    }

    public Long getPortfolioId() {
        return signer != null ? signer.getPortfolioId() : null;
    }

    /**
     * The portfolio the signer signs in.
     */
    public Long getWorkflowId() {
        return getPortfolioId();
    }

    public Long getWorkflowStepId() {
        return signer != null ? signer.getWorkflPfStepId() : null;
    }

    public String getSignerEmail() {
        return signer != null ? signer.getEmailAddress() : null;
    }

    public String getEmailAddress() {
        return getSignerEmail();
    }

    public String getMobilePhone() {
        return signer != null ? signer.getMobilePhoneNr() : null;
    }

    /**
     * The user id the external signer was given, or null.
     */
    public Long getExternalUserId() {
        return signer != null ? signer.getUserIdId() : null;
    }

    /**
     * The external signer of this session as external user: the contact data of the step signer,
     * null without one.
     */
    public welroren.user.bo.ExternalUser getExternalUser() {
        if (signer == null) {
            return null;
        }
        final welroren.user.bo.ExternalUser user = new welroren.user.bo.ExternalUser();
        user.setUserIdId(signer.getUserIdId());
        user.setEmailAddress(signer.getEmailAddress());
        user.setTitle(signer.getTitle());
        user.setFirstName(signer.getFirstName());
        user.setLastName(signer.getLastName());
        user.setMobilePhoneNr(signer.getMobilePhoneNr());
        return user;
    }

    public WorkflowContext getWorkflowContext() {
        return workflowContext;
    }

    public void setWorkflowContext(WorkflowContext workflowContext) {
        this.workflowContext = workflowContext;
    }

    // ================= form fields and flags ========================================================

    public boolean hasFormField(String name) {
        return formFields.containsKey(name);
    }

    /**
     * @return the subtask of that name, or null
     */
    public WorkflowActionSubtask getFormField(String name) {
        return formFields.get(name);
    }

    /**
     * Adds the subtask, replacing one of the same name in its place.
     */
    public void addFormField(WorkflowActionSubtask subtask) {
        // Replacing a subtask of the same name keeps the position of the first one in the order.
        formFields.put(subtask.getName(), subtask);
    }

    /**
     * @return the first subtask added, or null
     */
    public WorkflowActionSubtask getFirstFormField() {
        return formFields.isEmpty() ? null : formFields.values().iterator().next();
    }

    /**
     * The subtasks in the order they were added.
     */
    public List<WorkflowActionSubtask> getFormFieldsSorted() {
        // A copy: changes to the list do not reach the session.
        return new ArrayList<>(formFields.values());
    }

    public void setFlag(String name, Boolean value) {
        flags.put(name, value);
    }

    public void setFlag(String name, boolean value) {
        flags.put(name, Boolean.valueOf(value));
    }

    public boolean isFlagSet(String name) {
        return Boolean.TRUE.equals(flags.get(name));
    }

    public Map<String, Boolean> getFlags() {
        // Read-only view; changes go through setFlag.
        return Collections.unmodifiableMap(flags);
    }

    public boolean isResolved(String name) {
        return resolved.contains(name);
    }

    public void markResolved(String name) {
        resolved.add(name);
    }
}
