/*
 * EntityDao contract for ContactDirGroup entities, with no methods added.
 */
package seltato;

import welroren.secpki.bo.ContactDirGroup;

public interface ContactDirGroupRepository  extends EntityDao<ContactDirGroup> {
}
