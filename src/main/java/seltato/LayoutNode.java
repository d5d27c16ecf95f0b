/*
 * A rectangle tied to a page index, with child nodes, a depth and a weight, forming a tree.
 * Setting bounds also caches the left edge, width and an inner right edge, and the horizontal
 * overlap test uses these in place of the true right edges.
 */
package seltato;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LayoutNode {
    private Rectangle2D bounds;
    private int pageIndex;
    protected int depth;
    private List<LayoutNode> children;
    public int weight = 1;
    // x position at four fifths of the width, used for horizontal overlap tests
    double innerRight;
    double left;
    double width;

    protected LayoutNode() {
        // This form leaves bounds null and the page index at -1, so getBounds and getCenterX throw
        // until setBounds is called.
        this(null, -1);
    }

    public LayoutNode(Rectangle2D node, int pageIndex) {
        this(node, pageIndex, (List) Collections.emptyList());
    }

    public LayoutNode(Rectangle2D node, int pageIndex, List<? extends LayoutNode> children) {
        setBounds(node);
        setPageIndex(pageIndex);
        // The child list is copied, so later changes to the caller's list do not affect this node.
        this.children = new ArrayList<>(children);
    }

    public boolean containsNode(LayoutNode node) {
        // Depth-first search by identity through all descendants; the node itself is not counted.
        for(LayoutNode n : getChildren()) {
            if(n == node) {
                return true;
            }

            if(n.containsNode(node)) {
                return true;
            }
        }

        return false;
    }

    protected void setBounds(Rectangle2D node) {
        this.bounds = node;
        if(node == null) {
            this.innerRight = 0.0D;
            this.width = 0.0D;
            this.left = 0.0D;
        } else {
            this.left = this.bounds.getX();
            this.width = this.bounds.getWidth();
            // Example: x 100 and width 50 give innerRight 100 + 50 - 10 = 140.
            this.innerRight = this.left + this.width - this.width / 5.0D;
        }
    }

    protected void setPageIndex(int index) {
        this.pageIndex = index;
    }

    protected void setChildren(List<? extends LayoutNode> children) {
        this.children = new ArrayList<>(children);
    }

    public Rectangle2D getBounds() {
        // Returns a copy, so callers cannot change this node's bounds through it.
        return new Rectangle2D.Double(this.bounds.getX(), this.bounds.getY(), this.bounds.getWidth(), this.bounds.getHeight());
    }

    public double getCenterX() {
        return this.bounds.getCenterX();
    }

    public <RO extends LayoutNode> RO findOverlapping(List<RO> nodes) {
        for (LayoutNode node : nodes) {
            if (overlapsHorizontally(node))
                return (RO) node;
        }
        return null;
    }

    public boolean overlapsHorizontally(LayoutNode node) {
        // The test is symmetric. A node at left 0 with width 100 (innerRight 80) overlaps one
        // starting at left 80 but not one starting at 81.
        return (this.innerRight >= node.left) && (this.left <= node.innerRight);
    }

    public int getPageIndex() {
        return pageIndex;
    }

    final void setDepth(int depth) {
        this.depth = depth;
    }

    public List<LayoutNode> getChildren() {
        return Collections.unmodifiableList(this.children);
    }

    @Override
    public String toString() {
        return String.valueOf(this.bounds);
    }

    public void dispose() {
        // After this call getChildren and containsNode throw, so the node must not be used again.
        this.children.clear();
        this.children = null;
    }
}
