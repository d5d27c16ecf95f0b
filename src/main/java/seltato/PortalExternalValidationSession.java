package seltato;

import java.net.InetAddress;

/**
 * Session of a visitor of the public signature validator of the signature portal. It is opened
 * without a link: it gets a fresh random secret of its own and holds the Verify subtask the
 * validator page goes through.
 */
public class PortalExternalValidationSession extends PortalExternalSession2 {

    public PortalExternalValidationSession(final String id, final InetAddress clientAddress,
                                           final String clientId, final Long organisationId) throws ErrorCodeException {
        // The generated secret has no prefix and no signer is bound, so the signer getters of this
        // session return null.
        super(id, generateSecret(), clientAddress, clientId, organisationId);
    }

    @Override
    public int getType() {
        return 10;
    }

    @Override
    protected String getSessionName() {
        return "secsign-server-spextval-session-id";
    }
}
