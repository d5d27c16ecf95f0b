/*
 * Data access for LabelType rows, supplying the empty object the base class fills.
 */
package seltato;

import welroren.mobile.portal.bo.LabelType;

public class LabelTypeDao extends BusinessLogic<LabelType> {

    @Override
    protected LabelType newBo() {
        return new LabelType();
    }
}
