package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

import javax.swing.tree.TreeNode;

/**
 * Inner hash tree node. Its children are leaves or further inner nodes.
 */
public class HashTreeNode extends HashNode implements AsnEncodable {

    private List<HashNode> children;
    private HashTreeRoot overHash;

    public HashTreeNode(List<HashNode> leaves, HashNode parent, Asn1ObjectId hashFactory) {
        super(parent, hashFactory);
        this.children = leaves;
    }

    public HashTreeNode(Iterable<AsnObject> elements, HashNode parent, Asn1ObjectId hashFactory) throws IOException, ParseException {
        super(parent, hashFactory);
        children = Collections.synchronizedList(new LinkedList());
        for (AsnObject childNode : elements) {
            HashNode node = HashNode.create(childNode, this, hashFactory);
            children.add(node);
        }
    }

    /**
     * Level "depth" of partialHashTrees supplies this node's leaf hashes, and each lower index
     * becomes a nested child. Example: depth 2 reads element 2, its child reads 1, and that
     * child's child reads 0.
     */
    public HashTreeNode(Asn1Sequence partialHashTrees, int depth, HashNode parent, Asn1ObjectId hashFactory, int startIndex) throws IOException, ParseException {
        super(parent, hashFactory);
        this.children = Collections.synchronizedList(new LinkedList<HashNode>());
        if (depth < 0) {
            throw new ParseException("partialHashTreeIndex must not be <0.", 0);
        }
        if (partialHashTrees.size() - depth < 0) {
            throw new ParseException("There are not enough partial hash trees in the reduced hash tree of the evidence record's archive timestamp.", 0);
        }
        Asn1Sequence leaveNodes = (Asn1Sequence) partialHashTrees.getElement(depth);
        for (AsnObject leaf : leaveNodes) {
            AsnOctetString hash = (AsnOctetString) leaf;
            HashLeafNode child = new HashLeafNode(hash.getOctets(), this, hashFactory);
            children.add(child);
        }
        if (depth > 0) {
            HashTreeNode child = new HashTreeNode(partialHashTrees, depth - 1, this, hashFactory, 0);
            if (0 != startIndex) {
                Logger.logVerbose("Child hash tree level inserted at position " + startIndex + " because of the respective attribute's information.");
            }
            // The nested child goes at startIndex among this level's leaves. Recursive calls
            // always pass 0.
            children.add(startIndex, child);
        }
    }

    /**
     * Mirrors the reduced-tree constructor. The deepest level is appended first and this level
     * last, so index 0 of the reduced tree is the deepest level.
     */
    protected EvidenceRecordEncoder encodeReducedTree() throws ParseException {
        Asn1Sequence partialHashTree = new Asn1Sequence(true);
        EvidenceRecordEncoder nested = null;
        boolean hasleafNodes = false;
        int startIndex = 0;

        for (HashNode node : children) {
            if (node instanceof HashTreeNode) {
                // Only one inner child per level can be encoded; a second one throws.
                if (null != nested) {
                    throw new ParseException("Cannot encode this reduced hash tree according to RFC 4998 as it contains the child nodes of two nodes on the same level.", 0);
                }
                HashTreeNode treeNode = (HashTreeNode) node;
                nested = treeNode.encodeReducedTree();
                // Records the inner child's index among all children, counting the leaves before
                // it. Each encoder accepts this only once.
                nested.setInsertPosition(startIndex);
            } else {
                hasleafNodes = true;
                HashLeafNode leafNode = (HashLeafNode) node;
                partialHashTree.addElement(leafNode.createNode());
            }
            startIndex++;
        }
        if (false == hasleafNodes) {
            Logger.logWarning("Must encode an empty overhash level although RFC 4998 does not allow it.");
        }
        if (null == nested) {
            nested = new EvidenceRecordEncoder();
        }
        nested.getReducedTree().addElement(partialHashTree);
        return nested;
    }

