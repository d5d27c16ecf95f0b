/*
 * Binds BusinessLogic to CrtPrPwdSendMode, supplying a fresh instance each time newBo is called.
 */
package seltato;

import welroren.ca.certmanage.bo.CrtPrPwdSendMode;

public class PrivateKeyPwdSendModeExt extends BusinessLogic<CrtPrPwdSendMode> {

   public PrivateKeyPwdSendModeExt(AppContext appctx, SecAppServerThread st) {
      super(appctx,st);
   }

   @Override
   protected CrtPrPwdSendMode newBo() {
      return new CrtPrPwdSendMode();
   }
}
