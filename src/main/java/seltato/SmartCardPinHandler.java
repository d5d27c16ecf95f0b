/*
 * Answers PIN status queries and runs PIN operations on the card returned by the app's
 * getSignatureContext, which is looked up again on each call. Most methods choose the PIN by an
 * id: 1 means a SigningSession card's PIN, 2 a DecryptionPinCard's PIN, and 0 (or, in several
 * methods, any other id) the card's own PIN. The queries turn StatusException into a fixed answer,
 * while setPinState, changePin and the transport PIN operations let it reach the caller. attach
 * stores the callback that display (the cancel path) and onOk notify before finish closes the
 * window.
 */
package seltato;

import java.awt.Window;
import java.nio.charset.StandardCharsets;

/**
 * Provides PIN handling and PIN status information for the current smart card.
 */
public class SmartCardPinHandler extends ViewBase {
  /**
   * Only stored and returned by setPinType and getPinType; nothing else in this class reads it.
   */
  private int pinType = 0;
  private SignerCallback callback;
  /**
   * Starts false, so isPinOk answers false until setEnabled(true) is called; onOk does not read
   * this field.
   */
  private boolean enabled;

  /**
   * Creates a new blank PIN handler.
   *
   * @param owner A Java UI owner window
   */
  public SmartCardPinHandler(Window owner) {
    super(owner);
  }

  /**
   * The callback may be null; display and onOk both check it before calling.
   */
  public void attach(SecSignerApp app, SignerCallback callback) {
    this.callback = callback;
    super.attach(app);
  }

  /**
   * Acts as the cancel path: the signer is closed first, then onCancel runs, then the window
   * closes through finish.
   */
  @Override
  public void display() {
    Log.logInfo("Closing SecSigner (cancel button)");
    getHandler().closeSigner();
    if (callback != null) {
      callback.onCancel();
    }
    finish();
  }

  /**
   * The check uses the inherited isEnabled(), not the enabled field set by setEnabled (which
   * isHandlerEnabled returns). The callback is notified whether or not the signer was closed.
   */
  public void onOk(byte[] pin1, byte[] pin2, byte[] crypto) {
    if (isEnabled()) {
      // Close SecSigner if autoclose mode is enabled
      Log.logInfo("Closing SecSigner (ok button - autoclose on)");
      getHandler().closeSigner();
    }

    // The three byte arrays go to the callback unchanged, after the signer may already have been
    // closed.
    if (callback != null) {
      callback.onOk(pin1, pin2, crypto);
    }
    finish();
  }

  public void finish() {
    closeWindow();
  }

  /**
   * Only panel 2 can be special; any exception from the lookup is logged and read as false.
   */
  public boolean isSpecialCard(int panelId) {
    if (panelId != 2) {
      return false;
    }
    try {
      SecSignerApp handler = getHandler();
      return (handler.getSignatureContext() instanceof CardTokenImpl);
    } catch (Exception exc) {
      Log.logException(exc);
    }
    return false;
  }

  /**
   * Returns null when there is no card, when the card lacks the required type, or when an
   * exception occurs (logged at info level); once a card is present, ids other than 1 and 2 get
   * catalog message 92000212.
   */
  public String getPinName(int panelId) {
    String hsmProduct = null;
    try {
      SecSignerApp handler = getHandler();
      SmartCard card = handler.getSignatureContext();
      if (card == null) {
        return null;
      }
      switch (panelId) {
        case 1:
          if (card instanceof SigningSession) {
            hsmProduct = ((SigningSession) card).getStatusMessage();
          }
          break;
        case 2:
          if (card instanceof DecryptionPinCard) {
            hsmProduct = ((DecryptionPinCard) card).getPayload();
          }
          break;
        default:
          hsmProduct = getMessage(92000212);
          break;
      }
    } catch (Exception ex) {
      Log.logInfo("Error: Could not determine PIN name: " + ex);
    }
    return hsmProduct;
  }

