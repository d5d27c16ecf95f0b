/*
 * Result of checking one signature: a status code, name, issuer, serial, timestamp and valid flag,
 * plus optional mail attachments. create fills only code, name and issuer and adds at most one
 * attachment, so valid starts false and serial and timestamp start null. Attachments go in only
 * through addOption and come out only as a read-only list through getOptions.
 */
package seltato;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Transfer object for signature validation states.
 *
 */
public class SignatureInfo extends TransferObject {

    private static final long serialVersionUID = -6112949895231558996L;

    private Integer code;

    private String name;

    private String issuer;

    private String serial;

    private String timestamp;

    /**
     * A primitive that defaults to false, which create never changes; only setValid makes it true.
     */
    private boolean valid;

    /**
     * Stays null until the first non-null attachment is added, which keeps instances without
     * attachments free of an empty list.
     */
    private List<MailAttachment> options;

    public static SignatureInfo create(final Integer code, final String name, final String issuer) {
        // Passes a null attachment, which addOption ignores, so the result has no options.
        return SignatureInfo.create(code, name, issuer, null);
    }

    public static SignatureInfo create(
            final Integer code, final String name, final String issuer,
            final MailAttachment option) {
        final SignatureInfo signatureInfo = new SignatureInfo();
        signatureInfo.setCode(code);
        signatureInfo.setName(name);
        signatureInfo.setIssuer(issuer);
        signatureInfo.addOption(option);
        return signatureInfo;
    }

    public Integer getCode() {
        return this.code;
    }

    /**
     * @param code the code to set
     */
    public void setCode(final Integer code) {
        this.code = code;
    }

    public String getName() {
        return this.name;
    }

    /**
     * @param name the name to set
     */
    public void setName(final String name) {
        this.name = name;
    }

    public String getIssuer() {
        return this.issuer;
    }

    /**
     * @param issuer the issuer to set
     */
    public void setIssuer(final String issuer) {
        this.issuer = issuer;
    }

    public String getSerial() {
        return this.serial;
    }

    /**
     * @param serial the serial to set
     */
    public void setSerial(final String serial) {
        this.serial = serial;
    }

    public String getTimestamp() {
        return this.timestamp;
    }

    /**
     * @param timestamp the timestamp to set
     */
    public void setTimestamp(final String timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isValid() {
        return this.valid;
    }

    public void setValid(final boolean valid) {
        this.valid = valid;
    }

    public void addOption(final MailAttachment option) {
        // A null argument changes nothing; it neither adds an element nor creates the list.
        if (null == option) {
            // nop
            return;
        }
        if (null == this.options) {
            // Created with capacity 1, because create adds at most one attachment.
            this.options = new ArrayList<>(1);
        }
        this.options.add(option);
    }

    @NotNull
    public List<MailAttachment> getOptions() {
        // Returns an immutable empty list rather than null, so callers can iterate without a null
        // check.
        if (null == this.options) {
            return Collections.emptyList();
        }
        // The list is a read-only view. Calling add on it throws UnsupportedOperationException,
        // yet later addOption calls still show through it.
        return Collections.unmodifiableList(this.options);
    }
}
