/*
 * Models an LDAP bind request, either parsed from a received sequence or built with setters for
 * sending. A parsed request reads the version and name, then either a simple password under tag 0
 * or a SASL mechanism and credentials under tag 3. Encoding supports only simple authentication;
 * the SASL fields are filled when parsing but never encoded. The static bind helper sends a
 * version 3 simple bind, reads one message back and fails unless it is a BindResponse with result
 * code 0.
 */
package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

public class BindRequest extends LdapMessage {
    /**
     * -1 marks a value not yet set or parsed; encoding rejects an authType other than 0.
     */
    private int version = -1;
    private int authType = -1;
    private String name;
    private String password;
    private String saslMechanism = "";
    private String saslCredentials = "";

    public BindRequest(int messageId, Asn1Sequence sequence) throws LdapException {
        super(messageId);
        parseFields(sequence);
    }

    public BindRequest(int messageId) {
        super(messageId);
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getAuthType() {
        return authType;
    }

    public void setAuthType(int authType) {
        this.authType = authType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Element 0 is required. A missing name becomes the empty string. The auth type is the tag
     * number of element 2, and tag numbers other than 0 and 3 leave both password and SASL fields
     * unset.
     */
    private final void parseFields(Asn1Sequence sequence) throws LdapException {
        try {
            this.version = ((AsnInteger) sequence.getElement(0)).getBigInteger().intValue();
            if (sequence.size() > 1) {
                this.name = new String(sequence.getElement(1).getContent(), StandardCharsets.UTF_8);
            } else {
                this.name = "";
            }
            if (sequence.size() > 2) {
                authType = ((Asn1TaggedObject) sequence.getElement(2)).getTagNo();
                switch (authType) {
                    case 0: parsePassword(sequence); break;
                    case 3: parseSasl(sequence); break;
                }
            }
        } catch (IOException e) {
            throw new LdapException("Fehler beim Empfangen der Anforderung: " + e);
        }
    }

    /**
     * The password is the raw content of the tagged element itself.
     */
    private final void parsePassword(Asn1Sequence sequence) throws LdapException {
        try {
            this.password = new String(sequence.getElement(2).getContent(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new LdapException("Fehler beim Empfangen der Anforderung: " + e);
        }
    }

    /**
     * The content of element 2 is parsed again as a nested sequence. Credentials are read only
     * when it has exactly two elements, otherwise they stay the empty string.
     */
    private final void parseSasl(Asn1Sequence sequence) throws LdapException {
        try {
            Asn1Sequence seq = new Asn1Sequence( sequence.getElement(2).getContent(), true);
            saslMechanism = new String(seq.getElement(0).getContent(), StandardCharsets.UTF_8);
            if (seq.size() == 2) {
                saslCredentials = new String(seq.getElement(1).getContent(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new LdapException("Fehler beim Empfangen der Anforderung: " + e);
        } catch (ParseException e) {
            throw new LdapException("Fehler beim Parsen der Anforderung: " + e);
        }
    }

    @Override
    protected Asn1TaggedObject encodeProtocolOp() throws LdapException {
        Asn1Sequence seq = new Asn1Sequence(true);
        seq.addElement(new AsnInteger(getVersion()));
        if (getName() == null) {
            seq.addElement(new AsnOctetString(new byte[0]));
        } else {
            seq.addElement(new AsnOctetString(getName().getBytes(StandardCharsets.UTF_8)));
        }
        if (getAuthType() == 0) {
            String pw = getPassword();
            if( null == pw ) {
                throw new LdapException("Password not set for BIND.");
            }
            // The octet string is tagged with the auth type, which here is always 0.
            seq.addElement(new Asn1TaggedObject(new AsnOctetString(pw.getBytes(StandardCharsets.UTF_8)), getAuthType(), true));
        } else {
            throw new LdapException("SASL BIND not supported.");
        }
        // Tag 0 is the tag LDAP assigns to the bind request operation.
        return new Asn1TaggedObject(seq, 0, true, false, true);
    }

    /**
     * The caller supplies the message id and owns both streams. Every exception, including the
     * LdapExceptions raised here, reaches the caller as a StatusException.
     */
    public static void bind(String name, String password, InputStream in, OutputStream out, int messageId) throws StatusException {
        try {
            BindRequest request = new BindRequest(messageId);
            request.setName(name);
            request.setPassword(password);
            request.setVersion(3);
            request.setAuthType(0);
            request.writeTo(out);
            LdapMessage c = LdapMessage.readMessage(in);
            // Any other message type read next fails the bind.
            if (!(c instanceof BindResponse)) {
                throw new LdapException("Received LDAP response message type " + c + ", but expected a BIND Response");
            }
            BindResponse bindResponse = (BindResponse) c;
            int rs = bindResponse.getResultCode();
            Logger.logVerbose("Got result code " + rs + " from bind request.");
            // 0 is the LDAP success code; any other value aborts with the response's text form.
            if( rs != 0 ) {
                throw new LdapException("LDAP login failed: " + bindResponse);
            }
        } catch (Exception e) {
            throw new StatusException("Error binding to LDAP server: " + e, e);
        }
    }
}
