/*
 * EntityDao specialised to Pin entities; it adds no methods of its own.
 */
package seltato;

import welroren.pintan.bo.Pin;

public interface PinDao extends EntityDao<Pin> {
}
