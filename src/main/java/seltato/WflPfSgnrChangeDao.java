package seltato;

import welroren.workflow.bo.WflPfSgnrChange;

/**
 * Request scoped {@link WflPfSgnrChange} access object.
 *
 */
public interface WflPfSgnrChangeDao extends EntityDao<WflPfSgnrChange> {
}
