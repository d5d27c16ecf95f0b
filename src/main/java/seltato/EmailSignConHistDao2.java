/*
 * Typed EntityDao for EmailSignConHist entities that adds no methods.
 */
package seltato;

import welroren.secpki.bo.EmailSignConHist;

public interface EmailSignConHistDao2 extends EntityDao<EmailSignConHist> {

}
