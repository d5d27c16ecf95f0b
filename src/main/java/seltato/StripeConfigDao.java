/*
 * EntityDao specialised to StripeConfig entities; it adds no methods of its own.
 */
package seltato;

import welroren.mobile.bo.StripeConfig;

public interface StripeConfigDao extends EntityDao<StripeConfig> {
}
