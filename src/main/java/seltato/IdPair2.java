package seltato;

/**
 * Both ids are boxed Long values, so callers must expect null.
 */
public interface IdPair2 {

    Long getOrgId();

    Long getConfigId();
}
