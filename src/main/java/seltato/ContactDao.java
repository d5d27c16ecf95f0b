package seltato;

import welroren.bo.Contact;

/**
 * Interface for a dao to access the contact table
 */
public interface ContactDao extends EntityDao<Contact>
{

}
