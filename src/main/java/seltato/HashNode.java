/*
 * Provides the shared base of a hash tree view for Swing. Each node knows its parent and its hash
 * algorithm identifier, and it builds itself from ASN.1: a sequence becomes an inner node and an
 * octet string becomes a leaf. The root-hash order is stored only on the root, and the getter and
 * setter walk up the parent chain to reach it. getLabel and compareTo call the subclass's
 * computeHashes and pick one of its four hashes. SubtreeEnumeration walks a subtree in post-order,
 * children before their parent.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.swing.tree.TreeNode;

public abstract class HashNode implements TreeNode, Comparable<HashNode> {

    private Long sequenceNumber;
    private HashNode parent;
    private Asn1ObjectId hashFactory;
    private int order = 0;
    private int rootHashOrder;
    /**
     * Shared enumeration with no elements, returned by nodes that have no children; nextElement
     * always throws NoSuchElementException.
     */
    public static final Enumeration<HashNode> EMPTY_CHILDREN = new Enumeration<HashNode>() {
        @Override
        public boolean hasMoreElements() {
            return false;
        }

        @Override
        public HashNode nextElement() {
            throw new NoSuchElementException("No more elements");
        }
    };

    protected HashNode(HashNode parent, Asn1ObjectId hashFactory) {
        this.parent = parent;
        this.hashFactory = hashFactory;
    }

    /**
     * The HashTreeNode constructor calls this again for each element of a sequence, so nested
     * sequences build nested nodes; any other ASN.1 type throws ParseException naming its class.
     */
    public static HashNode create(AsnObject encodedNode, HashNode parent, Asn1ObjectId hashFactory) throws IOException, ParseException {
        if (encodedNode instanceof Asn1Sequence) {
            Iterable<AsnObject> elements = (Iterable<AsnObject>) encodedNode;
            return new HashTreeNode(elements, parent, hashFactory);
        } else if (encodedNode instanceof AsnOctetString) {
            AsnOctetString leaf = (AsnOctetString) encodedNode;
            return new HashLeafNode(leaf.getOctets(), parent, hashFactory);
        }
        throw new ParseException("Invalid hash tree node class " + encodedNode.getClass().getName(), 0);
    }

    public void setSequenceNumber(Long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public Long getSequenceNumber() {
        return sequenceNumber;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getOrder() {
        return order;
    }

    public Digest newHasher() throws CertificateException2 {
        return DigestFactory.create(hashFactory);
    }

    public abstract HashTreeRoot computeHashes() throws ParseException;

    /**
     * Every node in one tree reports the root's value; a node without a parent returns its own
     * field, which is 0 until it is set.
     */
    public int getRootHashOrder() {
        HashNode parent = getParent();
        return null == parent ? rootHashOrder : parent.getRootHashOrder();
    }

    /**
     * Only the root stores the order, so calling this on any node changes it for the whole tree.
     */
    public void setRootHashOrder(int order) {
        HashNode parent = getParent();
        if (null == parent) {
            this.rootHashOrder = order;
        } else {
            parent.setRootHashOrder(order);
        }
    }

    public int getHeight() {
        // HashTreeNode overrides this by walking its children; at this level a node counts as a
        // single level.
        return 1; // No support for counting the child tree.
    }

    public String getLabel() {
        try {
            HashTreeRoot hash = computeHashes();
            byte[] bytes = null;
            // Order 1 labels the node with the second hash and order 2 with the first. Order 3
            // uses the fourth hash at the root and the second hash anywhere else. Any other value,
            // including the default 0, throws IllegalArgumentException, which the catch below does
            // not handle.
            switch (getRootHashOrder()) {
                case 1:
                    bytes = hash.getSecondHash();
                    break;
                case 2:
                    bytes = hash.getFirstHash();
                    break;
                case 3:
                    bytes = null == getParent() ? hash.getFourthHash() : hash.getSecondHash();
                    break;
                default:
                    throw new IllegalArgumentException("Correct hash order is unknown when looking for the tree node label.");
            }
            return HexUtil.toHexString(bytes, ' ');
        } catch (ParseException ex) {
            Logger.logException(ex);
            return ex.getMessage();
        }
    }

    @Override
    public HashNode getParent() {
        return parent;
    }

    @Override
    public abstract Enumeration<HashNode> children();

    public Enumeration<HashNode> enumerateSubtree() {
        return new HashNode.SubtreeEnumeration(this);
    }

    @Override
    public boolean equals(Object another) {
        // Equality is by identity, so two nodes with equal hashes are still different nodes.
        return this == another; // Both objects must be the same objects for equality as there are no equal hash values needed.
    }


    @Override
    public int compareTo(HashNode other) {
        try {
            // Compares BinaryData wrappers of both nodes' second hashes; if either computeHashes
            // fails, the result is 1.
            return new BinaryData(computeHashes().getSecondHash()).compareTo(new BinaryData(other.computeHashes().getSecondHash()));
        } catch (ParseException ex) {
            Logger.logException(ex);
            return 1;
        }
    }

    /**
     * Post-order walk: for a root with leaves A and B it yields A, then B, then the root, and
     * hasMoreElements turns false once the root has been returned.
     */
    final class SubtreeEnumeration implements Enumeration<HashNode> {

        HashNode node;
        Enumeration<HashNode> childrenEnum;
        Enumeration<HashNode> pending;

        public SubtreeEnumeration(HashNode root) {
            this.node = root;
            this.childrenEnum = node.children();
            this.pending = HashNode.EMPTY_CHILDREN;
        }

        @Override
        public boolean hasMoreElements() {
            return node != null;
        }

        @Override
        public HashNode nextElement() {
            // Drains the current child's subtree before it takes the next child, and returns this
            // node last, clearing it so the walk ends.
            if (pending.hasMoreElements()) {
                return pending.nextElement();
            } else if (childrenEnum.hasMoreElements()) {
                pending = new HashNode.SubtreeEnumeration(childrenEnum.nextElement());
                return pending.nextElement();
            } else {
                HashNode result = node;
                node = null;
                return result;
            }
        }
    }
}
