package seltato;

import welroren.pintan.bo.Pin;
import welroren.user.bo.UserId;

/**
 * Controller of the account screens of the administration client: it holds the selected account
 * and sends the changes of PIN accounts to the server. The subclass creates the screens.
 */
public abstract class AdminController extends AbstractScreen {

  /** The account the screens work on, null if none is selected. */
  private UserId selectedUserId;

  /** The SecSign ID of the selected mobile account. */
  private String secSignId;

  @Override
  public ApplicationContext getApplicationContext() {
    // Any other type of context fails here with a ClassCastException.
    return (ApplicationContext) getContext();
  }

  public UserId getSelectedUserId() {
    return selectedUserId;
  }

  public void setSelectedUserId(UserId selectedUserId) {
    this.selectedUserId = selectedUserId;
  }

  public String getSecSignId() {
    return secSignId;
  }

  public void setSecSignId(String secSignId) {
    this.secSignId = secSignId;
  }

  /**
   * @return the login name of the selected PIN account, null if none is selected
   */
  public String getUserName() {
    // With no selection, or a selected account without a PIN, this is null, and the requests below
    // then carry a null account name.
    Pin pin = null == selectedUserId ? null : selectedUserId.getPin();
    return null == pin ? null : pin.getLoginName();
  }

  /**
   * Sets a new PIN for the selected PIN account.
   */
  public PinTanAdminResponse changePin(String newPin) {
    ChangePinAdminRequest request = new ChangePinAdminRequest();
    // The account comes from the current selection, not from an argument, so an account must be
    // selected first.
    request.setAccount(getUserName());
    request.setPin(newPin);
    return getApplicationContext().send(request, PinTanAdminResponse.class);
  }

  /**
   * Sets the status of a user at the server: 1 active, 2 locked.
   *
   * @param comment the administrator's reason for the change
   */
  public UserStatusResponse changeUserStatus(int userId, int status, String comment) {
    // This userId is a plain int given by the caller; it is not taken from selectedUserId.
    ChangeUserStatusRequest request = new ChangeUserStatusRequest();
    request.setUserId(userId);
    request.setStatus(status);
    request.setComment(comment);
    return getApplicationContext().send(request, UserStatusResponse.class);
  }

  /**
   * Creates a PIN account of the given login name.
   */
  public PinResponse createPinAccount(String pin, String accountName) {
    // The PIN is the first argument and the account name the second; callers have to keep that
    // order.
    CreateAccountRequest request = new CreateAccountRequest();
    request.setAccount(accountName);
    request.setPin(pin);
    return getApplicationContext().send(request, PinResponse.class);
  }
}
