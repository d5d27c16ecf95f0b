/*
 * EntityDao contract for ExtLdapDir entities, with no methods added.
 */
package seltato;

import welroren.mobile.bo.ExtLdapDir;

public interface ExtLdapDirRepository extends EntityDao<ExtLdapDir> {
}
