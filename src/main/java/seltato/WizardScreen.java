package seltato;

/**
 * A screen controller of the signer's wizard whose pages can start the unlocking of a new card
 * (its transport PIN is replaced by the user's PIN).
 */
public abstract class WizardScreen extends AbstractScreen {

  /**
   * Starts the unlocking of the inserted card.
   */
  public abstract void startCardUnlock();
}
