package seltato;

/**
 * Where the initial password of a generated key is sent, as the certificate profile asks: the
 * e-mail address or the mobile phone number of the receiver, and the message pattern of the
 * notice. Null values mean the password is not sent that way.
 */
public class PasswordNotice {

    private final String emailAddress;
    private final String mobilePhoneNumber;
    private final String messagePatternId;

    /**
     * Any argument may be null. The fields are final, so a notice never changes once built.
     */
    public PasswordNotice(String emailAddress, String mobilePhoneNumber, String messagePatternId) {
        this.emailAddress = emailAddress;
        this.mobilePhoneNumber = mobilePhoneNumber;
        this.messagePatternId = messagePatternId;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getMobilePhoneNumber() {
        return mobilePhoneNumber;
    }

    public String getMessagePatternId() {
        return messagePatternId;
    }
}
