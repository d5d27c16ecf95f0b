package seltato;

/**
 * A node in a tree.
 */
public abstract class NodeBase {

	/**
	 * Parent of this node.
	 */
	protected NodeBase parent;
	
	/**
	 * Stores the given parent as is, with no check here.
	 */
	protected NodeBase(NodeBase parent) {
		this.parent = parent;
	}
}
