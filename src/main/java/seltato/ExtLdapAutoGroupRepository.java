/*
 * EntityDao contract for ExtLdapAutoGroup entities, with no methods added.
 */
package seltato;

import welroren.mobile.bo.ExtLdapAutoGroup;

public interface ExtLdapAutoGroupRepository extends EntityDao<ExtLdapAutoGroup> {
}
