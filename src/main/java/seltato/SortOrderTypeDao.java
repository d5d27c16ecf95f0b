/*
 * Data access for SortOrderType rows, built with the base's no-argument constructor.
 */
package seltato;

import welroren.mobile.portal.bo.SortOrderType;

public class SortOrderTypeDao extends BusinessLogic<SortOrderType> {

    @Override
    protected SortOrderType newBo() {
        return new SortOrderType();
    }
}
