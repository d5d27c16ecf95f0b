/*
 * Represents a hash tree leaf that carries one hash value and never has children, so it answers
 * every TreeNode query with a fixed empty result. Its hash stands in for all four hashes of a
 * HashTreeRoot, and it encodes itself as an ASN.1 octet string. The neighbour and child links are
 * read only through the hash getters.
 */
package seltato;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.tree.TreeNode;

public class HashLeafNode extends HashNode {

    private byte[] hashValue; // hash value of this leaf.
    private Integer position;
    private HashLeafNode previousNode;
    private HashLeafNode nextNode;
    private ArrayList<HashLeafNode> childNodes = new ArrayList<HashLeafNode>();
    private boolean active = true;

    public HashLeafNode(byte[] hashValue, HashNode parent, Asn1ObjectId hashFactory) {
        super(parent, hashFactory);
        this.hashValue = hashValue;
    }

    public byte[] getHash() {
        return hashValue;
    }

    protected AsnObject createNode() {
        return new AsnOctetString(hashValue);
    }

    @Override
    public HashTreeRoot computeHashes() {
        // The same array fills all four slots, so whichever hash order a parent or label picks, it
        // gets this leaf's own hash.
        return new HashTreeRoot(hashValue, hashValue, hashValue, hashValue);
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public boolean getAllowsChildren() {
        return false;
    }

    @Override
    public boolean isLeaf() {
        return true;
    }

    @Override
    public Enumeration<HashNode> children() {
        return EMPTY_CHILDREN;
    }

    @Override
    public TreeNode getChildAt(int childIndex) {
        return null;
    }

    @Override
    public int getIndex(TreeNode node) {
        return 0;
    }

    public Integer getPosition() {
        return position;
    }

    /**
     * Returns null when no previous neighbour is linked; getNextHash behaves the same way for the
     * next one.
     */
    public byte[] getPrevHash() {
        return previousNode == null ? null : previousNode.getHash();
    }

    public byte[] getNextHash() {
        return nextNode == null ? null : nextNode.getHash();
    }

    /**
     * Returns null rather than an empty array when there are no children; otherwise it returns one
     * hash per child, in list order.
     */
    public byte[][] getChildHashes(){
        if (childNodes.isEmpty()) {
            return null;
        }

        byte[][] result = new byte[childNodes.size()][];
        for (int i = 0; i < result.length; i++) {
            result[i] = childNodes.get(i).getHash();
        }
        return result;
    }
    
    public boolean isActive(){
        return active;
    }
}
