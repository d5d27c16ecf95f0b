/*
 * EntityDao contract for ContactDirGrpEnt entities, with no methods added.
 */
package seltato;

import welroren.secpki.bo.ContactDirGrpEnt;

public interface ContactDirGrpEntRepository extends EntityDao<ContactDirGrpEnt> {
}