  /**
   * Only StatusException is turned into false; other runtime exceptions reach the caller.
   */
  public boolean isNewCardType() {
    try {
      SecSignerApp handler = getHandler();
      SmartCard card = handler.getSignatureContext();
      return card instanceof EgkCard || card instanceof NpaCard;
    } catch (StatusException exc) {
      return false;
    }
  }

  /**
   * A card counts only when its reader is a Pkcs11Card; a missing card or reader, or any
   * exception, gives false without logging.
   */
  public boolean isCertificateCard() {
    try {
      SecSignerApp handler = getHandler();
      SmartCard card = handler.getSignatureContext();
      if (null == card) {
        return false;
      }
      CardReader2 reader = card.getReader();
      if (null == reader) {
        return false;
      }
      return reader instanceof Pkcs11Card;
    } catch (Exception exc) {
      return false;
    }
  }

  public boolean isHandlerEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Usable and blocked are opposites for a SigningSession (isComplete false versus true), and both
   * are false for any other card or on StatusException.
   */
  public boolean isUtilityPinUsable() {
    try {
      SecSignerApp handler = getHandler();
      SmartCard card = handler.getSignatureContext();
      return card instanceof SigningSession && !((SigningSession) card).isComplete();
    } catch (StatusException exc) {
      return false;
    }
  }

  /**
   * Reads isValid, which is separate from the completeness flag used by the usable and blocked
   * checks.
   */
  public boolean isUtilityPinSet() {
    try {
      SecSignerApp handler = getHandler();
      SmartCard card = handler.getSignatureContext();
      return card instanceof SigningSession && ((SigningSession) card).isValid();
    } catch (StatusException exc) {
      return false;
    }
  }

  public boolean isUtilityPinBlocked() {
    try {
      SecSignerApp handler = getHandler();
      SmartCard card = handler.getSignatureContext();
      return card instanceof SigningSession && ((SigningSession) card).isComplete();
    } catch (StatusException exc) {
      return false;
    }
  }

  /**
   * The same test as isUtilityPinUsable plus the card's usesSecurePinEntry; isPinOk uses this for
   * id 1.
   */
  public boolean canUtilityPinChange() {
    try {
      SecSignerApp handler = getHandler();
      SmartCard card = handler.getSignatureContext();
      return card instanceof SigningSession
          && !((SigningSession) card).isComplete()
          && card.usesSecurePinEntry();
    } catch (StatusException exc) {
      return false;
    }
  }

  /**
   * The blocked and locked checks below also require a DecryptionPinCard, so all three are false
   * for other cards.
   */
  public boolean isDecryptionCard() {
    try {
      SecSignerApp handler = getHandler();
      SmartCard card = handler.getSignatureContext();
      return card instanceof DecryptionPinCard;
    } catch (StatusException exc) {
      return false;
    }
  }

  public boolean isDecryptionPinBlocked() {
    try {
      SecSignerApp handler = getHandler();
      SmartCard card = handler.getSignatureContext();
      return card instanceof DecryptionPinCard && ((DecryptionPinCard) card).isBlocked();
    } catch (StatusException exc) {
      return false;
    }
  }

  public boolean isDecryptionPinLocked() {
    try {
      SecSignerApp handler = getHandler();
      SmartCard card = handler.getSignatureContext();
      return card instanceof DecryptionPinCard && ((DecryptionPinCard) card).isLocked();
    } catch (StatusException exc) {
      return false;
    }
  }

  /**
   * Unlike the queries that catch only StatusException, this one logs any exception and gives
   * false.
   */
  public boolean isSoftKeyCard() {
    try {
      SecSignerApp handler = getHandler();
      return handler.getSignatureContext() instanceof SoftKeyToken;
    } catch (Exception exc) {
      Log.logException(exc);
    }
    return false;
  }

  public void setPinType(int pinType) {
    this.pinType = pinType;
  }

  public int getPinType() {
    return pinType;
  }