    /**
     * Builds four digests. The first and fourth hash the children's first and third hashes in
     * child order. The second hashes the sorted second hashes, and the third hashes the TreeSet,
     * which drops duplicates.
     */
    @Override
    public HashTreeRoot computeHashes() throws ParseException {
        Digest lhash = newHasher(), ohash = newHasher(), ch1hash = newHasher(), ch2hash = newHasher();
        List<BinaryData> ch1hashes = new LinkedList<BinaryData>();
        for (HashNode hashNode : children) {
            HashTreeRoot hashes = hashNode.computeHashes();
            lhash.update(hashes.getFirstHash());
            ohash.update(hashes.getThirdHash());
            ch1hashes.add(new BinaryData(hashes.getSecondHash()));
        }
        TreeSet<BinaryData> ch1sorted = new TreeSet<BinaryData>();
        // It seems strange to sort two times.
        // However, the sorting of the second level's hashes (ch1hashes) is
        // required according to RFC 4998 when generating the computational order
        // of this tree level's child hash values. It is furthermore required
        // for ASN.1 DER encoding this tree level within an evidence record. Both the
        // sorting by byte order and by hash value are fulfilled by this tree level's TreeSet.
        // Therefore, two steps must be done.
        Collections.sort(ch1hashes);
        for (BinaryData hash : ch1hashes) {
            ch1hash.update(hash.getBytes());
            ch1sorted.add(hash);
        }
        for (BinaryData number : ch1sorted) {
            ch2hash.update(number.getBytes());
        }
        // Cached here because getRelevantOverHash reads it.
        overHash = new HashTreeRoot(lhash.digest(), ch1hash.digest(), ch2hash.digest(), ohash.digest());
        return overHash;
    }

    /**
     * computeHashes must have run first, or this throws NullPointerException. Orders 1, 2 and 3
     * select the second, first and fourth hash; any other value throws.
     */
    /**
     * The ID of the over-hash row in the long term hash archive whose time stamp covers this root;
     * null when it is not known.
     */
    private Long overHashId;

    public Long getOverHashId() {
        return overHashId;
    }

    /** Records the ID of the archive's over-hash row that this root stands for. */
    public void addOverHash(Long overHashId) {
        this.overHashId = overHashId;
    }

    public byte[] getRelevantOverHash() {
        Objects.requireNonNull(overHash, "Over hash is null when looking for the relevant over hash.");
        switch (getRootHashOrder()) {
            case 1:
                return overHash.getSecondHash();
            case 2:
                return overHash.getFirstHash();
            case 3:
                // All internal hash nodes are over hash nodes.
                // Therefore, no difference between the beginning and the end.
                return overHash.getFourthHash();
            default:
                throw new IllegalArgumentException("Correct hash order is unknown when looking for the relevant hash.");
        }
    }

    @Override
    public int getChildCount() {
        return children.size();
    }

    @Override
    public boolean getAllowsChildren() {
        return true;
    }

    @Override
    public boolean isLeaf() {
        return false;
    }

    @Override
    public Enumeration<HashNode> children() {
        return Collections.enumeration(children);
    }

    @Override
    public TreeNode getChildAt(int childIndex) {
        return children.get(childIndex);
    }

    @Override
    public int getIndex(TreeNode node) {
        return children.indexOf(node);
    }

    /**
     * Iterative depth-first walk with an explicit iterator stack, so deep trees use no recursion.
     * A node with only leaves has height 2, and each nested inner level adds one, e.g. root, inner
     * node, leaves gives 3.
     */
    @Override
    public int getHeight() {
        LinkedList<Iterator<HashNode>> runner = new LinkedList<Iterator<HashNode>>();
        Iterator<HashNode> next = children.iterator();
        int lastHeight = 2;
        int height = lastHeight;
        while (null != next) {
            if (next.hasNext()) {
                HashNode child = next.next();
                if (child instanceof HashTreeNode) {
                    // Get children and continue processing them
                    runner.addFirst(next);
                    HashTreeNode treeChild = (HashTreeNode) child;
                    next = treeChild.children.iterator();
                    lastHeight++;
                    height = Math.max(lastHeight, height);
                }
            } else {
                // Already all children of this node are processed. Therefore, return to the parent level.
                next = runner.pollFirst();
                lastHeight--;
            }
        }
        return height;
    }
}
