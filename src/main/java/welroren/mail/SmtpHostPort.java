/*
 * Extends a TCP host and port with the settings needed to reach a mail server: login name and
 * password, an optional OAuth identity provider id, implicit TLS and STARTTLS flags, and a
 * plain-text-only flag. Instances are built once through a constructor and then only read, because
 * no setters exist. Credentials pass through StringUtils.normalize on the way out, and toString
 * keeps the password out of its text.
 */
package welroren.mail;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import seltato.StringUtils;

import welroren.http.TCPHostPort;

public class SmtpHostPort extends TCPHostPort
{
    private String authUserName;
    private String authPassword;
    private Long oAuthIdentityProviderId;

    /**
     * True selects an SSL/TLS connection from the start, as the inline note says; it is a
     * primitive, so it is never null, unlike the two Boolean flags below.
     */
    private boolean tls; //SSL
    private Boolean startTlsToBeUsed;
    private Boolean sendPlainTextOnly;

    public SmtpHostPort(@NotNull String host, int port,
                        @Nullable String authUserName, @Nullable String authPassword,
                        @Nullable Long oAuthIdentityProviderId, boolean tls,
                        @Nullable Boolean startTlsToBeUsed, @Nullable Boolean sendPlainTextOnly)
    {
        super(host, port);
        this.authUserName         = authUserName;
        this.authPassword         = authPassword;
        this.oAuthIdentityProviderId = oAuthIdentityProviderId;
        this.tls                  = tls;
        this.startTlsToBeUsed     = startTlsToBeUsed;
        this.sendPlainTextOnly    = sendPlainTextOnly;
    }

    /**
     * Unlike the first constructor, this one passes false as a third argument to the parent and
     * normalizes the user name and password before storing them; the trailing long is not read.
     */
    public SmtpHostPort( @NotNull String host, int port,
                        @Nullable String authUserName, @Nullable String authPassword,
                        Long oAuthIdentityProviderId, boolean tls,
                        @Nullable Boolean startTlsToBeUsed, @Nullable Boolean sendPlainTextOnly,
                        long reserve)
    {
        super(host, port, false);
        this.authUserName         = StringUtils.normalize(authUserName);
        this.authPassword         = StringUtils.normalize(authPassword);
        this.oAuthIdentityProviderId = oAuthIdentityProviderId;
        this.tls                  = tls;
        this.startTlsToBeUsed     = startTlsToBeUsed;
        this.sendPlainTextOnly    = sendPlainTextOnly;
    }


    /**
     * Both credential getters normalize on every read, so values stored raw by the first
     * constructor come back in the same form as those the second constructor stored.
     */
    public String getAuthUserName() {
        return StringUtils.normalize(authUserName);
    }
    public String getAuthPassword() {
        return StringUtils.normalize(authPassword);
    }
    public Long getOAuthIdentityProvID() {
        return oAuthIdentityProviderId;
    }

    public boolean isTls() {
        return tls;
    }
    public Boolean isStartTlsToBeUsed() {
        return startTlsToBeUsed;
    }
    public Boolean isSendPlainTextOnly() {
        return sendPlainTextOnly;
    }

    /**
     * Two instances match only if the parent's host and port check passes and the user name,
     * password, OAuth id, TLS flag and STARTTLS flag also match; the raw stored credentials are
     * compared, not the normalized ones.
     */
    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof SmtpHostPort)) {
            return false;
        }
        SmtpHostPort shp = (SmtpHostPort)o;
        if (!super.equals(shp)) {
            return false;
        }
        if (!Objects.equals(shp.authUserName, authUserName))  return false;
        if (!Objects.equals(shp.authPassword, authPassword)) {
            return false;
        }
        if (!Objects.equals(shp.oAuthIdentityProviderId, oAuthIdentityProviderId)) {
            return false;
        }
        if (shp.tls!=tls)         return false;
        if (shp.startTlsToBeUsed!=startTlsToBeUsed)         return false;
        return true;
    }

    @Override
    public String toString() {
        // Prints the user name but reduces the password to "pwd null" or "pwd set", so logging
        // this object does not expose the secret.
        return super.toString() + "(" + authUserName + ":" + (authPassword == null ? "pwd null" : "pwd set")
                + ", OAuth identity provider ID=" + oAuthIdentityProviderId
                + ", TLS=" + tls
                + ", STARTTLS=" + startTlsToBeUsed
                + ")";
    }
}
