package seltato;

/**
 * This class represents a holder of an object id.
 *
 */
public class IdHolder {

    /**
     * The id may be null and never changes after construction.
     */
    private final Long id;

    public IdHolder(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
