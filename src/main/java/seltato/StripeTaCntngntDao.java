/*
 * Data-access class for StripeTACntngnt on the generic BusinessLogic base; its only override,
 * newBo, returns a fresh, empty StripeTACntngnt instance to the base class.
 */
package seltato;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.StripeTACntngnt;

public class StripeTaCntngntDao extends BusinessLogic<StripeTACntngnt> {

    public StripeTaCntngntDao(final AppContext context, final SecAppServerThread session) {
        super(context, session);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    protected StripeTACntngnt newBo() {
        return new StripeTACntngnt();
    }
}
