/*
 * Holds a reduced hash tree as an ASN.1 sequence, together with a child-tree insert position that
 * can be set only once.
 */
package seltato;

import java.text.ParseException;

public class EvidenceRecordEncoder {

    private Asn1Sequence reducedTree = new Asn1Sequence(true);
    private Integer insertPosition;

    public EvidenceRecordEncoder() {
        // Do nothing
    }

    public Asn1Sequence getReducedTree() {
        return reducedTree;
    }

    /**
     * A second call throws ParseException even if it passes the same value; null in the field
     * means the position is not yet set.
     */
    public void setInsertPosition(int position) throws ParseException {
        if (null != insertPosition) {
            throw new ParseException("The child tree insert position is only relevant for the root hash. Therefore it can only be called once.",
                    0);
        }
        insertPosition = position;
    }

    public Integer getInsertPosition() {
        return insertPosition;
    }
}
