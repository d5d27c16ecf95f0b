/*
 * Reads and writes LDAP protocol messages as ASN.1 sequences that hold a message ID and a tagged
 * protocol operation. readMessage parses one message from a stream and picks the concrete request
 * or response class from the operation tag. readOperationType parses a message but reports only
 * its tag. writeTo builds the same envelope from the stored message ID and the subclass's
 * encodeProtocolOp.
 */
package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;

public abstract class LdapMessage {

    /**
     * Consumes one whole message from the stream and returns only the tag of element 1; the parsed
     * body is discarded, so it cannot be read again afterwards.
     */
    public static int readOperationType(InputStream clientInput) throws LdapException, IOException {
        try {
            Asn1Sequence o = (Asn1Sequence) Asn1Parser.parse(clientInput);
            // The parsed message and its hex-encoded DER are logged only when the maximum log type
            // is at least 60, which avoids the extra encoding otherwise.
            if (Logger.getInstance().getMaxLogType() >= 60) {
                Logger.logFine("Received LDAP response message: " + o);
                Logger.logFine("Received LDAP response message DER: " + HexUtil.toHex(o.getEncoded()));
            }
            Asn1TaggedObject t = (Asn1TaggedObject) o.getElement(1);
            return t.getTag();
        } catch (ParseException e) {
            throw new LdapException("LDAP message from input stream cannot be parsed: " + e.getMessage(), e);
        }
    }

    public static LdapMessage readMessage(InputStream clientInput) throws LdapException, IOException {
        int messageId = -1;
        int operationType = -1;
        Asn1Sequence o;
        Asn1Sequence protocolOp;
        try {
            AsnObject aso = Asn1Parser.parse(clientInput);
            if (Logger.getInstance().getMaxLogType() >= 60) {
                Logger.logFine("Received LDAP response message: " + aso);
                Logger.logFine("Received LDAP response message DER: " + HexUtil.toHex(aso.getEncoded()));
            }
            o = (Asn1Sequence) aso;
            // Element 0 is the message ID; intValue keeps only the low 32 bits of a larger value.
            messageId = ((AsnInteger) o.getElement(0)).getBigInteger().intValue();
            Asn1TaggedObject t = (Asn1TaggedObject) o.getElement(1);
            // The tag of element 1 is the operation type that the switch below dispatches on.
            operationType = t.getTag();
            try {
                // The operation's content is parsed again as a sequence, and a failure here is
                // reported separately from a failure to parse the envelope.
                protocolOp = (Asn1Sequence) t.getObject(16);
            } catch (ParseException e) {
                throw new LdapException("protocolOp in LDAP message from input stream cannot be parsed: " + e.getMessage(), e);
            }
        } catch (ParseException e) {
            throw new LdapException("LDAP message from input stream cannot be parsed: " + e.getMessage(), e);
        }
        // Only tags 0 to 5, 7, 19, 23 and 24 are handled; requests are logged at verbose level and
        // responses at fine level. Any other tag raises an LdapException that includes the
        // operation content.
        switch (operationType) {
            case 0:
                Logger.logVerbose("LDAP: incoming bind request");
                return new BindRequest(messageId, protocolOp);
            case 1:
                Logger.logFine("LDAP: incoming bind response");
                return new BindResponse(messageId, protocolOp);
            case 2:
                Logger.logVerbose("LDAP: incoming unbind request");
                return new UnbindRequest(messageId, protocolOp);
            case 3:
                Logger.logVerbose("LDAP: incoming search request");
                return new SearchRequest(messageId, protocolOp);
            case 4:
                Logger.logFine("LDAP: incoming search response entry");
                return new SearchResultEntry(messageId, protocolOp);
            case 5:
                Logger.logFine("LDAP: incoming search result done");
                return new SearchResultDone(messageId, protocolOp);
            case 7:
                Logger.logFine("LDAP: incoming modify response");
                return new ModifyResponse(messageId, protocolOp);
            case 19:
                Logger.logFine("LDAP: incoming SearchResultReference response");
                return new LdapSearchResultReference(messageId, protocolOp);
            case 23:
                Logger.logFine("LDAP: incoming extended request");
                return new ExtendedRequest(messageId, protocolOp);
            case 24:
                Logger.logFine("LDAP: incoming extended response");
                return new ExtendedResponse2(messageId, protocolOp);
            default:
               throw new LdapException("Unknown incoming LDAP message: type " + operationType + ". Content=" + protocolOp);
        }
    }

    /**
     * Written as the first element of the envelope by writeTo.
     */
    private int messageId;

    protected LdapMessage(int messageId) {
        this.messageId = messageId;
    }

    /**
     * An LdapException from encodeProtocolOp propagates before anything is written. An IO failure
     * during encoding is logged and rethrown as an LdapException.
     */
    public void writeTo(OutputStream clientOutput) throws LdapException {
        Asn1Sequence o = new Asn1Sequence(true);
        o.addElement(new AsnInteger(BigInteger.valueOf(messageId)));
        Asn1TaggedObject protocolOp = encodeProtocolOp();
        o.addElement(protocolOp);
        try {
            o.encodeTo(clientOutput);
        } catch (IOException e) {
            Logger.logException(e);
            throw new LdapException("IO error when encoding the LDAP message: " + e);
        }
    }

    protected abstract Asn1TaggedObject encodeProtocolOp() throws LdapException;

}
