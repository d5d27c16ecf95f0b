package seltato;

import welroren.secpki.bo.ContactDirectory;

/**
 * Interface for a dao to access the contact directory table
 */
public interface ContactDirectoryDao2 extends EntityDao<ContactDirectory>
{

}
