package seltato;

import java.util.List;

/**
 * The access decision for a RADIUS log-in: accepted or rejected, with the reply attributes to
 * send with an acceptance.
 */
public class AccessDecision {

    private final List<RadiusPacket.Attribute> attributes;
    private final boolean accepted;

    /**
     * @param attributes
     *            (can be null) the reply attributes, e.g. those the forward RADIUS server sent
     * @param accepted
     *            whether access is granted
     */
    @SuppressWarnings("unchecked")
    public AccessDecision(List attributes, boolean accepted) {
        // The raw list is kept as given, without copy or element check; a non-Attribute element
        // fails only where it is read as one.
        this.attributes = attributes;
        this.accepted = accepted;
    }

    public boolean isAccepted() {
        return accepted;
    }

    /**
     * @return the reply attributes, may be null
     */
    public List<RadiusPacket.Attribute> getAttributes() {
        return attributes;
    }
}
