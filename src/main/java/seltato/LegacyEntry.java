/*
 * Abstract deprecated exception that passes the entity, summary and error value unchanged to
 * BoException.
 */
package seltato;

@Deprecated
public abstract class LegacyEntry extends BoException {
    private static final long serialVersionUID = 20201116001L;

    public LegacyEntry(Entity entity, String summary, Long error) {
        super(entity, summary, error);
    }

}
