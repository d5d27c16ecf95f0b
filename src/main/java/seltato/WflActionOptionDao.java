package seltato;

import welroren.workflow.bo.WflActionOption;

/**
 * Data access object for {@link WflActionOption} objects. Objects are request
 * bound.
 */
public interface WflActionOptionDao extends EntityDao<WflActionOption> {
}
