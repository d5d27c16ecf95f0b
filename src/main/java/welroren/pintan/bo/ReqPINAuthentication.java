package welroren.pintan.bo;

import java.io.Serializable;
import java.util.Objects;

/**
 * A PIN authentication request: the account, its password and, when the password is to be
 * changed, the new one. Two requests with the same three values are equal, so a request serves as
 * key of the authentication cache.
 */
public final class ReqPINAuthentication implements Serializable {

    private static final long serialVersionUID = 20250101001L;

    /**
     * The fields are final, so the hash of a request used as cache key never changes.
     */
    private final String account;
    private final String password;
    private final String newPassword;

    public ReqPINAuthentication(String account, String password, String newPassword) {
        this.account = account;
        this.password = password;
        this.newPassword = newPassword;
    }

    public String getAccount() {
        return account;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ReqPINAuthentication)) {
            return false;
        }
        ReqPINAuthentication other = (ReqPINAuthentication) obj;
        // Null-safe on all three: two requests that both lack a new password are equal.
        return Objects.equals(account, other.account) && Objects.equals(password, other.password)
                && Objects.equals(newPassword, other.newPassword);
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals; changing one without the other breaks cache
        // lookups.
        return Objects.hash(account, password, newPassword);
    }

    /**
     * Names the account only; the passwords are left out.
     */
    @Override
    public String toString() {
        return "ReqPINAuthentication [account=" + account + "]";
    }
}
