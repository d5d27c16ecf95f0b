/*
 * Holds one LDAP search result entry: its DN and its attributes with their raw byte values. The
 * constructor parses the protocol operation and stores each attribute under its lowercased name.
 * For a name with a range option, it also stores the range text under the attribute's base name.
 * encodeProtocolOp writes the DN and the attributes back into a tagged payload.
 */
package seltato;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class SearchResultEntry extends LdapMessage {

    private String dn;

    /** Store the attributes by the lowercase search name, including potentially a range specification,
     * e.g. 'member;range=2000-*'
     */
    private HashMap<String, Attribute> attributesByName;

    /** Store these rangeSuffixes separately, keyed by the attr name without a range spec,
     * e.g. 'member' => '2000-*'
     */
    private HashMap<String, String> rangeSuffixes;

    public SearchResultEntry(int messageId, Asn1Sequence protocolOp) throws LdapException {
        super(messageId);
        attributesByName = new HashMap<String, Attribute>();
        rangeSuffixes = new HashMap<String, String>();
        parseEntry(protocolOp);
    }

    public String getDn() {
        return dn;
    }

    /**
     * Names keep the case the server sent, including any range option; their order follows the
     * HashMap, not the order in the message.
     */
    public LinkedList<String> getAttributeNames() {
        LinkedList<String> list = new LinkedList<String>();
        for (Attribute a : attributesByName.values()) {
            list.add(a.getName());
        }
        return list;
    }

    /**
     * Lookup ignores case. A ranged attribute must be requested with its range option, e.g.
     * 'member;range=0-1499'. An unknown name gives null.
     */
    public List<byte[]> getValues(String name) {
        Attribute a = attributesByName.get(name.toLowerCase());
        return a == null ? null : a.getValues();
    }

    /**
     * Decodes the first value as UTF-8; an unknown name or an empty value list throws instead of
     * returning null.
     */
    public String getFirstValue(String name) {
        return new String(getValues(name).get(0), StandardCharsets.UTF_8);
    }

    public String getRange(String name) {
        // The key is the base name in its original case, not lowercased, so the lookup must use
        // the same case as the server.
        return rangeSuffixes.get(name);
    }

    public void parseEntry(Asn1Sequence protocolOp) throws LdapException {
        try {
            // Element 0 is the DN octet string, and element 1 is the list of (type, vals)
            // attribute sequences.
            dn = new String(protocolOp.getElement(0).getContent(), StandardCharsets.UTF_8);
            Asn1Sequence attributeList = (Asn1Sequence) protocolOp.getElement(1);
            for (int i = 0; i < attributeList.size(); i++) {
                Asn1Sequence attributeSeq = (Asn1Sequence) attributeList.getElement(i);
                String name = new String(attributeSeq.getElement(0).getContent(), StandardCharsets.UTF_8);
                Attribute attr = new Attribute();
                attr.setName(name);
                Asn1Sequence vals = (Asn1Sequence) attributeSeq.getElement(1);
                for (int j = 0; j < vals.size(); j++) {
                    attr.addValue(vals.getElement(j).getContent());
                }
                String lname = name.toLowerCase();
                // A repeated name, compared case-insensitively, replaces the attribute stored
                // earlier.
                attributesByName.put(lname, attr);
                int pos = lname.indexOf(";range=");
                // pos > 0 requires a non-empty base name. E.g. 'member;range=0-1499' stores
                // 'member' with '0-1499', because pos + 7 skips the seven characters of ';range='.
                if (pos > 0) {
                    String key = name.substring(0, pos);
                    String value = name.substring(pos + 7);
                    rangeSuffixes.put(key, value);
                }
            }
        } catch (IOException e) {
            throw new LdapException("Fehler beim Einlesen der Anforderung: " + e);
        }
    }

    @Override
    protected Asn1TaggedObject encodeProtocolOp() {
        // A missing DN is encoded as an empty string.
        if (dn == null) {
            dn = "";
        }
        AsnOctetString dnOs = new AsnOctetString(dn.getBytes(StandardCharsets.UTF_8));
        Asn1Sequence attrList = new Asn1Sequence(true);
        for (Attribute a : attributesByName.values()) {
            AsnOctetString attrType = new AsnOctetString(a.getName().getBytes(StandardCharsets.UTF_8));
            Asn1Sequence attr = new Asn1Sequence(true);
            attr.addElement(attrType);
            Asn1Sequence attrVals = new Asn1Sequence(false);
            for (byte[] v : a.getValues()) {
                AsnOctetString val = new AsnOctetString(v);
                attrVals.addElement(val);
            }
            attr.addElement(attrVals);
            attrList.addElement(attr);
        }
        // The DN and the attribute list are encoded separately and concatenated as raw content
        // under tag 4, the same tag readMessage maps to this class.
        byte[] payload = ByteUtils.concatenate(dnOs.getEncoded(), attrList.getEncoded());
        return new Asn1TaggedObject(4, true, false, false, payload);
    }


    @Override
    public String toString() {
        return dn;
    }

    /**
     * Name and values of one attribute. getValues returns the stored list itself, so changes made
     * through it affect the entry.
     */
    private class Attribute {
        private String name;
        private List<byte[]> values = new ArrayList<byte[]>();

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<byte[]> getValues() {
            return values;
        }

        public void addValue(byte[] value) {
            values.add(value);
        }

        @Override
        public String toString() {
            return name;
        }

    }

}
