package seltato;

import welroren.secpki.bo.EmailSignCon;

/**
 * Entity dao for EmailSignCon with no operations beyond EntityDao.
 */
public interface EmailSignConDao2 extends EntityDao<EmailSignCon>
{

}
