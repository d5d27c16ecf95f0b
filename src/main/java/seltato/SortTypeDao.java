/*
 * Data access for SortType rows, built with the base's no-argument constructor.
 */
package seltato;

import welroren.mobile.portal.bo.SortType;

public class SortTypeDao extends BusinessLogic<SortType> {
    @Override
    protected SortType newBo() {
        return new SortType();
    }
}
