/*
 * Declares the StripeTACntngnt store: rows copied from a CntngntTemplate and linked to one
 * StripeTA id, looked up or deleted by that id, given a new UlName by row id, or removed per
 * organization.
 */
package seltato;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.CntngntTemplate;
import welroren.mobile.bo.StripeTACntngnt;

public interface StripeTACntngntDao extends EntityDao<StripeTACntngnt> {

    void insertFromTemplate(@NotNull CntngntTemplate template, @NotNull Long stripeTAId) throws ErrorCodeException;

    @Nullable
    StripeTACntngnt findByStripeTaId(@NotNull Long stripeTaId) throws ErrorCodeException;

    void deleteByStripeTaId(@NotNull Long stripeTaId) throws ErrorCodeException;

    void updateById(@NotNull Long id, @NotNull String ulName) throws ErrorCodeException;

    /**
     * Returns how many rows were removed, so zero is a normal result when the organization had
     * none.
     */
    long deleteByOrgId(@NotNull Long orgId) throws StatusException;

}
