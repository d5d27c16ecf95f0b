/*
 * Carries the fields of an LDAP search request: base DN, scope, alias dereferencing, size and time
 * limits, the types-only flag, the filter and the requested attribute names. They are either
 * parsed from a received sequence in that fixed element order or set one by one for sending.
 * encodeProtocolOp writes them back in the same order under LDAP's search tag 3. A sender that
 * leaves fields unset encodes -1 for the numbers and true for typesOnly.
 */
package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SearchRequest extends LdapMessage
{
    private LdapFilter filter;
    private String baseDn;
    private int scope = -1;
    private int derefAliases = -1;
    private int sizeLimit = -1;
    private int timeLimit = -1;
    /**
     * If left unset, the request asks for attribute types only, without values.
     */
    private boolean typesOnly = true;
    /**
     * Stays null until set, or until parsing finds at least one name; encoding treats null as an
     * empty attribute list.
     */
    private List<String> attributes;
    
    public SearchRequest(int messageId, Asn1Sequence sequence) throws LdapException {
        super(messageId);
        parseFields(sequence);
    }
    
    public SearchRequest( int messageId ) {
        super(messageId);
    }

    public String getBaseDn() {
        return baseDn;
    }

    public void setBaseDn(String baseDn) {
        this.baseDn = baseDn;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public int getDerefAliases() {
        return derefAliases;
    }

    public void setDerefAliases(int derefAliases) {
        this.derefAliases = derefAliases;
    }

    public int getSizeLimit() {
        return sizeLimit;
    }

    public void setSizeLimit(int sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    public int getTimeLimit() {
        return timeLimit;
    }

    public void setTimeLimit(int timeLimit) {
        this.timeLimit = timeLimit;
    }

    public boolean isTypesOnly() {
        return typesOnly;
    }

    public void setTypesOnly(boolean typesOnly) {
        this.typesOnly = typesOnly;
    }

    public LdapFilter getFilter() {
        return filter;
    }

    public void setFilter(LdapFilter filter) {
        this.filter = filter;
    }

    public List<String> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<String> attributes) {
        this.attributes = attributes;
    }

    /**
     * Expects at least eight elements. The filter is parsed recursively, and LdapException from it
     * propagates, while IOException is wrapped.
     */
    public void parseFields(Asn1Sequence sequence) throws LdapException {
        try {
            this.baseDn        = new String(sequence.getElement(0).getContent(), StandardCharsets.UTF_8);
            this.scope         = ((AsnInteger) sequence.getElement(1)).getBigInteger().intValue();
            this.derefAliases  = ((AsnInteger) sequence.getElement(2)).getBigInteger().intValue();
            this.sizeLimit     = ((AsnInteger) sequence.getElement(3)).getBigInteger().intValue();
            this.timeLimit     = ((AsnInteger) sequence.getElement(4)).getBigInteger().intValue();
            this.typesOnly     = ((AsnBoolean) sequence.getElement(5)).getValue();
            this.filter        = LdapFilter.parseFilter((Asn1TaggedObject) sequence.getElement(6));
            parseAttributes((Asn1Sequence) sequence.getElement(7));
        } catch (IOException e) {
            throw new LdapException( "Fehler beim Empfangen der Anforderung: " + e);
        }
    }

    /**
     * The list is created on the first name, so an empty sequence leaves attributes null. An
     * IOException is only logged: names read so far are kept, the rest are dropped and the request
     * is still built.
     */
    private final void parseAttributes(Asn1Sequence sequence) {
        try {
            for( int i=0; i<sequence.size(); i++) {
                String name = new String(sequence.getElement(i).getContent(), StandardCharsets.UTF_8);
                if (this.attributes == null) {
                    this.attributes = new ArrayList<>();
                }
                this.attributes.add(name);
                Logger.logVerbose("LDAP FILTER found attribute: "+name);
            }
        } catch (IOException e) {
            Logger.logException(e);
        }
    }

    @Override
    protected Asn1TaggedObject encodeProtocolOp() throws LdapException {
        try {
            Asn1Sequence seq = new Asn1Sequence(true);
            seq.addElement(new AsnOctetString(getBaseDn().getBytes(StandardCharsets.UTF_8)));
            seq.addElement(new AsnEnumerated(BigInteger.valueOf(getScope())));
            seq.addElement(new AsnEnumerated(BigInteger.valueOf(getDerefAliases())));
            // Limits are INTEGER while scope and deref are ENUMERATED, as LDAP defines them.
            seq.addElement(new AsnInteger(BigInteger.valueOf(getSizeLimit())));
            seq.addElement(new AsnInteger(BigInteger.valueOf(getTimeLimit())));
            seq.addElement(AsnBoolean.valueOf(isTypesOnly()));
            seq.addElement(getFilter());
            // sequence of the desired attributes
            Asn1Sequence seq1 = new Asn1Sequence(true);
            // Raw list; each entry is cast to String when encoded.
            List attrs = getAttributes();
            if( attrs != null ) {
                for( Object o : attrs ) {
                    String attr = (String) o;
                    seq1.addElement(new AsnOctetString(attr.getBytes(StandardCharsets.UTF_8)));
                }
            }
            seq.addElement(seq1);
            return new Asn1TaggedObject(seq, 3,true,false,true);
        } catch (Exception e) {
            Logger.logException(e);
            throw new LdapException("Fehler beim Erzeugen der Suchanfrage: " + e);
        }
    }

}
