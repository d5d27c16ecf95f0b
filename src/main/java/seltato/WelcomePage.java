package seltato;

/**
 * The first screen of the signing process ({@link ProcessManager}, "welcome"): it shows the terms
 * and conditions of the service, which lead on to the signing, and unlocks a new card on request.
 */
public class WelcomePage extends WizardScreen {

  @Override
  public ScreenView createView(String name) {
    if ("welcome".equals(name)) {
      TermsAndConditionsPanel page = new TermsAndConditionsPanel();
      page.setController(this);
      page.buildView();
      page.setPageName(name);
      return page;
    }
    // An unknown name is logged and gives null rather than throwing.
    Logger.logInfo("View '" + name + "' not defined in " + this);
    return null;
  }

  /**
   * Lets the user replace the transport PIN of the card by a PIN of his own.
   */
  @Override
  public void startCardUnlock() {
    ProcessInfo service = getSignatureService();
    // Other services have no card, and the request is then ignored.
    if (service instanceof SecSignerCardProvider) {
      try {
        ((SecSignerCardProvider) service).getSecSigner().changeTransPin(true);
      } catch (CodedException e) {
        // The failure is only logged, and the user gets no message here.
        Logger.logException(e, "Could not unlock the card");
      }
    }
  }
}
