package seltato;

import java.util.Objects;
import java.util.UUID;

/**
 * The public identifier of a signature view: the part of the QR code URL that names the view, and
 * the key under which the view is stored. {@link #toString()} gives the identifier text.
 */
public final class DocumentEntity {

    private final String identifier;

    /**
     * An entity of a stored or given identifier.
     */
    public DocumentEntity(String identifier) {
        // Rejecting null here means equals and hashCode never meet a null identifier.
        this.identifier = Objects.requireNonNull(identifier, "The identifier of a document entity must not be null.");
    }

    /**
     * A new entity with a random identifier that cannot be guessed.
     */
    public static DocumentEntity create() {
        // 36 characters in the hexadecimal 8-4-4-4-12 form, from a random UUID.
        return new DocumentEntity(UUID.randomUUID().toString());
    }

    public String getIdentifier() {
        return identifier;
    }

    @Override
    public boolean equals(Object other) {
        // Equality goes by the identifier text alone and is case-sensitive.
        return other instanceof DocumentEntity && identifier.equals(((DocumentEntity) other).identifier);
    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }

    @Override
    public String toString() {
        return identifier;
    }
}