  /**
   * A StatusException counts as having a transport PIN (true), unlike the other queries here,
   * which answer false.
   */
  public boolean hasTransportPin() {
    try {
      SecSignerApp handler = getHandler();
      SmartCard card = handler.getSignatureContext();
      // Cards without a PinCardSession have no transport PIN; for the others the answer is
      // isAuthenticated.
      if (!(card instanceof PinCardSession)) {
        return false;
      }
      return ((PinCardSession) card).isAuthenticated();
    } catch (StatusException exc) {
      return true;
    }
  }

  /**
   * Both PINs are sent as UTF-8 bytes. Null strings throw NullPointerException, and cards without
   * PinCardSession get a StatusException.
   */
  public void changeTransportPin(String oldPin, String newPin)
      throws StatusException, CardStatusException {
    SecSignerApp handler = getHandler();
    SmartCard card = handler.getSignatureContext();
    if (card instanceof PinCardSession) {
      ((PinCardSession) card)
          .authenticate(
              oldPin.getBytes(StandardCharsets.UTF_8), newPin.getBytes(StandardCharsets.UTF_8));
    } else {
      throw new StatusException("This smart card does not have a transport PIN.");
    }
  }

  /**
   * Calls initialize on the PinCardSession; errors from it reach the caller.
   */
  public void unblockTransportPin() throws StatusException, CardStatusException {
    SecSignerApp handler = getHandler();
    SmartCard card = handler.getSignatureContext();
    if (card instanceof PinCardSession) {
      ((PinCardSession) card).initialize();
    } else {
      throw new StatusException("This smart card does not have a transport PIN.");
    }
  }

  /**
   * False when the handler is disabled, for ids other than 0, 1 and 2, and on StatusException.
   */
  public boolean isPinOk(int pinId) {
    if (!enabled) {
      return false;
    }
    try {
      SecSignerApp handler = getHandler();
      SmartCard card = handler.getSignatureContext();
      switch (pinId) {
        case 1:
          // Id 1 is true only for a non-complete SigningSession with secure PIN entry; id 2
          // mirrors isDecryptionPinLocked.
          return canUtilityPinChange();
        case 2:
          return isDecryptionPinLocked();
        case 0:
          // A missing card gives false rather than an exception.
          return card != null && card.usesSecurePinEntry();
      }
      return false;
    } catch (StatusException exc) {
      return false;
    }
  }

  /**
   * A StatusException during lookup leaves card null, so the result is false; ids other than 1 and
   * 2, including negative ones, fall through to isPinProtected.
   */
  public boolean isPinActive(int pinId) {
    SmartCard card = null;
    try {
      SecSignerApp handler = getHandler();
      card = handler.getSignatureContext();
    } catch (StatusException ignored) {
      // Nothing to do;
    }
    if (card != null) {
      switch (pinId) {
        case 1:
          if (card instanceof SigningSession) {
            return ((SigningSession) card).isSigned();
          }
          break;
        case 2:
          if (card instanceof DecryptionPinCard) {
            return ((DecryptionPinCard) card).isActive();
          }
          break;
        default:
          return card.isPinProtected();
      }
    }
    return false;
  }

  /**
   * Returns true whenever it returns normally; failures are thrown instead: StatusException for a
   * missing card or an unknown id, CardStatusException when the card lacks the requested PIN.
   */
  public boolean setPinState(int panelId, boolean enabled2)
      throws StatusException, CardStatusException {
    SecSignerApp handler = getHandler();
    SmartCard card = handler.getSignatureContext();
    if (card == null) {
      throw new StatusException("Unable to get SmartCardMgr");
    }
    switch (panelId) {
      case 0:
        if (enabled2) {
          card.enable();
        } else {
          card.disable();
        }
        break;
      case 1:
        if (!(card instanceof SigningSession)) {
          throw new CardStatusException(106, 136, "No utility PIN on this card");
        }
        // For id 1, enabled2 true calls close and false calls open on the SigningSession.
        if (enabled2) {
          ((SigningSession) card).close();
        } else {
          ((SigningSession) card).open();
        }
        break;
      case 2:
        if (!(card instanceof DecryptionPinCard)) {
          throw new CardStatusException(106, 136, "No decryption PIN on this card");
        }
        if (enabled2) {
          ((DecryptionPinCard) card).enable();
        } else {
          ((DecryptionPinCard) card).disable();
        }
        break;
      default:
        throw new StatusException("Invalid PIN specified");
    }
    return true;
  }

