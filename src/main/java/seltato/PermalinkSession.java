package seltato;

import java.net.InetAddress;

/**
 * Session of an external signer who came through the permalink of a workflow template. It starts
 * without a portfolio: the permalink names the template, and the signer's request (the data from
 * the identification) is kept until a portfolio is started from the template.
 */
public class PermalinkSession extends PortalExternalSession2 {

    /**
     * Null for a session not started through a permalink, and isPermalinkActive is then false.
     */
    private Long templateId;

    private Request request;

    public PermalinkSession(final String id, final String linkSecret, final InetAddress clientAddress,
                            final String clientId, final Long organisationId) throws ErrorCodeException {
        super(id, linkSecret, clientAddress, clientId, organisationId);
    }

    @Override
    public int getType() {
        // Type code of this session kind.
        return 24;
    }

    @Override
    protected String getSessionName() {
        // The name under which the session id of a permalink session is kept.
        return "secsign-server-permalink-session-id";
    }

    /** The workflow template the permalink names. */
    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    /** The signer's request for a new portfolio, once the signer has identified. */
    public Request getRequest() {
        return request;
    }

    public void setRequest(Request request) {
        this.request = request;
    }

    /**
     * True once a portfolio was started for the session; until then the pages work from the
     * template.
     */
    public boolean isOpen() {
        // A portfolio id marks the session as opened; before that only the template id and the
        // request are set.
        return getPortfolioId() != null;
    }

    /**
     * True while the session belongs to a permalink, that is while it names a template.
     */
    public boolean isPermalinkActive() {
        // Both parts are needed: a session that is no longer active stops the permalink even while
        // the template id is still set.
        return templateId != null && isActive();
    }
}
