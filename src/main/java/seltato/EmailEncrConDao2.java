/*
 * Typed EntityDao for EmailEncrCon entities that declares no methods of its own.
 */
package seltato;

import welroren.secpki.bo.EmailEncrCon;

public interface EmailEncrConDao2 extends EntityDao<EmailEncrCon>
{

}