  /**
   * Soft key cards are rejected before anything else; both PINs are then encoded as UTF-8, so a
   * null PIN throws NullPointerException even for an unknown id.
   */
  public boolean changePin(
      int panelId, String oldPin, String newPin, boolean changeOnly, boolean premiumPin)
      throws StatusException, CardStatusException {
    SecSignerApp handler = getHandler();
    SmartCard card = handler.getSignatureContext();
    if (card instanceof SoftKeyToken) {
      throw new StatusException("Soft keys are not supported in this context");
    }
    byte[] newPinBytes = newPin.getBytes(StandardCharsets.UTF_8);
    byte[] oldPinBytes = oldPin.getBytes(StandardCharsets.UTF_8);
    switch (panelId) {
      case 0:
        // changeOnly picks the plain change; otherwise changePinWithPuk gets oldPin as its first
        // argument.
        if (changeOnly) {
          card.changePin(oldPinBytes, newPinBytes);
        } else {
          card.changePinWithPuk(oldPinBytes, newPinBytes);
        }
        break;
      case 1:
        if (!(card instanceof SigningSession)) {
          throw new CardStatusException(106, 136, "No utility PIN on this card");
        }
        // Here changeOnly selects addChain, otherwise addSignature, each with the old and new PIN
        // bytes.
        if (changeOnly) {
          ((SigningSession) card).addChain(oldPinBytes, newPinBytes);
        } else {
          ((SigningSession) card).addSignature(oldPinBytes, newPinBytes);
        }
        break;
      case 2:
        if (!(card instanceof DecryptionPinCard)) {
          throw new CardStatusException(106, 136, "No decryption PIN on this card");
        }
        // changeOnly selects changePin, otherwise authenticate, with the same argument order.
        if (changeOnly) {
          ((DecryptionPinCard) card).changePin(oldPinBytes, newPinBytes);
        } else {
          ((DecryptionPinCard) card).authenticate(oldPinBytes, newPinBytes);
        }
        break;
      default:
        throw new StatusException("Invalid PIN specified");
    }
    return true;
  }

  /**
   * Returns -1 when the card lookup fails or the card lacks the requested type, for example id 2
   * on a card that is not a DecryptionPinCard; ids other than 1 and 2 return
   * card.getPinMinLength().
   */
  public int getPinRetryCount(int pinId) {
    SmartCard card = null;
    try {
      SecSignerApp handler = getHandler();
      card = handler.getSignatureContext();
    } catch (StatusException ignored) {
      // Nothing to do;
    }
    if (card != null) {
      switch (pinId) {
        case 1:
          if (card instanceof SigningSession) {
            return ((SigningSession) card).getCount();
          }
          break;
        case 2:
          if (card instanceof DecryptionPinCard) {
            return ((DecryptionPinCard) card).getRetryCount();
          }
          break;
        default:
          return card.getPinMinLength();
      }
    }
    return -1;
  }

  /**
   * Mirrors getPinRetryCount: -1 on a failed lookup or a type mismatch, SigningSession getSize for
   * id 1, DecryptionPinCard getLimit for id 2, and getPinMaxLength otherwise.
   */
  public int getPinLimit(int pinId) {
    SmartCard card = null;
    try {
      SecSignerApp handler = getHandler();
      card = handler.getSignatureContext();
    } catch (StatusException ignored) {
      // Nothing to do;
    }
    if (card != null) {
      switch (pinId) {
        case 1:
          if (card instanceof SigningSession) {
            return ((SigningSession) card).getSize();
          }
          break;
        case 2:
          if (card instanceof DecryptionPinCard) {
            return ((DecryptionPinCard) card).getLimit();
          }
          break;
        default:
          return card.getPinMaxLength();
      }
    }
    return -1;
  }
}
