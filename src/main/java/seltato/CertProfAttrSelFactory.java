/*
 * Supplies new, empty CertProfAttrSel business objects to the generic BusinessLogic machinery,
 * built with the given context and thread.
 */
package seltato;

import welroren.ca.certmanage.bo.CertProfAttrSel;

public class CertProfAttrSelFactory extends BusinessLogic<CertProfAttrSel> {

    public CertProfAttrSelFactory(AppContext context, SecAppServerThread thread) {
        super(context, thread);
    }

    @Override
    protected CertProfAttrSel newBo() {
        return new CertProfAttrSel();
    }
}
