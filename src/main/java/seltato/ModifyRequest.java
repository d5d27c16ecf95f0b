/*
 * Builds an LDAP modify request for sending from a DN and an array of changes. The DN is written
 * as an octet string, followed by a sequence holding each change's own encoding in array order,
 * under LDAP's modify tag 6. Any failure while encoding, such as a null DN or change array, is
 * logged and rethrown as LdapException.
 */
package seltato;

import java.nio.charset.StandardCharsets;

public class ModifyRequest extends LdapMessage
{
    private String dn;
    private ModifyChange[] changes;

    public ModifyRequest( int messageId, String dn, ModifyChange[] changes ) {
        super(messageId);
        this.dn = dn;
        this.changes = changes;
    }

    public String getDn() { return this.dn; }
    
    @Override
    protected Asn1TaggedObject encodeProtocolOp() throws LdapException {
        try {
            Asn1Sequence seq = new Asn1Sequence(true);
            seq.addElement(new AsnOctetString(getDn().getBytes(StandardCharsets.UTF_8)));
            Asn1Sequence seq1 = new Asn1Sequence(true);
            seq.addElement(seq1);
            for( ModifyChange mc : changes ) {
                seq1.addElement( mc.encode() );
            }
            return new Asn1TaggedObject(seq,6,true,false,true);
        } catch( Exception e ) {
            Logger.logException(e);
            throw new LdapException("Could not create the LDAP ModifyRequest: "+e);
        }
    }
    
}
