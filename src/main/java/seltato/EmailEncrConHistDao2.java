/*
 * Typed EntityDao for EmailEncrConHist entities that adds no methods.
 */
package seltato;

import welroren.secpki.bo.EmailEncrConHist;

public interface EmailEncrConHistDao2 extends EntityDao<EmailEncrConHist> {

}
